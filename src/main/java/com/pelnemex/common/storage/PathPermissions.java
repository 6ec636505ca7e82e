package com.pelnemex.common.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the storage volumes and the app's own folders are.
 */
public class PathPermissions {

    /**
     * The shared external storage ("SDCard" to the web client, "phone" in the app), or null when
     * it is not mounted.
     */
    public static String getPrimaryStoragePath() {
        // Read-only storage ("mounted_ro") also gives null, because only MEDIA_MOUNTED counts.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * Removable volumes (SD cards, USB): those named in SECONDARY_STORAGE and the readable folders
     * under /storage other than the primary one.
     */
    public static List<String> getSecondaryStoragePaths() {
        List<String> paths = new ArrayList<>();
        String primary = getPrimaryStoragePath();
        // This variable holds colon-separated paths and is set only on some devices. When it is
        // unset or empty it is skipped.
        String env = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(env)) {
            for (String path : env.split(File.pathSeparator)) {
                addVolume(paths, new File(path), primary);
            }
        }
        // listFiles is null when /storage is missing or cannot be listed, and then only the
        // variable's paths are returned.
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                // "emulated" holds the primary storage and "self" points back to it. Skipping them
                // by name keeps the primary out under its other paths, since addVolume compares
                // path text.
                if (!"emulated".equals(name) && !"self".equals(name)) {
                    addVolume(paths, volume, primary);
                }
            }
        }
        return paths;
    }

    private static void addVolume(List<String> paths, File dir, String primary) {
        String path = dir.getAbsolutePath();
        // Paths are compared as text without resolving links, so a volume reached from both
        // sources is dropped only when both spell the same path.
        if (dir.isDirectory() && dir.canRead() && !path.equals(primary) && !paths.contains(path)) {
            paths.add(path);
        }
    }

    /**
     * Every volume, the primary one first.
     */
    public static List<String> getStoragePaths() {
        List<String> paths = new ArrayList<>();
        String primary = getPrimaryStoragePath();
        if (primary != null) {
            paths.add(primary);
        }
        // Every call lists the volumes again from disk.
        paths.addAll(getSecondaryStoragePaths());
        return paths;
    }

    /**
     * The app's private folder on external storage, or in internal memory when there is none.
     */
    public static File getAppFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir is null when shared storage is unavailable.
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getAppFilesSubDir(Context context, String name) {
        return makeDir(new File(getAppFilesDir(context), name));
    }

    /**
     * The app's cache on external storage, or in internal memory when there is none.
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static File getCacheSubDir(Context context, String name) {
        return makeDir(new File(getCacheDir(context), name));
    }

    private static File makeDir(File dir) {
        if (!dir.exists()) {
            // The File is returned whether or not mkdirs succeeded.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * One line for the running log.
     */
    public static String describe(Context context) {
        return "primary:" + getPrimaryStoragePath() + ", secondary:" + getSecondaryStoragePaths()
                + ", files:" + getAppFilesDir(context) + ", cache:" + getCacheDir(context);
    }
}
