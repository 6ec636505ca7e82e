/*
 * Reports total and free bytes for the device's storage volumes, and holds shared lists of file
 * categories and document MIME types. Each stats method builds a fresh StorageStats from StatFs
 * block counts multiplied by block size. getAllStorageStats sums over every path from
 * PathPermissions.getStoragePaths, and getSdStats subtracts the primary volume from that sum. A
 * path that does not exist contributes zero rather than failing.
 */
package com.pelnemex.airmoreplus.helper;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.pelnemex.common.storage.PathPermissions;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class StorageUtil {
    /**
     * Five of the eleven FileCategory values, in this order; being a public array, a write to it
     * is seen by every reader.
     */
    public static FileCategory[] CATEGORIES = {FileCategory.Video, FileCategory.Music, FileCategory.Picture, FileCategory.Doc, FileCategory.Other};
    /**
     * The repeated adds collapse in the set, leaving four distinct MIME types.
     */
    public static HashSet<String> DOCUMENT_MIME_TYPES = new HashSet<String>() {
        {
            add("text/plain");
            add("text/plain");
            add("application/pdf");
            add("application/msword");
            add("application/vnd.ms-excel");
            add("application/vnd.ms-excel");
        }
    };
    public static String MIME_ZIP = "application/zip";
    private HashMap<FileCategory, Object> cache = new HashMap<>();
    private Context context;

    public enum FileCategory {
        All,
        Music,
        Video,
        Picture,
        Theme,
        Doc,
        Zip,
        Apk,
        Custom,
        Other,
        Favorite
    }

    /**
     * Both values are in bytes; the no-argument constructor leaves them at 0.
     */
    public static class StorageStats {
        public long available;
        public long total;

        public StorageStats() {
        }

        public StorageStats(long total, long available) {
            this.total = total;
            this.available = available;
        }
    }

    public StorageUtil(Context context) {
        this.context = context;
    }

    public static StorageStats getPrimaryStorageStats() {
        long total;
        long available;
        String path = PathPermissions.getPrimaryStoragePath();
        // A null or missing primary path yields 0 total and 0 available.
        if (path == null || !new File(path).exists()) {
            total = 0;
            available = 0;
        } else {
            StatFs statFs = new StatFs(PathPermissions.getPrimaryStoragePath());
            // From API 18 the long getters are used. Below that, the int block count is cast to
            // long before multiplying, because 1,000,000 blocks of 4,096 bytes is 4,096,000,000,
            // above the int maximum.
            if (Build.VERSION.SDK_INT >= 18) {
                total = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
                // Available blocks are those usable by apps, which StatFs may report as fewer than
                // all free blocks.
                available = 0 + (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong());
            } else {
                total = (long) statFs.getBlockCount() * statFs.getBlockSize();
                available = 0 + ((long) statFs.getAvailableBlocks() * statFs.getBlockSize());
            }
        }
        StorageStats storageStats = new StorageStats();
        storageStats.total = total;
        storageStats.available = available;
        return storageStats;
    }

    public static StorageStats getAllStorageStats() {
        long availableSum;
        long available;
        long total;
        long totalSum = 0;
        // With no storage paths both results stay 0.
        if (PathPermissions.getStoragePaths().size() > 0) {
            Iterator<String> it = PathPermissions.getStoragePaths().iterator();
            availableSum = 0;
            // At the top of each pass, available and total take the running sums, so after the
            // break they hold the final totals. A path that does not exist leaves the sums
            // unchanged.
            while (true) {
                available = availableSum;
                total = totalSum;
                if (it.hasNext()) {
                    String next = it.next();
                    if (!new File(next).exists()) {
                        availableSum = available;
                        totalSum = total;
                    } else {
                        StatFs statFs = new StatFs(next);
                        if (Build.VERSION.SDK_INT >= 18) {
                            totalSum = total + (statFs.getBlockCountLong() * statFs.getBlockSizeLong());
                            availableSum = available + (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong());
                        } else {
                            totalSum = total + ((long) statFs.getBlockCount() * statFs.getBlockSize());
                            availableSum = available + ((long) statFs.getAvailableBlocks() * statFs.getBlockSize());
                        }
                    }
                } else {
                    break;
                }
            }
        } else {
            available = 0;
            total = 0;
        }
        StorageStats storageStats = new StorageStats();
        storageStats.total = total;
        storageStats.available = available;
        return storageStats;
    }

    /** The phone's own (primary) storage. */
    public static StorageStats getLocalStats() {
        return getPrimaryStorageStats();
    }

    /** The SD cards and other secondary storage: every storage path less the primary one. */
    public static StorageStats getSdStats() {
        // Example: all paths total 64 GB with 10 GB free and the primary volume is 32 GB with 4 GB
        // free, so the result is 32 GB with 6 GB free. With no secondary volume it is 0 and 0.
        StorageStats all = getAllStorageStats();
        StorageStats primary = getPrimaryStorageStats();
        return new StorageStats(all.total - primary.total, all.available - primary.available);
    }
}
