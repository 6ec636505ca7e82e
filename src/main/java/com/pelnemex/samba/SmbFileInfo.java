package com.pelnemex.samba;

import a.d.bb;

import com.core.data.bean.FileEntry;

import java.net.MalformedURLException;

public class SmbFileInfo extends FileEntry {
    public boolean isDirectory;

    public SmbFileInfo(bb smbFile) {
        populate(smbFile, 0);
    }

    public SmbFileInfo(bb smbFile, long time) {
        populate(smbFile, time);
    }

    private void populate(bb smbFile, long todayInMillis) {
        if (smbFile == null) {
            return;
        }

        // Trailing slashes mark directories in the URL form, so they are stripped from the display
        // name only; path keeps them.
        showName = smbFile.j();
        if (showName.endsWith("/")) {
            showName = showName.substring(0, showName.length() - 1);
        }

        String tempUrl = smbFile.l();
        path = tempUrl;
        // Ids come from the URL's hash, so two entries with the same URL share an id and distinct
        // URLs may collide.
        id = String.valueOf(tempUrl.hashCode());
        size = smbFile.C();
        isDirectory = smbFile.t();
        // Times are kept in seconds, truncated from milliseconds.
        addedDate = smbFile.v() / 1000;
        modifiedDate = smbFile.getLastModified() / 1000;
        if (todayInMillis > 0) {
            // With a positive reference time the modified date is replaced: the seconds within the
            // hour are scaled by 24 and added to it, e.g. 7200 s gives 0, 7265 s gives 65 * 24 =
            // 1560.
            modifiedDate = todayInMillis + (modifiedDate % 3600) * 24;
        }
    }

    /**
     * Returns null when the stored path is not a well-formed URL.
     */
    public bb toSmbFile() {
        bb smbFile = null;
        try {
            smbFile = new bb(path);
        } catch (MalformedURLException e) {
            smbFile = null;
        }

        return smbFile;
    }

    @Override
    public String toString() {
        String str = "\n" + "mShowName:" + showName + "\n" + "mPath:" + path + "\n" + "mSize:" + size + "\n" + "mAddedDate:"
                + addedDate + "\n" + "mModifiedDate:" + modifiedDate + "\n" + "isDirectory:" + isDirectory;
        return str;
    }
}
