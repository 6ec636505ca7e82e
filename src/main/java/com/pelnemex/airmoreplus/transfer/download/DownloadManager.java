/*
 * Runs the files of one transfer task at a time, at most three files in parallel, copying local
 * files to an SMB share or SMB files to the phone. startTask makes a task current, reads the count
 * of its finished entries from the database and queues one page of entries. Each entry runs as a
 * DownloadTask on TaskExecutor. When a file ends, the task removes its entry, calls
 * resumeWaitingTask to queue the next unfinished entry or the next page, then saves entry and
 * task. Progress, failure and completion go out as EventBus TransferEvents. State codes live on
 * TaskInfo and DownloadInfo: 4 running, 16 finished, 8 waiting, and 32 or 64 for failure.
 */
package com.pelnemex.airmoreplus.transfer.download;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.util.CacheKeys;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.airmoreplus.transfer.TransferManager;
import com.pelnemex.airmoreplus.transfer.task.TransferTaskUtil;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.biz.DownloadBiz;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.SmbDevManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DownloadManager {
    /**
     * Upper bound on entries in runningList. addDownloadTask marks an entry as waiting (8) instead
     * of starting it once three are running.
     */
    private final int maxConcurrentTasks = 3;
    private List<DownloadInfo> runningList = new ArrayList<>();
    private List<DownloadInfo> allList = new ArrayList<>();
    /**
     * Paging over a task's entries in pages of 100: pageIndex is the page now in allList,
     * pageCount the last page index.
     */
    private int pageIndex = 0;
    private int pageCount = 0;
    private TaskInfo currentTask;
    private long startTime = 0;
    private long startDownloadedSize = 0;

    private static class InstanceHolder {
        public static final DownloadManager instance = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Copies one DownloadInfo entry on a worker thread. It reads and writes the shared state of
     * its own captured task, and it calls back into the manager's synchronized methods to free its
     * slot and to start the next entry.
     */
    public class DownloadTask implements Runnable {
        private DownloadInfo downloadInfo;
        // The task this entry belongs to, kept when the entry is queued: startTask may replace the
        // manager's current task while this entry still copies.
        private final TaskInfo currentTask = DownloadManager.this.currentTask;
        /**
         * Minimum time in milliseconds between two progress events.
         */
        private final int interval = 1000;

        public DownloadTask(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void run() {
            // A task already marked failed (32) copies nothing; control goes straight to the
            // manager, which moves on to the next waiting task.
            if (currentTask.getDownStatue() == 32) {
                resumeWaitingTask();
                return;
            }

            // Types 0 and 1 copy a phone file into a typed folder on the device, and 4 and 5 copy
            // into the task's zone path. Any other type copies an SMB file to the phone.
            if (currentTask.getTransferType() == 0 || currentTask.getTransferType() == 1) {
                transferFromFileSystem();
            } else if (currentTask.getTransferType() == 4 || currentTask.getTransferType() == 5) {
                transferFromZone();
            } else {
                transferFromLocal();
            }

            Log.d("DownManager", "结束后状态：" + downloadInfo.getDownState());

            // Only a full copy sets 16. Cancelled, failed or skipped entries still pass through
            // finishAndResume below, so their slot is freed either way.
            if (downloadInfo.getDownState() == 16) {
                onFinish();
                TransferInfoManager.getInstance().finishTask(downloadInfo, currentTask);
            }

            finishAndResume();
        }

        /**
         * For types 2 and 3, if a file named savePath plus ".temp" exists, it is renamed to
         * savePath.
         */
        private void onFinish() {
            downloadInfo.setFinishTime(System.currentTimeMillis());
            notifyFinish();
            if (currentTask.getTransferType() == 2 || currentTask.getTransferType() == 3) {
                String savePath = downloadInfo.getSavePath() + ".temp";
                File tempFile = new File(savePath);
                if (tempFile.exists()) {
                    String nextSavePath = downloadInfo.getSavePath();
                    File nextFile = new File(nextSavePath);
                    tempFile.renameTo(nextFile);

                }
            }
        }

        /**
         * The entry is removed before resumeWaitingTask so that its slot in runningList is free
         * and resumeWaitingTask cannot pick it again from allList. Saving comes last, so it stores
         * the state that resumeWaitingTask may have set on the task.
         */
        private void finishAndResume() {
            removeDownloadTask(downloadInfo);
            resumeWaitingTask();
            saveProgress();
        }

        private void saveProgress() {
            DownloadBiz.getInstance().updateDownload(downloadInfo);
            TaskBiz.getInstance().updateTask(currentTask);
        }

        private void transferFromFileSystem() {
            long createTime = currentTask.getCreateTime();
            downloadInfo.setCreateTime(createTime);
            SmbFile folder;
            int fileType = currentTask.getFileType();

            // Task type is checked together with entry type, in the order 2, 4, 20, 22. Example:
            // task type 22 with entry type 7 gives 20, because entry types 5 to 11 fall into 20
            // first. Only when no case matches is the type taken from the file name.
            if (currentTask.getFileType() == 2 || downloadInfo.getFileType() == 2) {
                fileType = 2;
            } else if (currentTask.getFileType() == 4 || downloadInfo.getFileType() == 4) {
                fileType = 4;
            } else if (currentTask.getFileType() == 20 || (downloadInfo.getFileType() >= 5 && downloadInfo.getFileType() <= 11)) {
                fileType = 20;
            } else if (currentTask.getFileType() == 22 || downloadInfo.getFileType() == 22) {
                fileType = 22;
            } else {
                fileType = FileTypeMapper.getTypeForFileName(downloadInfo.getFileName());
            }
            folder = SmbDevManager.getInstance().getFolderByType(fileType);

            // A missing or read-only target folder fails the whole task (32). Entries queued later
            // then skip their copy in run.
            if (folder == null || !SambaHelper.isWritable(folder)) {
                currentTask.setDownStatue(32);//标记失败
                notifyFail();
                return;
            }
            // Types 2, 4 and 20 go into a date subfolder built from the task's creation time. Type
            // 22 first gets a subfolder named after the local file's parent directory. Other types
            // use the folder as returned.
            if (fileType == 4 || fileType == 2) {
                folder = TransferTaskUtil.ensureSmbDateDir(folder, createTime);
            } else if (fileType == 20) {
                folder = TransferTaskUtil.ensureSmbDateDir(folder, createTime);
            } else if (fileType == 22) {
                File tFile = new File(downloadInfo.getDownLoadPath());
                if (tFile.exists()) {
                    folder = TransferTaskUtil.ensureSmbDateDir(SambaHelper.createFolder(folder.getPath(), tFile.getParentFile().getName()), createTime);
                } else {
                    // With the local file gone there is no parent name to use, so the null check
                    // below fails the task.
                    folder = null;
                }
            }
            if (folder == null) {
                currentTask.setDownStatue(32);//标记失败
                notifyFail();
                return;
            }
            copyToDevice(folder);
        }

        private void transferFromZone() {
            // Every zone copy lands in an "AirMore/" folder under the task's zone path, created if
            // needed.
            SmbFile folder = SambaHelper.createFolder(currentTask.getZonePath(), "AirMore/");
            if (folder == null || !SambaHelper.isWritable(folder)) {
                currentTask.setDownStatue(32);//标记失败
                notifyFail();
                return;
            }
            copyToDevice(folder);
        }

        private void transferFromLocal() {
            String downLoadPath = downloadInfo.getDownLoadPath();

            // The stored SMB path holds the address of the device it was queued for. If the
            // connected device now reports another address, that address is substituted in the
            // path and the change is kept on the entry, so a later retry uses it too.
            String preIp = downloadInfo.getDeviceIp();
            SmbDevice device = ConnectManager.getInstance().getConnectedDevice();
            if (device != null) {
                String currentIp = device.getDeviceIp();
                if (!TextUtils.isEmpty(preIp) && !preIp.equals(currentIp)) {
                    downLoadPath = downLoadPath.replace(preIp, currentIp);
                    downloadInfo.setDownLoadPath(downLoadPath);
                }
            }

            downLoadPath = downloadInfo.getDownLoadPath();
            String path = downloadInfo.getSaveDir();
            // Pictures go into a subfolder named after the first picture bucket whose SMB path is
            // a prefix of the source path, or "My Picture" when none matches. This only happens
            // when the save directory already exists.
            if (currentTask.getFileType() == 22 || downloadInfo.getFileType() == 22) {
                File tDir = new File(path);
                if (tDir.exists()) {
                    List<SmbFile> bucketList = SmbDevManager.getInstance().getPictureList();
                    String tParentName = null;
                    for (int i = 0; i < bucketList.size(); i++) {
                        SmbFile tSource = bucketList.get(i);
                        if (downLoadPath.startsWith(tSource.getPath())) {
                            tParentName = new SmbFileInfo(tSource).name;
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(tParentName)) {
                        tParentName = "My Picture";
                    }
                    path += File.separator + tParentName;
                    CacheKeys.createDir(path);
                }
            }

            File tFile = new File(path);
            // A missing target directory posts a failure event but changes neither the entry state
            // nor the task state.
            if (!tFile.exists()) {
                notifyFail();
                return;
            }
            copyToPhone(tFile);
        }

        private void copyToPhone(File file) {
            try {
                SmbFile fileSource = new SmbFile(downloadInfo.getDownLoadPath());
                // A source that has vanished is skipped, leaving the entry state untouched, and
                // the next waiting entry is queued.
                if (!fileSource.exists()) {
                    resumeWaitingTask();
                    return;
                }

                // The copy loops check for 4 on both entry and task, so it must be set before the
                // copy starts.
                downloadInfo.setDownState(4);
                copyStreamToPhone(fileSource, file);
            } catch (Exception e) {
                Logger.error(e, "startTransfer copy2phone");

                // 64 on the task as well makes resumeWaitingTask post a failure and hand over to
                // the next waiting task, rather than continue with this task's entries.
                downloadInfo.setDownState(64);
                currentTask.setDownStatue(64);//标记失败
                resumeWaitingTask();
            }
        }

        private void copyStreamToPhone(SmbFile fileSource, File phoneFile) throws Exception {
            Log.d("DownManager", "upload URL=" + fileSource.getPath());

            // The phone file takes the source's name in the target directory, made unique by
            // CacheKeys so an existing file is not overwritten. It is recorded as savePath before
            // any byte is written.
            String tempPath = CacheKeys.joinPath(phoneFile.getAbsolutePath(), fileSource.getName());
            tempPath = CacheKeys.getUniqueFilePath(new File(tempPath));
            downloadInfo.setSavePath(tempPath);

            long total = fileSource.getContentLength();
            File tempFile = new File(tempPath);
            BufferedInputStream in = new BufferedInputStream(new SmbFileInputStream(fileSource));
            BufferedOutputStream store = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024 * 16];
            int read = 0;
            boolean isCopyOk = false;

            long preSendTime = System.currentTimeMillis();
            long preSendSize = currentTask.getDownLoadedSize();

            try {
                while ((read = in.read(buffer)) != -1) {
                    // Another thread or startTask can stop the copy by changing either state away
                    // from 4. The loop then leaves early, so read is not -1 and the partial file
                    // is removed in the finally block.
                    if (currentTask.getDownStatue() != 4 || downloadInfo.getDownState() != 4) {
                        notifyCancel();
                        break;
                    }
                    store.write(buffer, 0, read);
                    // The task counts bytes across all of its entries. Three running copies add to
                    // the same counter from different threads.
                    currentTask.setDownLoadedSize(currentTask.getDownLoadedSize() + read);

                    long tTime = System.currentTimeMillis();
                    long period = tTime - preSendTime;
                    long dataSize = currentTask.getDownLoadedSize() - preSendSize;
                    // An event goes out after at least one second, as long as the counter has not
                    // passed the task total, or once the bytes since the last event reach this
                    // file's size. Example: 2,000,000 bytes in 1,250 ms gives a speed of 2,000,000
                    // * 1000 / 1250 = 1,600,000 bytes per second.
                    if ((period >= interval && currentTask.getDownLoadedSize() <= currentTask.getTotalSize()) || dataSize >= total) {
                        long speed = 0;
                        if (period > 0) {
                            speed = (dataSize * 1000 / period);
                        }
                        notifyProgress(currentTask.getDownLoadedSize(), currentTask.getTotalSize(), (int) speed);
                        preSendTime = tTime;
                        preSendSize = currentTask.getDownLoadedSize();
                    }
                }

                // read is -1 only when the loop ran to end of stream. After a cancel break it
                // holds the last chunk's length.
                if (read == -1) {
                    store.flush();
                    isCopyOk = true;
                    downloadInfo.setDownState(16);
                    MediaScanner.scanFiles(TransferManager.getContext(), new String[]{tempPath}, false);
                }
            } finally {
                // The streams are closed before the file length is read, so buffered bytes are on
                // disk and the length removed from the counter matches the bytes that were added
                // to it.
                closeQuietly(store);
                closeQuietly(in);
                if (!isCopyOk && tempFile.exists()) {
                    currentTask.setDownLoadedSize(currentTask.getDownLoadedSize() - tempFile.length());
                    tempFile.delete();
                }
            }

            // Transfer type 3 calls fileSource.delete() after a full copy.
            if (isCopyOk && currentTask.getTransferType() == 3) {
                fileSource.delete();
            }
        }

        private void copyToDevice(SmbFile newDir) {
            File file = new File(downloadInfo.getDownLoadPath());
            if (!file.exists()) {
                resumeWaitingTask();
                return;
            }

            Log.d("DownManager", "taskInfo fileType:" + currentTask.getFileType());

            downloadInfo.setDownState(4);
            try {
                copyToDevice(file, newDir);
            } catch (Exception e) {
                Logger.error(e, "startTransfer copy2Device");

                downloadInfo.setDownState(64);
                currentTask.setDownStatue(64);
                resumeWaitingTask();
            }
        }

        private void copyToDevice(File file, SmbFile newDir) throws Exception {
            String localFilePath = file.getName();
            // The local file's name, made unique inside the target folder by SmbUrlUtil, names the
            // remote file. Its full SMB path becomes savePath.
            String targetFileUrl = SmbUrlUtil.resolveUniqueName(newDir, localFilePath);
            SmbFile fileSource = new SmbFile(newDir, targetFileUrl);
            Log.d("DownManager", "upload URL=" + fileSource.getPath());
            downloadInfo.setSavePath(fileSource.getPath());

            long total = file.length();
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            BufferedOutputStream store = new BufferedOutputStream(new SmbFileOutputStream(fileSource));
            byte[] buffer = new byte[1024 * 16];
            int read = 0;
            boolean isCopyOk = false;

            long preSendSize = currentTask.getDownLoadedSize();
            long preSendTime = System.currentTimeMillis();
            try {
                while ((read = in.read(buffer)) != -1) {
                    if (downloadInfo.getDownState() != 4 || currentTask.getDownStatue() != 4) {
                        Log.d("DownManager", "info.getDownState():" + downloadInfo.getDownState() + "taskInfo.getDownStatue():" + currentTask.getDownStatue());
                        notifyCancel();
                        break;
                    }
                    store.write(buffer, 0, read);
                    currentTask.setDownLoadedSize(currentTask.getDownLoadedSize() + read);

                    long tTime = System.currentTimeMillis();
                    long period = tTime - preSendTime;
                    long dataSize = currentTask.getDownLoadedSize() - preSendSize;
                    // The same throttle as the phone copy, except the time branch requires the
                    // counter to be strictly below the task total.
                    if ((period >= interval && (currentTask.getDownLoadedSize() < currentTask.getTotalSize()))
                            || dataSize >= total) {
                        long speed = 0;
                        if (period > 0) {
                            speed = dataSize * 1000 / period;
                        }
                        notifyProgress(currentTask.getDownLoadedSize(), currentTask.getTotalSize(), (int) speed);
                        preSendTime = tTime;
                        preSendSize = currentTask.getDownLoadedSize();
                    }
                }

                if (read == -1) {
                    store.flush();
                    isCopyOk = true;
                    downloadInfo.setDownState(16);
                }
            } finally {
                closeQuietly(store);
                closeQuietly(in);
                // A partial remote file is removed and its length taken back from the counter. The
                // existence check uses SambaHelper's timed variant because the share may be
                // unreachable after a failure.
                if (!isCopyOk && SambaHelper.existsWithTimeout(fileSource)) {
                    currentTask.setDownLoadedSize(currentTask.getDownLoadedSize() - fileSource.length());
                    fileSource.delete();
                }
            }

            // 删除原文件
            if (isCopyOk
                    && (downloadInfo.getTaskInfo().getTransferType() == 1 || downloadInfo.getTaskInfo().getTransferType() == 5)
                    && file.delete()) {
                // This runs only after the source was deleted for types 1 and 5 (read through the
                // entry's own task reference), so the media store can drop the removed file.
                MediaScanner.scanFiles(TransferManager.getContext(), new String[]{file.getAbsolutePath()}, true);
            }
        }

        /**
         * Errors on close are swallowed so that cleanup in the finally blocks continues and cannot
         * hide the copy's own outcome.
         */
        private void closeQuietly(BufferedInputStream closeable) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ignored) {
            }
        }

        private void closeQuietly(BufferedOutputStream closeable) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Posts event 19 with no task attached. The cancel itself happens only through the state
         * change seen in the copy loop.
         */
        private void notifyCancel() {
            Log.d("DownManager", "notifyCancel");
            TransferEvent transferEvent = new TransferEvent(19);
            EventBus.getDefault().post(transferEvent);
        }

        /**
         * Only speed is used: it is stored on the task before event 13 is posted, and completed
         * and total are not read.
         */
        private void notifyProgress(long completed, long total, long speed) {
            Log.d("DownManager", "notifyProgress");
            currentTask.setSpeed(speed);

            TransferEvent transferEvent = new TransferEvent(13);
            EventBus.getDefault().post(transferEvent);
        }

        private void notifyFinish() {
            Log.d("DownManager", "notifyFinish");
        }
    }

    /**
     * Re-starting the current task while it is running (4) is a no-op. Synchronized with the other
     * scheduling methods, so the current task and both lists change under one lock.
     */
    public synchronized void startTask(TaskInfo taskInfo) {
        if (currentTask != null && taskInfo.getTaskId().equals(currentTask.getTaskId())
                && taskInfo.getDownStatue() == 4) {
            return;
        }

        // A task tied to another device is failed with 64 and reported through event 1. When no
        // device is connected, this check is skipped and the task starts.
        SmbDevice dev = ConnectManager.getInstance().getConnectedDevice();
        if (dev != null && !(taskInfo.getUniqueId()).equals(dev.getUniqueId())) {
            Log.d("DownManager", "不是同一个设备");
            taskInfo.setDownStatue(64);
            TransferEvent transferEvent = new TransferEvent(1);
            transferEvent.task = taskInfo;
            EventBus.getDefault().post(transferEvent);
            return;
        }

        notifyStart();
        // The state is set to 4 before any entry is queued, because each copy loop stops as soon
        // as its task is not 4.
        taskInfo.setDownStatue(4);
        startTime = System.currentTimeMillis();
        startDownloadedSize = taskInfo.getDownLoadedSize();
        currentTask = taskInfo;
        // Entries of a previous task are dropped here; their threads still run until they see
        // their own task's state, but are no longer counted against the limit of three.
        runningList.clear();

        int count = taskInfo.getFileCount();
        // The finished count comes from the database, so a resumed task counts files done in
        // earlier runs. If all files are done, the task is marked 16 with event 17 and nothing is
        // queued.
        int finishedCount = DownloadBiz.getInstance().countFinishedByTask(taskInfo.getId());
        taskInfo.setDownLoadedCount(finishedCount);
        Log.d("DownManager","finishedCount:"+finishedCount);
        if (finishedCount == count) {
            taskInfo.setDownStatue(16);
            TransferEvent transferEvent = new TransferEvent(17);
            transferEvent.task = taskInfo;
            EventBus.getDefault().post(transferEvent);
            return;
        }

        // Example: 250 files with 130 finished gives pageCount (250 - 1) / 100 = 2 and pageIndex
        // 130 / 100 = 1, so pages 1 and 2 are left to load.
        pageCount = (count - 1) / 100;
        pageIndex = finishedCount / 100;

        addTasksFromPage(taskInfo, pageIndex);
    }

    /**
     * Fills allList with one page of the task's entries and queues each one. It has no lock of its
     * own, and its callers are startTask and resumeWaitingTask, which both hold the manager lock.
     */
    private void addTasksFromPage(TaskInfo taskInfo, int pageIndex) {
        List<DownloadInfo> infoList = taskInfo.getDownList();
        int count = taskInfo.getFileCount();
        allList.clear();
        // A single-file task whose entry list is already in memory uses that list. Every other
        // case reads the page from the database.
        if (infoList != null && count == 1 && infoList.size() >= 1) {
            allList.addAll(infoList);
        }else {
            List<DownloadInfo> tList = DownloadBiz.getInstance().queryDownloadPage(taskInfo.getId(), pageIndex);
            if (tList != null && tList.size() > 0) {
                allList.addAll(tList);
            }
        }
        Log.d("DownManager", "addDownTask allList size:" + allList.size() + "taskId:" + taskInfo.getId());
        for (DownloadInfo info : allList) {
            // Each entry is linked to the current task. copyToDevice reads it back from there to
            // decide whether the source file is deleted.
            info.setTaskInfo(currentTask);
            Log.d("DownManager", "addDownTask DownloadInfo:" + info.toString());
            addDownloadTask(info);
        }
    }

    /**
     * Finished entries (16) are skipped. While fewer than three are running, an entry not yet in
     * runningList is set to 2 and handed to the executor. Otherwise it is marked waiting (8) and
     * stays in allList for resumeWaitingTask.
     */
    private synchronized void addDownloadTask(DownloadInfo info) {
        Log.d("DownManager", "addDownloadTask state:" + info.getDownState());
        if (info.getDownState() == 16) {
            return;
        }
        Log.d("DownManager", "addDownloadTask 111!");
        if (runningList.size() < maxConcurrentTasks) {
            Log.d("DownManager", "addDownloadTask 222!");
            if (!runningList.contains(info)) {
                Log.d("DownManager", "执行的ID：" + info.getId());
                info.setDownState(2);
                TaskExecutor.getInstance().execute(new DownloadTask(info));
                runningList.add(info);
            }
        } else {
            info.setDownState(8);
        }
    }

    /**
     * Called when an entry ends or is skipped, and it fills at most one freed slot per call.
     * Failure states hand over to the next waiting task. Otherwise it queues the first unfinished
     * entry in allList, loads the next page when this one is used up, and on the last page decides
     * whether the task is complete.
     */
    private synchronized void resumeWaitingTask() {
        Log.d("DownManager", "resumeWaitingTask allList:" + allList.size());
        if (currentTask.getDownStatue() == 32) {
            TransferInfoManager.getInstance().startLastWaitingTask();
            return;
        }

        if (currentTask.getDownStatue() == 64) {
            EventBus.getDefault().post(new TransferEvent(21));
            TransferInfoManager.getInstance().startLastWaitingTask();
            return;
        }

        // Only the first entry not in state 16 is passed on. If that entry is already in
        // runningList, addDownloadTask leaves it alone and nothing new starts on this call.
        for (DownloadInfo info : allList) {
            if (info.getDownState() != 16) {
                addDownloadTask(info);
                return;
            }
        }
        if (pageIndex < pageCount) {
            pageIndex++;
            addTasksFromPage(currentTask, pageIndex);
            return;
        }

        int count = currentTask.getFileCount();
        int finishCount = currentTask.getDownLoadedCount();
        // The task is marked finished when all files are done, or when a multi-file task has at
        // least one but not all done. Example: 5 files with 3 done gives 16; 1 file with 0 done
        // leaves the state unchanged.
        if (finishCount == count || (count > 1 && (finishCount > 0 && finishCount < count))) {
            currentTask.setDownStatue(16);
            TaskBiz.getInstance().updateTask(currentTask);
            TransferEvent transferEvent = new TransferEvent(17);
            transferEvent.task = currentTask;
            EventBus.getDefault().post(transferEvent);
        }

        TransferInfoManager.getInstance().startLastWaitingTask();
    }

    /**
     * Drops the entry from both lists, which frees its slot and keeps resumeWaitingTask from
     * scanning it again.
     */
    private synchronized void removeDownloadTask(DownloadInfo info) {
        runningList.remove(info);
        allList.remove(info);
    }

    private void notifyStart() {
        Log.d("DownManager", "notifyStart");
        TransferEvent transferEvent = new TransferEvent(11);
        EventBus.getDefault().post(transferEvent);
    }

    /**
     * Posts event 21 with no task attached. Callers set any failure state themselves before
     * calling this.
     */
    private void notifyFail() {
        Log.d("DownManager", "notifyFail");
        TransferEvent transferEvent = new TransferEvent(21);
        EventBus.getDefault().post(transferEvent);
    }
}
