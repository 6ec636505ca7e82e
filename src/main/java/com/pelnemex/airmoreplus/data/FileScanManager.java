/*
 * Scans the connected SMB share in the background, sorts the files it finds into numbered type
 * categories and publishes the outcome. startScan runs one scan at a time on a pool thread: it
 * resolves the share root, tests the connection and walks the tree. It then reports SCAN_FAIL,
 * SCAN_CANCEL or SCAN_SUCCESS to the optional callback and to every registered listener. The walk
 * uses a file filter that records matching files into a result map as a side effect and passes
 * only directories, so directory listing drives the recursion. Results replace scanResults only on
 * success, and the getters read from that map.
 */
package com.pelnemex.airmoreplus.data;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import android.text.TextUtils;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.SmbDevManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于扫描数据
 */
public class FileScanManager {
    private String logTag = "SambaFileScanMgr";

    /**
     * Maps each category number to the files of that type. It holds the entries copied in by the
     * last successful scan, and other threads read it without locking.
     */
    private Map<Integer, List<SmbFileInfo>> scanResults = new LinkedHashMap<>();

    public interface ScanCallback {
        void onScanStatus(String status);
    }

    public interface ScanEventListener<Data> {
        void onScanEvent(String action, Data data);
    }

    /**
     * Set by startScan and cleared by the worker when it finishes. walkTree and the worker both
     * poll it, so clearing it mid-scan ends the walk early and leads to SCAN_CANCEL.
     */
    private boolean scanning = false;
    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private List<ScanEventListener<?>> listeners = new ArrayList<>();

    private FileScanManager() {
    }

    public static FileScanManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the live map rather than a copy, so its contents change when a later scan succeeds.
     */
    public Map<Integer, List<SmbFileInfo>> getScanResults() {
        return scanResults;
    }

    /**
     * Returns null when no scan has succeeded yet or the last one found no file of this type.
     */
    public List<SmbFileInfo> getFilesOfType(int type) {
        return scanResults.get(type);
    }

    /**
     * Returns false and does nothing if a scan is already running. The method is synchronized so
     * two callers cannot both see scanning as false. The callback and listeners run on the pool
     * thread, not the caller's thread.
     */
    public synchronized boolean startScan(final ScanCallback callback) {
        if (scanning) {
            return false;
        }
        scanning = true;
        TaskExecutor.getPool(logTag).execute(new Runnable() {
            @Override
            public void run() {
                // Fails fast when no share is set up or the connection test fails, and clears the
                // flag so a new scan can start.
                SmbFile rootFile = SmbDevManager.getInstance().getShareSmbFile();
                if (rootFile == null || !SambaHelper.tryConnect(rootFile, null)) {
                    if (callback != null) {
                        callback.onScanStatus("SCAN_FAIL");
                    }

                    notifyListeners("SCAN_FAIL", null);

                    scanning = false;
                    return;
                }

                // The walk may stop early. Checking the flag afterwards keeps a partial result
                // from replacing the previous complete one.
                Map<Integer, List<SmbFileInfo>> result = scanAllFiles(rootFile);
                if (!scanning) {
                    if (callback != null) {
                        callback.onScanStatus("SCAN_CANCEL");
                    }

                    notifyListeners("SCAN_CANCEL", null);
                } else {
                    // Clear then putAll, so categories missing from this scan disappear instead of
                    // keeping stale lists.
                    scanResults.clear();
                    scanResults.putAll(result);

                    if (callback != null) {
                        callback.onScanStatus("SCAN_SUCCESS");
                    }

                    notifyListeners("SCAN_SUCCESS", null);
                }
                scanning = false;
            }
        });
        return true;
    }

    /**
     * Always returns a new list that the caller may change. Categories 1 to 19 copy one list, and
     * 20 merges types 5 through 11 in that order. Any other value, including 0 and negatives,
     * gives an empty list.
     */
    public List<SmbFileInfo> getCategoryFiles(int category) {
        List<SmbFileInfo> result = new ArrayList<>();
        if (category > 0 && category < 20) {
            List<SmbFileInfo> files = scanResults.get(category);
            if (files != null) {
                result.addAll(files);
            }
        } else if (category == 20) {
            // Combined category: merge the listed types
            int[] all = new int[]{5, 6, 7, 8, 9, 10, 11};

            for (int type : all) {
                List<SmbFileInfo> files = scanResults.get(type);
                if (files != null) {
                    result.addAll(files);
                }
            }
        }
        return result;
    }


    /**
     * Builds a fresh map on each call, so a scan that ends as cancelled never touches scanResults.
     */
    private Map<Integer, List<SmbFileInfo>> scanAllFiles(SmbFile rootFile) {
        final Map<Integer, List<SmbFileInfo>> result = new HashMap<>();

        String rootPath = rootFile.getPath();
        String rootUrl = rootPath.substring(0, rootPath.length() - 1);
        final List<String> roots = Arrays.asList(
                rootUrl + "/Picture/",
                rootUrl + "/Music/",
                rootUrl + "/Video/",
                rootUrl + "/File/");

        long timeStart = System.currentTimeMillis();
        // accept does the real work. Unnamed or dot-prefixed entries are skipped, and directories
        // pass unless their path is one of the four folder URLs. Files are classified and stored
        // but then rejected, so listFiles returns only directories to descend into.
        SmbFileFilter filter = new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile smbFile) throws SmbException {
                String fileName = smbFile.getName();
                if (TextUtils.isEmpty(fileName) || fileName.startsWith(".")) {
                    return false;
                }

                if (smbFile.isDirectory()) {
                    return !roots.contains(smbFile.getPath());
                }

                int category = FileTypeMapper.getTypeForFileName(fileName);
                // Only types 1 to 19 are kept, matching the range that getCategoryFiles reads;
                // other values are dropped.
                if (category > 0 && category < 20) {
                    List<SmbFileInfo> files = result.get(category);
                    if (files == null) {
                        files = new ArrayList<>();
                        result.put(category, files);
                    }
                    files.add(new SmbFileInfo(smbFile));
                }

                return false;
            }
        };
        // An SmbException anywhere ends the rest of the walk. Files recorded before it are still
        // returned, and they are reported as SCAN_SUCCESS if the flag is still set.
        try {
            // Depth 5: the root is listed at level 5 and each nested folder one level lower.
            // Folders down to four levels below the root are listed, and anything deeper is not
            // visited.
            walkTree(rootFile, filter, 5);

            long timeUse = System.currentTimeMillis() - timeStart;
            Logger.debug(logTag, "scanAllFile count time: " + timeUse);
        } catch (SmbException e) {
            Logger.debug(logTag, "scanAllFile() : " + e.getMessage());
        }

        return result;
    }


    /**
     * Stops on null, level 0 or a cleared flag. The flag is checked again before each child, so a
     * cancel takes effect between folders.
     */
    private void walkTree(SmbFile smbFile, SmbFileFilter filter, int level) throws SmbException {
        if (smbFile == null || level == 0 || !scanning) {
            return;
        }

        SmbFile[] subFiles = smbFile.listFiles(filter);
        if (subFiles == null || subFiles.length <= 0) {
            return;
        }

        level--;
        for (SmbFile subFile : subFiles) {
            if (!scanning) {
                break;
            }

            walkTree(subFile, filter, level);
        }
    }

    //Listener related
    public void addListener(ScanEventListener<?> listener) {
        // Null is ignored, and a listener already present is not added twice.
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ScanEventListener<?> listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Calls the listeners on the caller's thread while holding the list lock. A listener must not
     * add or remove listeners from inside onScanEvent, because the list is being iterated.
     */
    public <T> void notifyListeners(String action, T data) {
        synchronized (listeners) {
            for (ScanEventListener<?> listener : listeners) {
                if (listener == null) {
                    continue;
                }

                // Unchecked cast: the caller must pass data of the type each listener expects. The
                // scan itself always sends null.
                @SuppressWarnings("unchecked") ScanEventListener<T> listenerTemp = (ScanEventListener<T>) listener;
                listenerTemp.onScanEvent(action, data);
            }
        }
    }

    private static class InstanceHolder {
        public static final FileScanManager instance = new FileScanManager();
    }
}
