/*
 * Runnable that creates a copy task toward a remote SMB folder, run on a worker thread. It checks
 * in order that the folder is reachable, that its reported free space covers the summed file
 * sizes, and that it is writable. A failure posts a TransferEvent with that check's state and
 * stops. On success it persists a TaskInfo, then one DownloadInfo per file linked to it, hands the
 * task to the shared queue, puts it first in the in-memory task list and posts state 7.
 */
package com.pelnemex.airmoreplus.transfer.task;

import jcifs.smb.SmbFile;

import android.content.Context;
import android.util.Log;

import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DownloadBiz;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.transfer.download.QueueManager;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.samba.SmbDevice;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class CreateCopy2DiscTask implements Runnable {

    private final String tag = CreateCopy2DiscTask.class.getSimpleName();

    private List<? extends FileEntry> files;

    private SmbFile targetDir;

    private Context context;

    private int fileType;

    private boolean isIncoming;

    private SmbDevice device;

    public CreateCopy2DiscTask(Context context, SmbDevice device, SmbFile targetDir, List<? extends FileEntry> files, int fileType, boolean isIncoming) {
        this.context = context;
        this.device = device;
        this.targetDir = targetDir;
        this.files = files;
        this.fileType = fileType;
        this.isIncoming = isIncoming;
    }

    /**
     * Resets the task's total to zero before summing, so it matches exactly the files passed in.
     * For example, sizes 10 and 30 give a total of 40. Each download row is persisted inside
     * buildDownloadInfo as the loop goes, so rows exist before the caller writes the updated
     * total.
     */
    private List<DownloadInfo> buildDownloadInfos(List<? extends FileEntry> files, TaskInfo info) {
        List<DownloadInfo> downloadInfos = new ArrayList<>();
        info.setTotalSize(0L);
        for (FileEntry file : files) {
            info.setTotalSize(info.getTotalSize() + file.size);
            DownloadInfo downloadInfo = buildDownloadInfo(file, info);
            downloadInfos.add(downloadInfo);
        }
        return downloadInfos;
    }

    private DownloadInfo buildDownloadInfo(FileEntry file, TaskInfo info) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setDeviceIp(device.getDeviceIp());
        downloadInfo.setDownLoadPath(file.path);
        downloadInfo.setDownState(8);
        downloadInfo.setFileSize(file.size);
        downloadInfo.setHasDownSize(0L);
        // For types 0 and 20 each file gets a type from its own name, so a mixed selection keeps
        // per-file types. Any other value is applied to every file as given.
        if (fileType == 0 || fileType == 20) {
            downloadInfo.setFileType(FileTypeMapper.getTypeForFileName(file.name));
        } else {
            downloadInfo.setFileType(fileType);
        }
        downloadInfo.setFileName(file.name);
        downloadInfo.setTaskInfo(info);
        DownloadBiz.getInstance().addDownload(downloadInfo);
        return downloadInfo;
    }


    /**
     * Success only logs; subscribers hear about the connection check only when it fails.
     */
    private void notifyCheck(boolean isNormal) {
        Log.d(tag, "notifyCheck isNormal:" + isNormal);
        if (!isNormal) {
            // 0: connection check failed
            EventBus.getDefault().post(new TransferEvent(0));
        }
    }

    /**
     * Connects to the target again, then reads free space from index 1 of the array returned by
     * getDiskSpace. A null array counts as zero free bytes, so any selection with a positive total
     * fails. An empty list (total 0) passes, and free space exactly equal to the total also passes
     * because only strictly less fails.
     */
    private boolean hasEnoughSpace() {
        boolean ok = SambaHelper.tryConnect(targetDir, null);
        if (ok) {
            long[] space = SambaHelper.getDiskSpace(targetDir);
            long remain = space == null ? 0 : space[1];
            long totalSize = 0;
            for (FileEntry file : files) {
                totalSize += file.size;
            }
            if (remain < totalSize) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        // The null check comes first, so device is never dereferenced when it is missing.
        if (null == device || !SambaHelper.tryConnect(targetDir, null)) {
            Log.e(tag, "未连接设备");
            notifyCheck(false);
            return;
        }
        notifyCheck(true);
        boolean enough = hasEnoughSpace();
        if (!enough) {
            // 3: not enough free space
            EventBus.getDefault().post(new TransferEvent(3));
            return;
        }
        boolean writable = SambaHelper.isWritable(targetDir);
        if (!writable) {
            // 5: share is not writable
            EventBus.getDefault().post(new TransferEvent(5));
            return;
        }
        // Neither the random id nor the fields below are tied to any earlier check, so a new task
        // row is created on every successful run.
        TaskInfo info = new TaskInfo();
        info.setTaskId(UUID.randomUUID().toString());
        info.setFileType(fileType);
        info.setUniqueId(device.getUniqueId());
        info.setCreateTime(System.currentTimeMillis());
        info.setFileCount(files.size());
        info.setZonePath(targetDir.getPath());
        // One file names the task after that file. Any other count, zero included, uses the
        // current time formatted by DateFormatter with a null pattern.
        if (files.size() == 1) {
            info.setTaskName(files.get(0).name);
        } else {
            info.setTaskName(DateFormatter.format(System.currentTimeMillis(), null));
        }
        // LAN devices map incoming/outgoing to 5/4, all other SMB types to 1/0.
        if (SmbDevice.SmbType.LAN.equals(device.getSmbType())) {
            info.setTransferType(isIncoming ? 5 : 4);
        } else {
            info.setTransferType(isIncoming ? 1 : 0);
        }
        // The task is stored before the downloads are built because each DownloadInfo is linked to
        // it and persisted right away. updateTask then writes the total size that
        // buildDownloadInfos computed.
        TaskBiz.getInstance().addTask(info);

        Log.d(tag, "TaskInfo:" + info.toString());
        List<DownloadInfo> downloads = buildDownloadInfos(files, info);
        TaskBiz.getInstance().updateTask(info);
        info.setDownList(downloads);
        QueueManager.getInstance().addTask(info);
        // Inserting at index 0 puts the newest task at the front of the shared list.
        TransferInfoManager.getInstance().getTaskInfos().add(0, info);
        // 7: task added
        EventBus.getDefault().post(new TransferEvent(7));
    }
}
