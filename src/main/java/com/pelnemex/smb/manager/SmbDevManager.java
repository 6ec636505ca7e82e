/*
 * Manages one remembered SMB server connection and the writable folder on it where media is kept,
 * then lists and groups that media for display and starts transfers. The single instance holds the
 * current device, its account, and a cached writable folder; setting a device rebuilds the account
 * and clears the cache, so the next lookup searches again. Folder lookups go through
 * getAirMoreFolder, which reuses the cached root when the wanted subfolder exists and otherwise
 * searches up to two levels below the server root for a writable directory and creates the
 * standard subfolders there. Tree builders split a folder's children into date folders and other
 * entries, and the collect methods walk those trees to gather photos or videos in batches of about
 * a hundred, removing the entries they used. Transfers and batch jobs go to a shared executor and
 * report through the interfaces declared at the end.
 */
package com.pelnemex.smb.manager;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.log.Logger;
import com.pelnemex.smb.FileBatchTask;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.smb.FileTransferTask;
import com.pelnemex.cache.CacheUtil;
import com.pelnemex.cache.MediaExtensions;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.SmbAccount;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmbDevManager {
    private static String TAG = SmbDevManager.class.getSimpleName();

    /**
     * Handed to CacheUtil when a device is saved and to every transfer or batch task, so
     * setContext is expected to run before setDevice or the start methods.
     */
    private Context context;

    private SmbDevice device;

    /**
     * Account built from the current device; read and written only through the synchronized
     * accessors below.
     */
    private SmbAccount deviceInfo;

    /**
     * Cached writable folder found by searchShareSmbFile; null until a search succeeds and reset
     * whenever the account changes.
     */
    private SmbFile shareSmbFile;

    /**
     * File name under which CacheUtil stores the last connected device.
     */
    private final String lastDevFileName = "LastConnedDev.sdi";

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance first touches this class, and
     * class initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        public static final SmbDevManager INSTANCE = new SmbDevManager();
    }

    private SmbDevManager() {
    }

    public static SmbDevManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 连接设备
     *
     * @param device 设备实例
     */
    public void connectDevice(SmbDevice device) {
        setDevice(device);
    }

    /**
     * 设置设备实例
     *
     * @param device 设备实例
     */
    public void setDevice(SmbDevice device) {
        // A null device leaves the previous account and cached folder in place; only a non-null
        // device replaces them.
        if (device != null) {
            setDeviceInfo(new SmbAccount(device.getDeviceIp(), device.getLoginName(), device.getLoginPassword(), device.getDeviceName()));
        }
        this.device = device;
        //本地存储
        CacheUtil.saveSmbDevInfo(context, device, lastDevFileName);
    }

    /**
     * 获取设备实例
     *
     * @return SmbDevice设备实例
     */
    public SmbDevice getDevice() {
        return this.device;
    }

    /**
     * 设置连接信息
     *
     * @param account 账号信息
     */
    private synchronized void setDeviceInfo(SmbAccount account) {
        this.deviceInfo = account;
        // Dropping the cached folder forces the next getAirMoreFolder or searchShareSmbFile call
        // to search again under the new account.
        if (this.shareSmbFile != null) {
            this.shareSmbFile = null;
        }
    }

    /**
     * 获取连接信息
     *
     * @return 账号信息
     */
    public synchronized SmbAccount getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 获取连接应用的根目录
     *
     * @return SmbFile
     */
    public SmbFile getZygoteSmbFile() {
        try {
            // Goes through the synchronized getter so it sees the latest account set by
            // setDeviceInfo.
            SmbAccount deviceInfo = this.getDeviceInfo();
            if (deviceInfo != null) {
                // Any failure building the URL or the SmbFile is logged and turns into a null
                // result, as does having no account yet.
                return new SmbFile(SmbUrlUtil.toSmbUrl(deviceInfo));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getZygoteSmbFile ex: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * 获取AirMore文件夹的具体路径
     *
     * @return SmbFile
     */
    public SmbFile getShareSmbFile() {
        // Returns a fresh SmbFile for the cached path without checking that it still exists and
        // without starting a search; null when nothing has been found yet.
        SmbFile SmbFile = null;
        if (shareSmbFile != null) {
            try {
                SmbFile = new SmbFile(shareSmbFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return SmbFile;
    }

    public boolean isConnected() {
        // getZygoteSmbFile may be null here, and whatever SambaHelper.tryConnect does with it
        // decides the answer.
        boolean isConnected = SambaHelper.tryConnect(getZygoteSmbFile(), null);// try to connect to the server
        return isConnected;
    }

    public SmbFileInfo getShareFileItem() {
        // May trigger a full search of the server, so this can involve several network round
        // trips.
        SmbFile smbFile = this.searchShareSmbFile();
        if (smbFile != null) {
            return new SmbFileInfo(smbFile);
        }
        return null;
    }

    /**
     * 搜索AirMore文件夹的具体路径，判断是否存在
     *
     * @return SmbFile
     */
    public SmbFile searchShareSmbFile() {
        try {
            // Fast path: reuse the cached folder when it still exists on the server.
            if (shareSmbFile != null) {
                SmbFile smbFile = new SmbFile(shareSmbFile.getPath());
                if (smbFile.exists()) {
                    Log.d(TAG, "searchShareSmbFile() exists ：" + smbFile.getPath());
                    return smbFile;
                }
            }

            SmbFile zygoteSmbFile = getZygoteSmbFile();
            if (zygoteSmbFile == null) {
                Logger.error(TAG, "zygoteSmbFile is null");
                return null;
            }
            Logger.error(TAG, "zygoteSmbFile: " + zygoteSmbFile.getPath() + ", " + zygoteSmbFile.exists() + "," + zygoteSmbFile.canRead());

            // First candidate is the server root itself; a writable root directory is used
            // directly.
            boolean writable1 = zygoteSmbFile.exists()
                    && zygoteSmbFile.isDirectory()
                    && SambaHelper.isWritable(zygoteSmbFile);
            if (writable1) {
                shareSmbFile = zygoteSmbFile;
                return new SmbFile(zygoteSmbFile.getPath());
            }

            // Second level: each entry directly under the root, in the order listFiles returns
            // them.
            SmbFile[] subFile1s = zygoteSmbFile.listFiles();
            Logger.error(TAG, "zygoteSmbFile subFile size: " + (subFile1s == null ? "null" : subFile1s.length));
            if (subFile1s != null && subFile1s.length > 0) {
                for (SmbFile subFile1 : subFile1s) {
                    Logger.debug(TAG, "searchRootSmbFile1 " + subFile1.getPath() + ": " + subFile1.exists() + "," + subFile1.canRead());
                    // Names ending in "$/" follow the SMB hidden-share naming and are skipped;
                    // this filter applies only at this level, not to the deeper entries.
                    if (subFile1.getName().endsWith("$/")) {
                        continue;
                    }
                    boolean writable2 = subFile1.exists()
                            && subFile1.isDirectory()
                            && SambaHelper.isWritable(subFile1);
                    // The first writable directory wins and is cached; a fresh SmbFile for the
                    // same path is returned rather than the cached object.
                    if (writable2) {
                        shareSmbFile = subFile1;
                        return new SmbFile(subFile1.getPath());
                    } else {
                        // Only entries that were not writable themselves are searched one level
                        // deeper, and errors while listing one entry are ignored so the loop moves
                        // on to its siblings.
                        try {
                            SmbFile[] subFile2s = subFile1.listFiles();
                            if (subFile2s != null && subFile2s.length > 0) {
                                for (SmbFile subFile2 : subFile2s) {
                                    Logger.debug(TAG, "searchRootSmbFile2 " + subFile2.getPath() + ": " + subFile2.exists() + "," + subFile2.canRead());
                                    boolean writable3 = subFile2.exists()
                                            && subFile2.isDirectory()
                                            && SambaHelper.isWritable(subFile2);
                                    if (writable3) {
                                        shareSmbFile = subFile2;
                                        return new SmbFile(subFile2.getPath());
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ee) {
            // Any other error ends the search with null and leaves shareSmbFile unchanged.
            Logger.error(ee, "searchShareSmbFile() ee");
        }
        return null;
    }

    /**
     * Maps each numeric type to one of the standard subfolders; types 5 to 11 and 20 share /File/,
     * and any number not listed falls back to /Unknown/.
     */
    public SmbFile getFolderByType(int type) {
        SmbFile folder;
        switch (type) {
            case 4:
                folder = getAirMoreFolder("/Video/");
                break;
            case 2:
                folder = getAirMoreFolder("/Picture/My Picture/");
                break;
            case 3:
                folder = getAirMoreFolder("/Music/");
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 20:
                folder = getAirMoreFolder("/File/");
                break;
            case 22:
                folder = getAirMoreFolder("/Picture/");
                break;
            default:
                folder = getAirMoreFolder("/Unknown/");
        }
        return folder;
    }

    /**
     * Synchronized, so two callers cannot both run the search and folder creation at the same
     * time; the path is appended straight to the root path, so it is given with leading and
     * trailing slashes.
     */
    public synchronized SmbFile getAirMoreFolder(String path) {
        try {
            // Returns early only when the cached root exists and the requested subfolder already
            // exists under it.
            if (shareSmbFile != null) {
                SmbFile smbFile = new SmbFile(shareSmbFile.getPath() + path);
                if (smbFile.exists()) {
                    Log.d(TAG, "getAirMoreSmb 2：" + smbFile.getPath());
                    return smbFile;
                }
            }
            SmbFile smbFile = searchShareSmbFile();
            if (smbFile != null) {
                try {
                    Logger.debug(TAG, "getAirMoreSmb 1：" + smbFile.getPath());
                    // Creates every standard subfolder, not just the requested one, so later
                    // lookups hit the fast path.
                    SambaHelper.createFolder(smbFile.getPath(), "/Picture/");
                    SambaHelper.createFolder(smbFile.getPath(), "/Picture/My Picture/");
                    SambaHelper.createFolder(smbFile.getPath(), "/Music/");
                    SambaHelper.createFolder(smbFile.getPath(), "/Video/");
                    SambaHelper.createFolder(smbFile.getPath(), "/File/");
                    SambaHelper.createFolder(smbFile.getPath(), "/Unknown/");
                    // The returned folder is not checked for existence, so a path outside the six
                    // standard ones yields an SmbFile that may not exist.
                    return new SmbFile(smbFile.getPath() + path);
                } catch (Exception ee) {
                    // A failure in any createFolder call skips the return above and yields null.
                    Logger.error(ee, "createFolder ee");
                }
            }
        } catch (Exception ee) {
            Logger.error(ee, "getAirMoreSmb() ee");
        }
        return null;
    }

    public Map<String, List<SmbFileInfo>> getPictureTree() {
        // The tree for this folder also lists its parent /Picture/ folder, added inside
        // buildFileTree.
        SmbFile folder = getAirMoreFolder("/Picture/My Picture/");
        return buildFileTree(folder);
    }

    public List<SmbFile> getPictureList() {
        SmbFile folder = getAirMoreFolder("/Picture/");
        List<SmbFile> list = new ArrayList<>();
        if(folder != null){
            try {
                // Lists entries accepted by SambaHelper.directoryFilter; an empty list, never
                // null, comes back when the folder is missing or listing fails.
                SmbFile[] smbFiles = folder.listFiles(SambaHelper.directoryFilter);
                if (smbFiles != null) {
                    list.addAll(Arrays.asList(smbFiles));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public Map<String, List<SmbFileInfo>> getFileTree(SmbFile folder) {
        return buildFileTree(folder);
    }

    public Map<String, List<SmbFileInfo>> getVideoTree() {
        SmbFile folder = getAirMoreFolder("/Video/");
        return buildFileTree(folder);
    }

    public Map<String, List<SmbFileInfo>> getDocumentTree() {
        SmbFile folder = getAirMoreFolder("/File/");
        return buildFileTree(folder);
    }

    /**
     * Returns null for a null folder or on any error, discarding a half-built map. Keys come out
     * in insertion order: date keys latest first, then "other_sub", then "other_date" only when it
     * has entries.
     */
    private Map<String, List<SmbFileInfo>> buildFileTree(SmbFile folder) {
        Map<String, List<SmbFileInfo>> map = null;
        if (folder != null) {
            try {
                map = new LinkedHashMap<>();
                List<SmbFileInfo> otherList1 = new ArrayList<>();
                List<SmbFileInfo> otherList2 = new ArrayList<>();
                // "other_sub" always starts with the folder itself, so callers get at least one
                // entry even when it has no children.
                otherList2.add(new SmbFileInfo(folder));
                // Only the "My Picture" folder also gets its parent "/Picture/" folder listed.
                if (folder.getPath().endsWith("/Picture/My Picture/")) {
                    SmbFile airMoreFolder = getAirMoreFolder("/Picture/");
                    if (airMoreFolder != null) {
                        otherList2.add(new SmbFileInfo(airMoreFolder));
                    }
                }

                SmbFile[] smbFiles = folder.listFiles(SambaHelper.directoryFilter);
                if (smbFiles != null && smbFiles.length > 0) {
                    Map<String, SmbFile> smbFileMap = new HashMap<>();
                    for (SmbFile smbFile : smbFiles) {
                        String filename = SambaHelper.trimTrailingSlashes(smbFile.getName());
                        // A child whose trimmed name passes isDateFolder goes both into the date
                        // map and into other_sub; any other child goes to other_date.
                        if (MediaExtensions.isDateFolder(filename)) {//yyyy-MM-dd
                            smbFileMap.put(filename, smbFile);
                            otherList2.add(new SmbFileInfo(smbFile));
                        } else {
                            otherList1.add(new SmbFileInfo(smbFile));
                        }
                    }

                    List<String> dateList = new ArrayList<>(smbFileMap.keySet());
                    // Comparing o2 to o1 reverses the order, and because the names are
                    // year-month-day with fixed widths, text order matches calendar order, so the
                    // latest date comes first.
                    Collections.sort(dateList, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o2.compareToIgnoreCase(o1);
                        }
                    });

                    for (String date : dateList) {
                        SmbFile smbFile = smbFileMap.get(date);
                        if (smbFile != null) {
                            SmbFile[] smbFileItems = smbFile.listFiles(SambaHelper.directoryFilter);
                            if (smbFileItems != null && smbFileItems.length > 0) {
                                List<SmbFileInfo> smbFileList = new ArrayList<>();
                                for (SmbFile smbFileItem : smbFileItems) {
                                    String itemName = SambaHelper.trimTrailingSlashes(smbFileItem.getName());
                                    // Inside a date folder, media entries form that date's group
                                    // and everything else is moved to other_date.
                                    if (MediaExtensions.isMediaFile(itemName)) {
                                        smbFileList.add(new SmbFileInfo(smbFileItem));
                                    } else {
                                        otherList1.add(new SmbFileInfo(smbFileItem));
                                    }
                                }
                                // A date folder with no media entries gets no key of its own,
                                // though it is still listed under other_sub.
                                if (smbFileList.size() > 0) {
                                    // Each date group is ordered by SambaHelper.nameDescending
                                    // before being stored.
                                    Collections.sort(smbFileList, SambaHelper.nameDescending);
                                    map.put(date, smbFileList);
                                }
                            }
                        }
                    }
                }
                map.put("other_sub", otherList2);
                if (otherList1.size() > 0) {
                    map.put("other_date", otherList1);
                }
            } catch (Exception ee) {
                Logger.error(TAG, "getRootTreeList: " + ee.getMessage());
                map = null;
            }
        }
        return map;
    }


    /**
     * Consumes the tree: entries it walks are removed from their lists, so calling it again with
     * the same map continues with the rest. Returns null for a null tree.
     */
    public List<SmbFileInfo> collectPhotos(Map<String, List<SmbFileInfo>> tree) {
        List<SmbFileInfo> photoList = null;
        if (tree != null) {
            photoList = new ArrayList<>();
            for (String key : tree.keySet()) {
                List<SmbFileInfo> smbFileList = tree.get(key);
                if (smbFileList.size() > 0) {
                    // With depth 5 the walk lists the entry and up to four levels of subfolders;
                    // with depth 1 only the files directly inside the entry.
                    int depth = 5;
                    if (key.equals("other_sub")) {
                        depth = 1;//一层的非日期文件夹，其它带日期的文件夹有5层
                    }
                    List<SmbFileInfo> delList = new ArrayList<>();
                    for (SmbFileInfo item : smbFileList) {
                        // Recorded before the walk, so an entry counts as consumed even if it
                        // contributes no photos.
                        delList.add(item);
                        // The division by 1000 gives seconds, matching modifiedTime, which is
                        // multiplied by 1000 before formatting below.
                        long timestamp = DateFormatter.parse(key + "-" + item.name, DateFormatter.DATE) / 1000;
                        List<SmbFileInfo> list = getPhotoList(item, true, depth, timestamp);  //得到所有文件
                        //当前文件夹需要设置日期
                        if (key.equals("other_sub") || key.equals("other_date")) {
                            for (SmbFileInfo fileInfo : list) {
                                // Non-date groups get a fixed groupKey, so all their photos share
                                // one group.
                                fileInfo.groupKey = 10001010L;
                            }
                        } else {
                            for (SmbFileInfo fileInfo : list) {
                                // Date groups are keyed by each file's own modification day as an
                                // eight-digit yyyyMMdd number, not by the folder name.
                                fileInfo.groupKey = Long.valueOf(DateFormatter.format(fileInfo.modifiedTime * 1000L, "yyyyMMdd"));
                            }
                        }
                        photoList.addAll(list);
                        // The limit is checked only after a whole entry is added, so the result
                        // can exceed 100 by up to one entry's file count.
                        if (photoList.size() > 100) {
                            break;
                        }
                    }
                    // Removes only the entries walked so far; after an early stop the remaining
                    // entries stay in the tree for the next call.
                    smbFileList.removeAll(delList);
                    if (photoList.size() > 100) {
                        break;
                    }
                }
            }
        }
        return photoList;
    }

    /**
     * Works like collectPhotos, including the consuming removal and the over-100 stop, but leaves
     * groupKey unset.
     */
    public List<SmbFileInfo> collectVideos(Map<String, List<SmbFileInfo>> tree) {
        List<SmbFileInfo> videoList = null;
        if (tree != null) {
            videoList = new ArrayList<>();
            for (String key : tree.keySet()) {
                List<SmbFileInfo> smbFileList = tree.get(key);
                if (smbFileList.size() > 0) {
                    int depth = 5;
                    if (key.equals("other_sub")) {
                        depth = 1;//一层的非日期文件夹，其它带日期的文件夹有5层
                    }
                    List<SmbFileInfo> delList = new ArrayList<>();
                    for (SmbFileInfo item : smbFileList) {
                        delList.add(item);
                        long timestamp = DateFormatter.parse(key + "-" + item.name, DateFormatter.DATE) / 1000;
                        // getInstance() returns this same singleton, so this is equivalent to
                        // calling getVideoList directly.
                        List<SmbFileInfo> list = getInstance().getVideoList(item, true, depth, timestamp);  //得到所有文件
                        videoList.addAll(list);
                        if (videoList.size() > 100) {
                            break;
                        }
                    }
                    smbFileList.removeAll(delList);
                    if (videoList.size() > 100) {
                        break;
                    }
                }
            }
        }
        return videoList;
    }

    /**
     * Collects files whose FileTypeMapper category is 2 under the entry, tagging each with
     * timestamp, then sorts them with SambaHelper.timeDescending.
     */
    public List<SmbFileInfo> getPhotoList(SmbFileInfo itemInfo, boolean excludeStartWithDot, int maxDepth, long timestamp) {
        ArrayList<SmbFileInfo> photoList = new ArrayList<>();
        if (itemInfo != null) {
            try {
                SmbFile baseFolder = itemInfo.toSmbFile();
                if (baseFolder != null) {
                    collectFiles(photoList, baseFolder, 2, excludeStartWithDot, maxDepth, timestamp);
                }
            } catch (SmbException se) {
                Logger.warn(TAG + " getPhotoList() : " + se.getMessage());
            }
            Collections.sort(photoList, SambaHelper.timeDescending);
        }
        return photoList;
    }

    /**
     * Same as getPhotoList but keeps files whose category is 4.
     */
    public List<SmbFileInfo> getVideoList(SmbFileInfo itemInfo, boolean excludeStartWithDot, int maxDepth, long timestamp) {
        ArrayList<SmbFileInfo> videoList = new ArrayList<>();
        if (itemInfo != null) {
            try {
                SmbFile baseFolder = itemInfo.toSmbFile();
                if (baseFolder != null) {
                    collectFiles(videoList, baseFolder, 4, excludeStartWithDot, maxDepth, timestamp);
                }
            } catch (SmbException se) {
                Logger.warn(TAG + " getVideoList() : " + se.getMessage());
            }
            Collections.sort(videoList, SambaHelper.timeDescending);
        }
        return videoList;
    }

    /**
     * The filter drops empty names and, when asked, names starting with "."; it keeps every entry
     * that passes isDirectory() so recursion can go deeper, and keeps other entries only when their category
     * equals type.
     */
    public void collectFiles(List<SmbFileInfo> fileList,
                             SmbFile baseFolder,
                             final int type,
                             final boolean excludeStartWithDot,
                             int maxDepth,
                             long timestamp) throws SmbException {
        SmbFileFilter fileFilter = new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile fileViewer) throws SmbException {
                String fileName = fileViewer.getName();
                if (TextUtils.isEmpty(fileName)) {
                    return false;
                }
                // This check comes before the directory test, so dot-named folders are excluded
                // too and their contents are never reached.
                if (excludeStartWithDot && fileName.startsWith(".")) {//以.开头的文件排除
                    return false;
                }
                boolean result = fileViewer.isDirectory();
                if (!result) {
                    int fileType = FileTypeMapper.getTypeForFileName(fileName);
                    result = (fileType == type);
                }
                return result;
            }
        };
        collectFilesRecursive(fileList, baseFolder, fileFilter, maxDepth, timestamp);
    }

    private void collectFilesRecursive(List<SmbFileInfo> fileList,
                                       SmbFile baseFolder,
                                       SmbFileFilter fileFilter,
                                       int maxDepth,
                                       long timestamp)  throws SmbException {
        // maxDepth counts listing levels; a negative start value is only ever decremented and
        // never reaches zero, so it means no depth limit.
        if (baseFolder == null || maxDepth == 0) {
            return;
        }
        // An SmbException from listing or filtering propagates, ending the whole walk while
        // keeping what fileList already holds.
        SmbFile[] smbFiles = baseFolder.listFiles(fileFilter);
        if (smbFiles != null && smbFiles.length > 0) {
            List<SmbFile> smbFileFolders = new ArrayList<>();
            for (SmbFile smbFileItem : smbFiles) {
                if (smbFileItem.isDirectory()) {
                    smbFileFolders.add(smbFileItem);
                } else {
                    fileList.add(new SmbFileInfo(smbFileItem, timestamp));  //得到所有文件
                }
            }
            if (smbFileFolders.size() > 0) {
                // Decremented once per level, so all sibling folders are walked with the same
                // remaining depth. Example: starting at 2, the base is listed at 2, its subfolders
                // at 1, and their subfolders are called with 0 and return at once.
                maxDepth--;
                for (SmbFile fileFolder : smbFileFolders) {
                    collectFilesRecursive(fileList, fileFolder, fileFilter, maxDepth, timestamp);
                }
            }
        }
    }
    public List<SmbFileInfo> getMusicList(boolean excludeStartWithDot) {
        SmbFile baseFolder = getAirMoreFolder("/Music/");
        List<SmbFileInfo> musicList = new ArrayList<>();
        if (baseFolder != null) {
            try {
                // Depth -1 walks the whole /Music/ tree without limit, and timestamp 0 is passed
                // to every entry.
                collectFiles(musicList, baseFolder, 3, excludeStartWithDot, -1, 0L);
            } catch (SmbException se) {
                Logger.warn(TAG + " getMyMusicFile() : " + se.getMessage());
            }
            Collections.sort(musicList, SambaHelper.timeDescending);
        }
        return musicList;
    }

    /**
     * Returns false only for a null or empty list; otherwise true once the task is queued,
     * regardless of how the transfer later ends.
     */
    public boolean startFileTask(List<SmbFileInfo> itemList, String fileDestPath, boolean toLocal, CancelSignal cancelSignal, TransferListener taskListener) {
        if (itemList == null || itemList.size() == 0) {
            return false;
        }
        FileTransferTask task = new FileTransferTask(context, itemList, fileDestPath, toLocal, cancelSignal, taskListener);
        return execute(task);
    }

    /**
     * Always returns true; the task's outcome is reported only through its own listener.
     */
    public boolean execute(Runnable task) {
        TaskExecutor.getInstance().execute(task);
        return true;
    }

    /**
     * Same contract as startFileTask: false for a null or empty list, otherwise queued and true.
     */
    public boolean startBatchTask(List<SmbFileInfo> itemList, CancelSignal cancelSignal, FileCallback fileCallback) {
        if (itemList == null || itemList.size() == 0) {
            return false;
        }
        FileBatchTask task = new FileBatchTask(context, itemList, cancelSignal, fileCallback);
        TaskExecutor.getInstance().execute(task);
        return true;
    }

    /**
     * Implemented by callers and passed through unchanged to FileBatchTask, which decides when
     * each method is called.
     */
    public interface FileCallback {
        void onItem(SmbFileInfo item);
        void onItems(List<SmbFileInfo> smbFileList);
    }

    /**
     * 传输监听器
     */
    public interface TransferListener {

        void onStart();

        void onProgress(int progress);

        void onBytes(long current, long speed, long total);

        void onResult(boolean success);

        void onCancel();

        void onEnd();
    }
}
