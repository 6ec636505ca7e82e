/*
 * Works out the app's storage directories once, when the class is first loaded, and offers file
 * helpers for creating folders, copying a file under a unique name, listing a folder with folders
 * first, collecting files from a whole tree through a category filter, and deleting entries older
 * than a given age. The root path falls back from primary storage to the first known storage path
 * and then to the app's files directory. The save path is the saved setting only when that folder
 * exists, is writable and AppStorage.initSaveDirs succeeds; otherwise it is the root path.
 */
package com.pelnemex.airmoreplus.fileutil;

import android.text.TextUtils;

import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.media.data.model.DocumentItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorageUtil {

    //根目录
    public static String rootPath;
    //文件存储根目录
    public static String savePath;
    //缓存目录
    public static String cachePath;
    //log目录
    public static String logPath;

    private static String TAG = "StorageUtil";
    private static Comparator<DocumentItem> comparator;
    /**
     * Used by listFiles to order both folders and files by name regardless of case, so "B.txt"
     * sorts after "a.txt".
     */
    private static Comparator<File>fileComparator;

    static {
        //初始化不区分大小写的文件名排序器
        comparator = new Comparator<DocumentItem>() {
            @Override
            public int compare(DocumentItem o1, DocumentItem o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        };
        //初始化文件名排序器
        fileComparator = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        // Each fallback runs only while the previous source gave an empty path, so the app files
        // directory is the last resort.
        rootPath = PathPermissions.getPrimaryStoragePath();
        if (TextUtils.isEmpty(rootPath) && !PathPermissions.getStoragePaths().isEmpty()) {
            rootPath = PathPermissions.getStoragePaths().get(0);
        }
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = PathPermissions.getAppFilesDir(GlobalApplication.getAppContext()).getAbsolutePath();
        }
        cachePath = PathPermissions.getCacheDir(GlobalApplication.getAppContext()).getAbsolutePath();
        logPath = PathPermissions.getCacheSubDir(GlobalApplication.getAppContext(), "Logs").getAbsolutePath();
        // Stays false when the setting is empty, the folder is missing or read-only, or
        // initSaveDirs reports failure; any of these sends control to the fallback below.
        boolean f = false;
        String saveRootPath = AppSettings.getInstance().getAppSaveRootPath();
        if (!TextUtils.isEmpty(saveRootPath)) {
            savePath = saveRootPath;
            File saveDir = new File(savePath);
            if (saveDir.exists() && saveDir.canWrite()) {
                f = AppStorage.initSaveDirs(savePath);
            }
        }
        if (!f) {
            //未设置存储目录或之前设置的目录已删除
            savePath = StorageUtil.rootPath;
            // The root is created first so initSaveDirs works inside an existing folder; the
            // result of this call is not checked.
            createDir(savePath);
            AppStorage.initSaveDirs(savePath);
        }
    }

    /**
     * The mkdirs result is ignored; the return value reflects the final state, so an existing
     * read-only folder gives false.
     */
    public static boolean createDir(String dir) {
        File fDir = new File(dir);
        if (!fDir.exists()) {
            fDir.mkdirs();
        }
        return (fDir.exists() && fDir.canWrite());
    }

    /**
     * Returns the path of the new copy, or null when the source is missing or a directory, the
     * target folder cannot be made, the chosen file cannot be created, or an IO error occurs.
     */
    public static String copyFile(String sFilePath, String tarDir) {
        File sFile = new File(sFilePath);
        if (sFile.exists() && !sFile.isDirectory()) {
            String newTargetFilePath = null;
            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                inStream = new FileInputStream(sFile);

                File tarFile = new File(tarDir);
                if (!tarFile.exists()) {
                    if (!tarFile.mkdirs()) {
                        return null;
                    }
                }

                String tarFileDir = sFile.getName();
                String targetFilePath = CacheKeys.joinPath(tarDir, tarFileDir);
                // The name is the source file's name inside tarDir, passed through
                // CacheKeys.getUniqueFilePath before any file is created.
                newTargetFilePath = CacheKeys.getUniqueFilePath(new File(targetFilePath));

                File newTarFile = new File(newTargetFilePath);
                // createNewFile returns false if the path already exists, so an existing file is
                // never overwritten.
                if (newTarFile.createNewFile()) {
                    outStream = new FileOutputStream(newTarFile);
                    // Copies in 100 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[100 * 1024];
                    int count = 0;
                    while ((count = inStream.read(buffer, 0, buffer.length)) != -1) {
                        outStream.write(buffer, 0, count);
                    }
                }
                else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                // The finally block also runs on the early null returns inside try, so the input
                // stream is closed on every path that opened it.
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return newTargetFilePath;
        }
        return null;
    }


    /**
     * Returns sorted folders, followed by sorted files unless filterFolder is true, in which case
     * only folders are returned. For example, entries "b", "a.txt" and folder "A" give [A, a.txt,
     * b]. The result is empty when listFiles returns null, such as for a non-directory parent.
     */
    public static List<File> listFiles(File parent, boolean filterFolder, boolean filterHidden) {
        List<File> retList = new ArrayList<File>();
        File[] list = parent.listFiles();
        if (list != null && list.length > 0) {
            List<File> fileList = new ArrayList<File>();
            for (File f : list) {
                // Hidden here means File.isHidden, unlike the dot-prefix rule in
                // listFilteredFiles.
                if (filterHidden && f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    retList.add(f);
                } else {
                    fileList.add(f);
                }
            }
            Collections.sort(retList, fileComparator);
            if (!filterFolder) {
                Collections.sort(fileList, fileComparator);
                retList.addAll(fileList);
            }
        }
        return retList;
    }


    public static List<DocumentItem> listFileInfos(File parent, boolean filterFolder, boolean filterHidden) {
        List<DocumentItem> retList = new ArrayList<DocumentItem>();
        // Keeps the order from listFiles and converts each entry with DocumentItem.fromFile.
        List<File> fileList = listFiles(parent, filterFolder, filterHidden);
        for (File f : fileList) {
            DocumentItem info = DocumentItem.fromFile(f);
            retList.add(info);
        }
        return retList;
    }

    /**
     * Returns null for an empty dir; otherwise it returns a list, possibly empty, of every file in
     * the tree whose mapped type is not in filteredCategories.
     */
    public static List<DocumentItem> listFilteredFiles(String dir, final List<Integer> filteredCategories, final boolean ignoreHiddenFiles) {
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                if (TextUtils.isEmpty(name)) {
                    return false;
                }
                // Dropping a dot-named folder also skips its whole subtree, because collectFiles
                // never descends into it.
                if (ignoreHiddenFiles && name.startsWith(".")) {
                    return false;
                }

                //如果是文件夹全部接受，允许多级目录
                if (pathname.isDirectory()) {
                    return true;
                }

                // The lower-cased name is what FileTypeMapper sees.
                int type = FileTypeMapper.getTypeForFileName(name.toLowerCase());
                return !filteredCategories.contains(type);
            }
        };
        List<DocumentItem> list = new ArrayList<DocumentItem>();
        // A negative level only moves further from zero as collectFiles decrements it, so the walk
        // has no depth limit.
        int level = -1;
        collectFiles(list, new File(dir), filter, level);
        return list;
    }

    /**
     * Walks the tree depth-first, adding files in listing order without sorting, so a folder's own
     * files come before those of its subfolders. The level argument limits depth: level 2 reads
     * root, drops to 1 for the subfolders, and their children get 0 and return at once, so only
     * two levels are read. A level of 0 reads nothing.
     */
    public static void collectFiles(List<DocumentItem> list, File root, FileFilter filter, int level) {
        if (root == null || level == 0) {
            return;
        }
        File[] files = root.listFiles(filter);
        if (files != null && files.length > 0) {

            List<File> subFolders = new ArrayList<File>();
            for (File f : files) {
                if (f.isDirectory()) {
                    subFolders.add(f);
                } else {
                    DocumentItem item = DocumentItem.fromFile(f);
                    list.add(item);
                }
            }
            if (subFolders.size() > 0) {
                // The level is decremented once per folder rather than per subfolder, so all
                // siblings get the same remaining depth.
                level -= 1;
                for (File f : subFolders) {
                    collectFiles(list, f, filter, level);
                }
            }
        }
    }

    /**
     * 删除超过lastModified毫秒未修改的文件(夹)
     */
    public static boolean deleteOlderThan(String workspace, long lastModified) {
        // An empty path returns false and deletes nothing.
        return !TextUtils.isEmpty(workspace) && deleteOlderThan(new File(workspace), lastModified);
    }

    /**
     * 递归删除超过lastModified毫秒未修改的文件(夹)
     */
    public static boolean deleteOlderThan(File workspace, long lastModified) {
        if (workspace != null && workspace.exists()) {
            if (workspace.isDirectory()) {
                File[] children = workspace.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteOlderThan(child, lastModified);
                    }
                }
            }
            // Age is the time now minus lastModified. With lastModified 86400000, an entry changed
            // 2 days ago has age 172800000, which is over the limit, so it is deleted.
            if (System.currentTimeMillis() - workspace.lastModified() > lastModified && workspace.canWrite()) {
                try {
                    return workspace.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }
}
