/*
 * Measures total and free bytes on the primary and secondary storage paths reported by
 * PathPermissions, using StatFs. Paths that are absent or do not exist count as zero. The class
 * also holds shared file-category and MIME constants.
 */
package com.pelnemex.airmoreplus.transfer.util;

import android.os.Build;
import android.os.StatFs;

import com.pelnemex.common.storage.PathPermissions;

import java.io.File;
import java.util.HashSet;

public class StorageUtil {

    /**
     * Plain byte-count holder; both fields stay 0 when no measured path exists.
     */
    public static class SpaceInfo {
        public long totalBytes;

        public long availableBytes;
    }


    public static String zipMime = "application/zip";

    /**
     * A fixed subset of FileCategory in display order, leaving out the other enum values.
     */
    public static FileCategory[] categories = {
            FileCategory.Video, FileCategory.Music, FileCategory.Picture,
            FileCategory.Doc, FileCategory.Other,
    };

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
        Favorite;
    }

    /**
     * 外置存储卡的剩余空间
     */
    public static SpaceInfo getExternalStorageInfo() {
        long totalSize = 0;
        long availableSize = 0;
        // Sums every secondary path that exists on disk. Having none, or none that exist, yields
        // zeros for both totals.
        if (PathPermissions.getSecondaryStoragePaths().size() > 0) {
            for (String path : PathPermissions.getSecondaryStoragePaths()) {
                if (!new File(path).exists()) {
                    continue;
                }
                StatFs stat = new StatFs(path);
                // From API 18 the long getters are used. Earlier, the int results are cast to long
                // before multiplying, so a large volume does not wrap: 2,000,000 blocks × 4096
                // bytes exceeds the int range.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    totalSize += stat.getBlockCountLong() * stat.getBlockSizeLong();
                    availableSize += stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                } else {
                    totalSize += (long) stat.getBlockCount() * stat.getBlockSize();
                    availableSize += (long) stat.getAvailableBlocks() * stat.getBlockSize();
                }
            }
        }
        SpaceInfo info = new SpaceInfo();
        info.totalBytes = totalSize;
        info.availableBytes = availableSize;
        return info;
    }

    /**
     * 机内存的剩余空间
     */
    public static SpaceInfo getInternalStorageInfo() {
        String path = PathPermissions.getPrimaryStoragePath();
        long totalSize = 0;
        long availableSize = 0;
        // A null or nonexistent primary path leaves both values at 0, which the phone-bound space
        // check treats as no free space there.
        if (path != null) {
            path = PathPermissions.getPrimaryStoragePath();
            if (new File(path).exists()) {
                StatFs stat = new StatFs(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    totalSize += stat.getBlockCountLong() * stat.getBlockSizeLong();
                    availableSize += 0 + stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                } else {
                    totalSize += (long) stat.getBlockCount() * stat.getBlockSize();
                    availableSize += 0 + (long) stat.getAvailableBlocks() * stat.getBlockSize();
                }
            }
        }
        SpaceInfo info = new SpaceInfo();
        info.totalBytes = totalSize;
        info.availableBytes = availableSize;
        return info;
    }


    /**
     * The set is filled by an instance initializer of an anonymous HashSet subclass. Repeated adds
     * keep one copy each, so it holds four MIME types.
     */
    public static HashSet<String> documentMimes = new HashSet<String>() {
        {
            add("text/plain");
            add("text/plain");
            add("application/pdf");
            add("application/msword");
            add("application/vnd.ms-excel");
            add("application/vnd.ms-excel");
        }
    };
}
