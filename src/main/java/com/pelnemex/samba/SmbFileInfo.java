/*
 * Copies a jcifs SmbFile's name, path, parent, size, type and times into the FileEntry fields, and
 * can rebuild an SmbFile from the stored path.
 */
package com.pelnemex.samba;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.media.data.model.FileEntry;

import java.net.MalformedURLException;

public class SmbFileInfo extends FileEntry {
    public boolean isDirectory;

    public SmbFileInfo(SmbFile smbFile) {
        populate(smbFile, 0);
    }

    public SmbFileInfo(SmbFile smbFile, long time) {
        populate(smbFile, time);
    }

    private void populate(SmbFile smbFile, long todayInMillis) {
        if (smbFile == null) {
            return;
        }

        name = smbFile.getName();
        // jcifs gives directory and share names a trailing slash; it is stripped so "Movies/"
        // shows as "Movies".
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }

        String tempUrl = smbFile.getPath();
        path = tempUrl;
        parentPath = smbFile.getParent();
        // The id is the decimal hash of the full path string, so the same path always gives the
        // same id.
        id = String.valueOf(tempUrl.hashCode());
        try {
            size = smbFile.length();
            isDirectory = smbFile.isDirectory();
            // Server times come in milliseconds and are stored in seconds.
            addedDate = smbFile.createTime() / 1000;
        } catch (SmbException e) {
            // Attributes the server won't give stay 0 / false.
        }
        modifiedTime = smbFile.getLastModified() / 1000;
        if (todayInMillis > 0) {
            // A positive time argument replaces the value. For time 1000 and modification seconds
            // 7325: 7325 % 3600 = 125, times 24 gives 3000, so modifiedTime becomes 4000.
            modifiedTime = todayInMillis + (modifiedTime % 3600) * 24;
        }
    }

    public SmbFile toSmbFile() {
        SmbFile smbFile = null;
        try {
            smbFile = new SmbFile(path);
        } catch (MalformedURLException e) {
            smbFile = null;
        }

        return smbFile;
    }

    @Override
    public String toString() {
        String str = "\n" + "mShowName:" + name + "\n" + "mPath:" + path + "\n" + "mSize:" + size + "\n" + "mAddedDate:"
                + addedDate + "\n" + "mModifiedDate:" + modifiedTime + "\n" + "isDirectory:" + isDirectory;
        return str;
    }
}
