/*
 * Runnable that creates a copy task pulling SMB files onto the phone. If there is no device or
 * ConnectManager reports no connection, it posts state 0. If local free space on primary and
 * secondary storage together cannot hold the files, it posts state 3. Otherwise it persists a
 * TaskInfo with no zone path and one DownloadInfo per file. Each download carries a local save
 * folder chosen from its type. The task is then queued and listed first, and state 7 is posted.
 */
package com.pelnemex.airmoreplus.transfer.task;

import android.content.Context;
import android.util.Log;

import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.util.StorageUtil;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DownloadBiz;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.transfer.download.QueueManager;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.common.date.DateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class CreateCopy2PhoneTask implements Runnable {

    private final String tag = CreateCopy2PhoneTask.class.getSimpleName();

    private List<SmbFileInfo> files;

    private Context context;

    private int fileType;

    private boolean isIncoming;

    private SmbDevice device;

    public CreateCopy2PhoneTask(Context context, SmbDevice device, List<SmbFileInfo> files, int fileType, boolean isIncoming) {
        this.context = context;
        this.files = files;
        this.fileType = fileType;
        this.isIncoming = isIncoming;
        this.device = device;
    }

    /**
     * The total is reset and summed here, and each row is persisted inside buildDownloadInfo. The
     * caller's later updateTask is what stores the final total.
     */
    private List<DownloadInfo> buildDownloadInfos(List<SmbFileInfo> files, TaskInfo info) {
        List<DownloadInfo> downloadInfos = new ArrayList<>();
        info.setTotalSize(0L);
        for (SmbFileInfo file : files) {
            info.setTotalSize(info.getTotalSize() + file.size);
            DownloadInfo downloadInfo = buildDownloadInfo(file, info);
            downloadInfos.add(downloadInfo);
        }
        return downloadInfos;
    }

    private DownloadInfo buildDownloadInfo(SmbFileInfo file, TaskInfo info) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setDeviceIp(device.getDeviceIp());
        downloadInfo.setDownLoadPath(file.path);
        downloadInfo.setDownState(8);
        downloadInfo.setFileSize(file.size);
        downloadInfo.setHasDownSize(0L);
        // For 0 or 20 the save directory follows the file's own category.
        if (fileType == 0 || fileType == 20) {
            downloadInfo.setFileType(FileTypeMapper.getTypeForFileName(file.name));
            // The per-file type must be set before this line, because the folder is resolved from
            // the value just stored rather than from the task's type.
            downloadInfo.setSaveDir(resolveSaveDir(downloadInfo.getFileType()));
        } else {
            downloadInfo.setSaveDir(resolveSaveDir(fileType));
            downloadInfo.setFileType(fileType);
        }
        downloadInfo.setFileName(file.name);
        downloadInfo.setTaskInfo(info);
        DownloadBiz.getInstance().addDownload(downloadInfo);
        return downloadInfo;
    }

    /**
     * Maps a type to a storage directory. 2 and 22 both go to photos, documents (5-11, 20) to
     * docs, and any unlisted type falls back to fileDir.
     */
    private String resolveSaveDir(int type) {
        // The starting value is fileDir, so types with no case, such as 1 or 21, keep it. Case 0
        // sets the same value again.
        String saveDir = AppStorage.fileDir;
        switch (type) {
            case 0:
                saveDir = AppStorage.fileDir;
                break;
            case 3:
                saveDir = AppStorage.musicDir;
                break;
            case 4:
                saveDir = AppStorage.videoDir;
                break;
            case 2:
            case 22:
                saveDir = AppStorage.photoDir;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 20:
                saveDir = AppStorage.docDir;
                break;
        }
        return saveDir;
    }


    private void notifyCheck(boolean isNormal) {
        Log.d(tag, "notifyCheck isNormal:" + isNormal);
        if (!isNormal) {
            // 0: connection check failed
            EventBus.getDefault().post(new TransferEvent(0));
        }
    }


    /**
     * Adds free bytes from primary and all secondary storage. A transfer can therefore pass even
     * when no single volume holds all the files. For example, 1.5 GB free internally plus 1 GB on
     * a card passes a 2 GB selection. Missing paths contribute 0.
     */
    private boolean hasEnoughSpace() {
        StorageUtil.SpaceInfo internal = StorageUtil.getInternalStorageInfo();
        StorageUtil.SpaceInfo external = StorageUtil.getExternalStorageInfo();
        long remain = internal.availableBytes + external.availableBytes;
        long totalSize = 0;
        for (SmbFileInfo info : files) {
            totalSize += info.size;
        }
        if (remain < totalSize) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void run() {
        // Connectivity comes from the ConnectManager singleton, not from this device object.
        if (null == device || !ConnectManager.getInstance().isConnected()) {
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
        TaskInfo info = new TaskInfo();
        info.setTaskId(UUID.randomUUID().toString());
        info.setFileType(fileType);
        info.setUniqueId(device.getUniqueId());
        info.setCreateTime(System.currentTimeMillis());
        info.setFileCount(files.size());
        // A phone-bound task has no remote zone path; destinations come from each download's save
        // folder instead.
        info.setZonePath(null);
        if (files.size() == 1) {
            info.setTaskName(files.get(0).name);
        } else {
            info.setTaskName(DateFormatter.format(System.currentTimeMillis(), null));
        }
        // Phone-bound tasks use 3 for incoming and 2 for outgoing, with no LAN distinction as in
        // the disc task.
        info.setTransferType(isIncoming ? 3 : 2);
        TaskBiz.getInstance().addTask(info);

        List<DownloadInfo> downloads = buildDownloadInfos(files, info);
        TaskBiz.getInstance().updateTask(info);
        info.setDownList(downloads);
        QueueManager.getInstance().addTask(info);
        TransferInfoManager.getInstance().getTaskInfos().add(0, info);
        // 7: task added
        EventBus.getDefault().post(new TransferEvent(7));
    }
}
