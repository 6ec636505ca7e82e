package com.pelnemex.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelnemex.samba.SmbFileInfo;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * Helpers over jcifs SmbFile: connection probe, write probe, folders, disk space, listing, sorting.
 */
public class SambaHelper {
    private static final String TAG = "SambaHelper";

    private static final long EXISTS_TIMEOUT_MS = 5000;

    public static final SmbFileFilter directoryFilter = new SmbFileFilter() {
        @Override
        public boolean accept(SmbFile file) throws SmbException {
            return file.isDirectory();
        }
    };

    public static final Comparator<SmbFileInfo> nameDescending = new Comparator<SmbFileInfo>() {
        @Override
        public int compare(SmbFileInfo o1, SmbFileInfo o2) {
            // Z to A, ignoring case.
            return o2.name.compareToIgnoreCase(o1.name);
        }
    };

    public static final Comparator<SmbFileInfo> timeDescending = new Comparator<SmbFileInfo>() {
        @Override
        public int compare(SmbFileInfo o1, SmbFileInfo o2) {
            // Newest first; Long.compare avoids the overflow a subtraction could give.
            return Long.compare(o2.modifiedTime, o1.modifiedTime);
        }
    };

    public static SmbFile newSmbFile(String url) {
        try {
            return new SmbFile(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "newSmbFile " + e.getMessage());
            return null;
        }
    }

    /**
     * Connects to the file's server (and share); on failure the exception goes to msg.obj when a
     * message is given.
     */
    public static boolean tryConnect(SmbFile file, Message msg) {
        if (file == null) {
            return false;
        }
        try {
            file.connect();
            return true;
        } catch (Exception e) {
            // Logs and stores the exception, never throws, so a failed connect is only the false
            // result.
            Log.w(TAG, "tryConnect " + file.getServer() + ": " + e.getMessage());
            if (msg != null) {
                // isLogonFailure reads this field back.
                msg.obj = e;
            }
            return false;
        }
    }

    /**
     * True when the failure tryConnect put in msg was a rejected login.
     */
    public static boolean isLogonFailure(Message msg) {
        return msg != null && msg.obj instanceof SmbAuthException;
    }

    /**
     * Creates and deletes a probe file in dir; its name is unique, as copies probe at once.
     */
    public static boolean isWritable(SmbFile dir) {
        if (dir == null) {
            return false;
        }
        try {
            // The dot prefix hides the probe from listFiles when excludeStartWithDot is set.
            SmbFile probe = new SmbFile(dir, ".airmore_" + UUID.randomUUID() + ".tmp");
            probe.createNewFile();
            probe.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The folder parentUrl + name, made if missing; null on failure.
     */
    public static SmbFile createFolder(String parentUrl, String name) {
        try {
            SmbFile folder = new SmbFile(parentUrl + (name.endsWith("/") ? name : name + "/"));
            if (!folder.exists()) {
                // If another client creates the folder between the check and this call, mkdirs may
                // throw and the method returns null.
                folder.mkdirs();
            }
            return folder;
        } catch (Exception e) {
            Log.e(TAG, "createFolder " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * {total, free} bytes of the share holding file, or null.
     */
    public static long[] getDiskSpace(SmbFile file) {
        if (file == null || file.getShare() == null) {
            return null;
        }
        try {
            // The share's root URL is used; jcifs gives a share's total capacity as its length().
            SmbFile share = new SmbFile(file, "/" + file.getShare() + "/");
            return new long[]{share.length(), share.getDiskFreeSpace()};
        } catch (Exception e) {
            Log.e(TAG, "getDiskSpace " + e.getMessage());
            return null;
        }
    }

    /**
     * exists() given at most a few seconds; a slow or failing server counts as "does not exist".
     */
    public static boolean existsWithTimeout(final SmbFile file) {
        if (file == null) {
            return false;
        }
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return file.exists();
            }
        });
        // exists() runs on its own thread so this caller waits no longer than the timeout.
        new Thread(task).start();
        try {
            return task.get(EXISTS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // The thread is interrupted, and its late result, if any, is ignored.
            task.cancel(true);
            return false;
        }
    }

    public static String trimTrailingSlashes(String name) {
        // "a//" gives "a"; null stays null.
        while (name != null && name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * The entries of dir; excludedNames (folder names) are left out, null keeps all.
     */
    public static List<SmbFileInfo> listFiles(SmbFile dir, boolean excludeStartWithDot, boolean onlyDirectories,
                                              List<String> excludedNames) {
        List<SmbFileInfo> list = new ArrayList<>();
        try {
            SmbFile[] files = dir.listFiles();
            // No entries gives an empty list. A listing error gives null, so callers must tell the
            // two apart.
            if (files == null) {
                return list;
            }
            for (SmbFile file : files) {
                // Folder names come with a trailing "/"; trimming it lets excludedNames hold bare
                // names.
                String name = trimTrailingSlashes(file.getName());
                // Hidden: dot names, and shares whose names end with '$' (IPC$, C$...).
                if (TextUtils.isEmpty(name) || (excludeStartWithDot && (name.startsWith(".")
                        || name.endsWith("$") && file.getType() != SmbFile.TYPE_FILESYSTEM))
                        || (excludedNames != null && excludedNames.contains(name))
                        || (onlyDirectories && !file.isDirectory())) {
                    continue;
                }
                list.add(new SmbFileInfo(file));
            }
        } catch (SmbException e) {
            Log.e(TAG, "listFiles " + e.getMessage());
            return null;
        }
        return list;
    }

    /**
     * Opens an SMB file in an outside app through the web server's HTTP URL for it.
     */
    public static void openFile(Context context, String smbPath) {
        // Port is 0 until ServerConfig.setPort runs, so the URL only works once the server has a
        // port.
        String url = SmbUrlUtil.toHttpUrl(smbPath, ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getPort());
        String ext = smbPath.substring(smbPath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openFile no app for " + type);
        }
    }
}
