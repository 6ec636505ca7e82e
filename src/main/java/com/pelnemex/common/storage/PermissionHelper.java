package com.pelnemex.common.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing to a removable SD card. Plain file calls cannot write there; the user grants the card's
 * root once through the storage access framework (MicrosdHostActivity) and the files are then
 * reached as documents under that tree.
 */
public class PermissionHelper {
    private static final String PREFS_NAME = "sd_card_access";
    private static final String KEY_TREE_URI = "tree_uri";

    private static Context appContext;
    private static PermissionCallback callback;

    /**
     * Asks the user for the SD card grant.
     */
    public interface PermissionCallback {
        /**
         * Asks and waits for the answer.
         */
        boolean hasAuth();

        /**
         * Asks without waiting.
         */
        void doAuth();
    }

    public static void register(Context context, PermissionCallback permissionCallback) {
        appContext = context.getApplicationContext();
        callback = permissionCallback;
    }

    public static void saveTreeUri(Context context, Uri treeUri) {
        appContext = context.getApplicationContext();
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TREE_URI, treeUri.toString()).apply();
    }

    /**
     * A whole card can be granted from Android 5.0 on.
     */
    public static boolean isDocumentApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOnSdCard(String path) {
        return getSdCardRoot(path) != null;
    }

    public static boolean hasSdCardAccess() {
        return getTreeUri() != null;
    }

    public static boolean hasSdCardAccess(String path) {
        return isOnSdCard(path) && hasSdCardAccess();
    }

    /**
     * Starts the grant screen and returns at once; the current operation is not retried.
     */
    public static void requestSdCardAccess(String path) {
        if (callback != null && isOnSdCard(path)) {
            callback.doAuth();
        }
    }

    public static boolean deleteFile(Context context, File file) {
        DocumentFile document = findDocument(context, file, false, false);
        return document != null && document.delete();
    }

    /**
     * Creates the folder and any missing parents.
     */
    public static boolean makeDirectory(Context context, File dir) {
        DocumentFile document = findDocument(context, dir, true, true);
        return document != null && document.isDirectory();
    }

    /**
     * Creates the file (and its folders) when missing, otherwise overwrites it.
     */
    public static OutputStream openOutputStream(Context context, File file) throws IOException {
        DocumentFile document = findDocument(context, file, false, true);
        if (document == null) {
            throw new FileNotFoundException("no SD card grant for " + file);
        }
        return context.getContentResolver().openOutputStream(document.getUri(), "wt");
    }

    /**
     * Copies source to target through the grant, then deletes source.
     */
    public static boolean moveFile(Context context, File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = openOutputStream(context, target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return source.delete() || deleteFile(context, source);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static String getSdCardRoot(String path) {
        if (path == null) {
            return null;
        }
        for (String root : PathPermissions.getSecondaryStoragePaths()) {
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return root;
            }
        }
        return null;
    }

    /**
     * The saved grant, if the system still holds it with write access.
     */
    private static Uri getTreeUri() {
        if (appContext == null || !isDocumentApiAvailable()) {
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY_TREE_URI, null);
        if (value == null) {
            return null;
        }
        Uri treeUri = Uri.parse(value);
        for (UriPermission permission : appContext.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isWritePermission()) {
                return treeUri;
            }
        }
        return null;
    }

    /**
     * Walks from the card's root to file, creating what is missing when create is set. The grant
     * must be the root of that card's volume ("UUID:" for /storage/UUID).
     */
    private static DocumentFile findDocument(Context context, File file, boolean isDirectory, boolean create) {
        String path = file.getAbsolutePath();
        String root = getSdCardRoot(path);
        Uri treeUri = getTreeUri();
        if (root == null || treeUri == null
                || !DocumentsContract.getTreeDocumentId(treeUri).equals(new File(root).getName() + ":")) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        String[] names = path.substring(root.length()).split(File.separator);
        for (int i = 0; i < names.length && document != null; i++) {
            if (names[i].isEmpty()) {
                continue;
            }
            DocumentFile child = document.findFile(names[i]);
            if (child == null && create) {
                boolean isFile = i == names.length - 1 && !isDirectory;
                child = isFile ? document.createFile("application/octet-stream", names[i])
                        : document.createDirectory(names[i]);
            }
            document = child;
        }
        return document;
    }
}
