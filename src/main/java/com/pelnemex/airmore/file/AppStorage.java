/*
 * Works out where the app keeps files on shared storage and exposes those directories as static
 * path strings. When the class loads, the first static block picks a storage root: the primary
 * storage path, then the first listed storage path, then the app's private files directory. The
 * second block builds the DCIM, Camera, files, logs and cache paths from that root, so the two
 * blocks must stay in this order. The airmore subdirectory fields stay null until initSaveDirs
 * succeeds for a writable path. The class also creates directories, checks API levels and lists a
 * directory with folders before files.
 */
package com.pelnemex.airmore.file;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmore.AirMoreApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppStorage {

    /**
     * SD卡物理目录
     */
    public static String storagePath;
    /**
     * 根路径
     * SD/airmore
     */
    public static String rootDir;
    /**
     * 铃声路径
     * SD/airmore/Ring
     */
    public static String ringDir;
    /**
     * 音乐路径
     * SD/airmore/Music
     */
    public static String musicDir;
    /**
     * 照片路径
     * SD/airmore/Photo
     */
    public static String photoDir;
    /**
     * 视频路径
     * SD/airmore/Video
     */
    public static String videoDir;
    /**
     * 文档路径
     * SD/airmore/Doc
     */
    public static String docDir;

    /**
     * File路径
     * SD/airmore/File
     */
    public static String fileDir;

    /**
     * 配置文件路径
     * SD/airmore/config
     */
    public static String configDir;

    /**
     * 屏幕快照目录
     * SD/airmore/ScreenShot
     */
    public static String screenShotDir;

    /**
     * 系统相册路径：SD卡/DCIM
     */
    public static String dcimDir;

    /**
     * camera路径：SD卡/DCIM/Camera
     */
    public static String cameraDir;

    /**
     * 手机File路径
     */
    public static String appFilesDir;

    /**
     * 手机Logs路径
     */
    public static String logsDir;

    /**
     * 缓存目录（缩略图、临时上传文件）
     */
    public static String cacheDir;

    static {
        // Each fallback below runs only while the path is still empty, so the first non-empty
        // result wins.
        storagePath = PathPermissions.getPrimaryStoragePath();
        if (TextUtils.isEmpty(storagePath) && PathPermissions.getStoragePaths().size() > 0) {
            storagePath = PathPermissions.getStoragePaths().get(0);
        }

        // The last resort is the app's own files directory, so the DCIM and Camera paths below are
        // built on a real directory path.
        if (TextUtils.isEmpty(storagePath)) {
            storagePath = PathPermissions.getAppFilesDir(AirMoreApp.getContext()).getAbsolutePath();
        }
    }

    static {
        dcimDir = storagePath + File.separator + "DCIM";
        cameraDir = dcimDir + File.separator + "Camera";
        // DCIM and Camera are created at class load, under whichever storage root was chosen.
        ensureDir(dcimDir);
        ensureDir(cameraDir);
        appFilesDir = PathPermissions.getAppFilesDir(AirMoreApp.getContext()).getAbsolutePath();
        logsDir = PathPermissions.getAppFilesSubDir(AirMoreApp.getContext(), "Logs").getAbsolutePath();
        // Unlike the paths above, cacheDir is the app's internal cache and does not sit under
        // storagePath.
        cacheDir = AirMoreApp.getContext().getCacheDir().getAbsolutePath();
    }

    /**
     * 初始化存储路径:在指定的存储路径下新建airmore文件夹，并在该文件夹下新建子目录
     */
    public static boolean initSaveDirs(String path) {
        File file = new File(path);
        // A missing or non-writable path is rejected before any field is set, so on false the
        // airmore fields keep their earlier values (null if never initialised).
        if (!file.exists() || !file.canWrite()) {
            Log.d("StorageUtil", "initAppSavePath fail : " + path + ", exists: " + file.exists() + ", canWrite: " + file.canWrite());
            return false;
        }
        // Example: path "/storage/emulated/0" gives rootDir "/storage/emulated/0/airmore" and
        // ringDir "/storage/emulated/0/airmore/Ring".
        rootDir = path + File.separator + "airmore";

        ringDir = rootDir + File.separator + "Ring";
        musicDir = rootDir + File.separator + "Music";
        photoDir = rootDir + File.separator + "Photo";
        videoDir = rootDir + File.separator + "Video";
        docDir = rootDir + File.separator + "Doc";
        fileDir = rootDir + File.separator + "File";
        configDir = rootDir + File.separator + "config";
        screenShotDir = rootDir + File.separator + "ScreenShot";

        // mkdirs on each subfolder also creates rootDir as its parent, so rootDir needs no
        // separate call.
        try {
            //创建文件夹
            ensureDir(ringDir);
            ensureDir(musicDir);
            ensureDir(photoDir);
            ensureDir(videoDir);
            ensureDir(docDir);
            ensureDir(fileDir);
            ensureDir(configDir);
            ensureDir(screenShotDir);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates the directory and any missing parents, then reports whether it exists and is
     * writable; an existing read-only directory gives false without any attempt to create it.
     */
    public static boolean ensureDir(final String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.exists() && file.canWrite();
    }

    /**
     * True on API level 21 and above.
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True from API level 29 (Android 10), where scoped storage applies.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * 获取排序后的某路径下的文件(目录在前，文件在后)
     *
     * @param path 文件路径
     * @return 路径下的文件列表
     */
    public static File[] listFilesSorted(String path) {
        File file = new File(path);
        // Returns null, not an empty array, for a missing path or a non-directory, so callers must
        // check for null.
        if (!file.exists() || !file.isDirectory()) {
            return null;
        }

        File[] files = file.listFiles();

        // listFiles gives null for an unreadable directory; that case and an empty directory both
        // return null as well.
        if (files == null || files.length <= 0) {
            return null;
        }

        // 将所有文件区分为目录和文件2部分，最后将目录放在前面，文件放在后面
        List<File> dirList = new ArrayList<>();
        List<File> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                dirList.add(files[i]);
            } else {
                fileList.add(files[i]);
            }
        }

        sortFiles(dirList);
        sortFiles(fileList);

        dirList.addAll(fileList);
        // The merged list holds exactly files.length entries, so toArray refills the original
        // array in place, directories first, and that same array is returned.
        dirList.toArray(files);

        return files;
    }

    private static void sortFiles(List<File> files) {
        if (files == null) {
            return;
        }
        // 按文件名称
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                return compareByName(lhs, rhs);
            }

            public int compareByName(File lhs, File rhs) {
                // Ignores case, using the default locale: "b.txt", "A.jpg", "c" sort as "A.jpg",
                // "b.txt", "c"; names equal after lowercasing keep their listing order because
                // Collections.sort is stable.
                return lhs.getName().toLowerCase(Locale.getDefault()).compareTo(rhs.getName().toLowerCase(Locale.getDefault()));
            }
        });
    }
}
