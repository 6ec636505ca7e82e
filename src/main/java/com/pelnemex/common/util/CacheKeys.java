package com.pelnemex.common.util;

import android.text.TextUtils;

import com.pelnemex.common.hash.HashUtils;

import java.io.File;

/**
 * Path names: cache files for thumbnails, joining and splitting paths, free names.
 */
public class CacheKeys {

    /**
     * The cache file for key at one size: dir/MD5(key_w_h). The folder is created when missing.
     */
    public static String buildCachePath(String key, String width, String height, String dir) {
        createDir(dir);
        // Width and height are part of the hashed key, so each size gets its own file: key "a" at
        // 100x200 hashes "a_100_200".
        return joinPath(dir, HashUtils.hash(key + "_" + width + "_" + height));
    }

    public static String buildCachePath(String key, int width, int height, String dir) {
        return buildCachePath(key, String.valueOf(width), String.valueOf(height), dir);
    }

    public static String joinPath(String dir, String name) {
        if (TextUtils.isEmpty(dir)) {
            return name;
        }
        if (TextUtils.isEmpty(name)) {
            return dir;
        }
        // At most one separator goes between the parts: "a/" with "/b", "a/" with "b" and "a" with
        // "b" all give "a/b".
        boolean dirSlash = dir.endsWith(File.separator);
        boolean nameSlash = name.startsWith(File.separator);
        if (dirSlash && nameSlash) {
            return dir + name.substring(1);
        }
        return dirSlash || nameSlash ? dir + name : dir + File.separator + name;
    }

    /**
     * A relative folder path sent by a client, made safe to join: "\" becomes "/", and empty, "."
     * and ".." parts are dropped, so "a\\..\\b/" gives "a/b".
     */
    public static String normalizePath(String relativePath) {
        StringBuilder result = new StringBuilder();
        // split drops trailing empty parts and the loop skips the rest, so the result never starts
        // or ends with a separator.
        for (String part : relativePath.replace('\\', '/').split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                continue;
            }
            if (result.length() > 0) {
                result.append(File.separator);
            }
            result.append(part);
        }
        return result.toString();
    }

    /**
     * Whether plain file calls may write at path: its nearest existing folder is writable.
     */
    public static boolean canWriteDirectly(String path) {
        File file = new File(path);
        // Walks up to the nearest folder that exists. A relative path with no existing folder ends
        // at null and gives false.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.canWrite();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // False when a file, not a folder, is at path, since mkdirs cannot create over it.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isValidPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String name = getFileName(path);
        // A path ending in a separator has an empty name and passes.
        return !".".equals(name) && !"..".equals(name);
    }

    /**
     * The file's own path when it is free, else the first free "name(n).ext" beside it.
     */
    public static String getUniqueFilePath(File file) {
        if (!file.exists()) {
            return file.getAbsolutePath();
        }
        String name = getNameWithoutExtension(file.getName());
        String extension = getExtension(file.getName());
        File candidate;
        int index = 1;
        do {
            // Tries name(1), name(2) and so on: with "a.txt" and "a(1).txt" taken, it gives
            // "a(2).txt".
            String newName = name + "(" + index++ + ")" + (TextUtils.isEmpty(extension) ? "" : "." + extension);
            candidate = new File(file.getParentFile(), newName);
        } while (candidate.exists());
        return candidate.getAbsolutePath();
    }

    public static String getFileName(String path) {
        int index = path.lastIndexOf(File.separator);
        return index < 0 ? path : path.substring(index + 1);
    }

    /**
     * "a.tar.gz" gives "a.tar"; a name without a dot is returned whole.
     */
    public static String getNameWithoutExtension(String name) {
        int index = name.lastIndexOf('.');
        // A leading dot is not an extension, so ".hidden" is returned whole.
        return index <= 0 ? name : name.substring(0, index);
    }

    /**
     * Without the dot, "" when there is none.
     */
    public static String getExtension(String name) {
        int index = name.lastIndexOf('.');
        return index <= 0 ? "" : name.substring(index + 1);
    }

    /**
     * A folder counts the files in it, and with recursive those in its subfolders too.
     */
    public static long getFileSize(File file, boolean recursive) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles gives null when the folder cannot be read, and the folder then counts as 0.
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory()) {
                    size += child.length();
                } else if (recursive) {
                    size += getFileSize(child, true);
                }
            }
        }
        return size;
    }

    /**
     * A folder is deleted with its contents when recursive; otherwise only when it is empty.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Failures on children are not returned. A child left behind makes the
                    // folder's own delete fail.
                    deleteFile(child, true);
                }
            }
        }
        return file.delete();
    }
}
