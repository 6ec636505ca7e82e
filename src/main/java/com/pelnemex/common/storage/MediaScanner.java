package com.pelnemex.common.storage;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

/**
 * Tells the media store about files that were written or deleted.
 */
public class MediaScanner {

    /**
     * Deleted paths are first removed from the media store, then every path is scanned.
     */
    public static void scanFiles(Context context, String[] paths, boolean deleted) {
        if (context == null || paths == null || paths.length == 0) {
            return;
        }
        if (deleted) {
            for (String path : paths) {
                try {
                    // Rows are matched by the absolute path in the DATA column. A path with no row
                    // deletes nothing.
                    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                } catch (Exception e) {
                    // An entry this app may not remove is left to the scan below.
                }
            }
        }
        // The scan runs asynchronously after this returns. With null MIME types the scanner goes
        // by the extension.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }
}
