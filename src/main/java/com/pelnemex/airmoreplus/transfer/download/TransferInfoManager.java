/*
 * Holds the in-memory list of transfer tasks and reacts when one download in a task completes.
 * init stores the Context and loads saved tasks on a background executor, remapping some stored
 * states on the way in. finishTask bumps the task's file counter and, once every file is counted,
 * marks the task 16 and posts a TransferEvent(17). For a download in state 16 it also posts a
 * TransferEvent(15) describing the saved file, built from the path directly or after a media scan.
 * It then writes the task back to the database.
 */
package com.pelnemex.airmoreplus.transfer.download;

import jcifs.smb.SmbFile;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.helper.FileTypeMapper;
import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.FileEntry;
import com.media.data.model.FileItem;
import com.media.data.model.FolderInfo;
import com.media.data.model.ImageInfo;
import com.c.d.contacts.AudioProvider;
import com.c.d.contacts.FileDao;
import com.c.d.contacts.FileQuery;
import com.c.d.contacts.ImageDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class TransferInfoManager implements Serializable {
    /**
     * Set by init; the media-scan branch of finishTask and its callback use it, so init must run
     * before such a task finishes.
     */
    private Context context;
    private String logTag = "TransferInfoManager";
    /**
     * Copy-on-write, so the loops here iterate a snapshot while the background loader appends.
     * getTaskInfos hands out this same list, not a copy.
     */
    private List<TaskInfo> taskInfos = new CopyOnWriteArrayList<>();
    /**
     * Paths already handled by a scan callback; finishTask empties it on every call.
     */
    private List<String> scannedPaths = new ArrayList<>();

    private TransferInfoManager() {
    }

    private static class TransferInfoManagerHolder {
        public static final TransferInfoManager instance = new TransferInfoManager();
    }

    public static TransferInfoManager getInstance() {
        return TransferInfoManagerHolder.instance;
    }

    public void init(Context context) {
        this.context = context;
        loadTasksAsync();
    }

    public List<TaskInfo> getTaskInfos() {
        return taskInfos;
    }

    /**
     * Tasks in state 8 and state 4 are counted together.
     */
    public int getFinishedCount() {
        int count = 0;
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.getDownStatue() == 8 || taskInfo.getDownStatue() == 4) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first task in list order whose state is 4, or null.
     */
    public TaskInfo getRunningTask() {
        for (TaskInfo taskInfo : taskInfos) {
            if (4 == taskInfo.getDownStatue()) {
                return taskInfo;
            }
        }
        return null;
    }

    /**
     * Walks backwards, so of several tasks in state 8 the one latest in the list is queued. For
     * tasks loaded from the database, which arrive newest first, that is the oldest. With none,
     * nothing is queued.
     */
    public void startLastWaitingTask() {
        for (int i = taskInfos.size(); i > 0; i--) {
            TaskInfo t = taskInfos.get(i - 1);
            if (t.getDownStatue() == 8) {
                QueueManager.getInstance().addTask(t);
                break;
            }
        }
    }

    public synchronized void finishTask(final DownloadInfo downloadInfo, TaskInfo taskInfo) {
        scannedPaths.clear();
//      下载完成文件数+1
        taskInfo.addDownLoadCount();
        Log.d(logTag, "setFinishTask() taskInfo" + taskInfo.toString());
        // The counter is clamped to fileCount. For example, with fileCount 3 and a count already
        // at 3, the count becomes 4, is set back to 3, and the task is marked 16 and the 17 event
        // posted again.
        if (taskInfo.getDownLoadedCount() >= taskInfo.getFileCount()) {
            taskInfo.setDownLoadedCount(taskInfo.getFileCount());
            taskInfo.setDownStatue(16);
            taskInfo.setFinishTime(System.currentTimeMillis());
            TransferEvent model = new TransferEvent(17);
            model.task = taskInfo;
            EventBus.getDefault().post(model);
        }

        // Only a download in state 16 produces a file event; otherwise only the task's counters
        // and state change before the update below.
        if (downloadInfo.getDownState() == 16) {
            Log.d(logTag, "setFinishTask DOWNLOAD_FINISH");
            final String filePath = downloadInfo.getSavePath();
//          传输类型不是 2 或 3 时按路径直接构建文件信息, 否则先扫描媒体库
            if (taskInfo.getTransferType() != 3 && taskInfo.getTransferType() != 2) {
                try {
                    TransferEvent baseEvent = new TransferEvent(15);
                    int category = FileTypeMapper.getTypeForFileName(filePath);
                    if (category == 2) {
                        SmbFileInfo smbFile = new SmbFileInfo(new SmbFile(filePath));
                        // createTime is taken as milliseconds and cut to seconds. groupKey is that
                        // day as an eight-digit yyyyMMdd number.
                        smbFile.modifiedTime = downloadInfo.getCreateTime() / 1000L;
                        smbFile.groupKey = Long.valueOf(DateFormatter.format(smbFile.modifiedTime * 1000L, "yyyyMMdd"));
                        baseEvent.extra = smbFile;
                        // A download whose fileType is 22 sends 22 as the event's fileType instead
                        // of 2.
                        if (downloadInfo.getFileType() == 22) {
                            category = downloadInfo.getFileType();
                        }
                    } else if (category == 4) {
                        SmbFileInfo smbFile = new SmbFileInfo(new SmbFile(filePath));
                        smbFile.modifiedTime = downloadInfo.getCreateTime() / 1000L;
                        baseEvent.extra = smbFile;
                    } else {
                        // For categories other than 2 and 4, only the size is copied from the
                        // download record, not a modified time.
                        SmbFileInfo smbFile = new SmbFileInfo(new SmbFile(filePath));
                        smbFile.size = downloadInfo.getFileSize();
                        baseEvent.extra = smbFile;
                    }
                    baseEvent.fileType = category;
                    baseEvent.transferType = taskInfo.getTransferType();
                    EventBus.getDefault().post(baseEvent);
                } catch (Exception ex) {
                    Logger.error("任务完成后新建SmbFile异常 error:" + ex.getLocalizedMessage());
                }
            } else {
                try {
                    // The scan is asynchronous. The listener runs whenever the scan completes,
                    // independent of the rest of finishTask, including the task update.
                    MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // uri can be null when the scan fails, and there is then no
                                    // row to read.
                                    Log.d(logTag, "onScanCompleted uri:" + uri);
                                    if (uri == null) {
                                        return;
                                    }
                                    // A path already handled since the last finishTask call is
                                    // skipped, so a repeated callback posts no second event.
                                    if (scannedPaths.contains(path)) {
                                        return;
                                    } else
                                        scannedPaths.add(path);
                                    int type = FileTypeMapper.getTypeForFileName(path);
                                    // Reads the media row behind the returned uri; the reader
                                    // chosen by type below decodes its columns.
                                    Cursor c = context.getContentResolver().query(uri, null, null, null, null);
                                    if (c != null) {
                                        if (c.moveToFirst() && c.getCount() > 0) {
                                            FileEntry itemData;
                                            switch (type) {
                                                case 2: {
                                                    ImageDao dao = new ImageDao(context, false);
                                                    ImageInfo imageInfo = dao.readImage(c);
                                                    // bucket_id is the media store's folder id for the
                                                    // image; findBucket turns it into the FolderInfo
                                                    // used as parent.
                                                    String dirId = c.getString(c.getColumnIndex("bucket_id"));
                                                    FolderInfo folderModel = dao.findBucket(dirId);
                                                    Log.d(logTag, "dirId:" + dirId);
                                                    // findBucket may return null, and the image then
                                                    // has no parent.
                                                    Log.d(logTag, "folderModel:" + folderModel);
                                                    imageInfo.parent = folderModel;
                                                    // modifiedTime is in seconds, so it is scaled to
                                                    // milliseconds before being formatted as a yyyyMMdd
                                                    // number.
                                                    imageInfo.groupKey = Long.valueOf(DateFormatter.format(imageInfo.modifiedTime * 1000L, "yyyyMMdd"));
                                                    itemData = imageInfo;
                                                    // As in the direct branch, a fileType of 22 replaces
                                                    // type 2 for the event.
                                                    if (downloadInfo.getFileType() == 22) {
                                                        type = downloadInfo.getFileType();
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    itemData = new AudioProvider(context, false).cursorToItem(c);
                                                    break;
                                                }
                                                case 4: {
                                                    // Files ending in .mov, in any letter case, are read
                                                    // as plain files and copied into a FileItem; other
                                                    // videos use FileQuery's reader.
                                                    if (path.toLowerCase().endsWith(".mov")) {
                                                        FileEntry _data = new FileDao(context, false).readFile(c);
                                                        itemData = convertVideoInfo(_data);
                                                    } else {
                                                        FileQuery dao = new FileQuery(context, false);
                                                        itemData = dao.readItem(c);
                                                    }
                                                    break;
                                                }
                                                default: {
                                                    // Any other type is read as a plain file and given a
                                                    // builtin DocumentAlbum parent named after its
                                                    // category, lower case for name and upper case for
                                                    // displayName.
                                                    FileEntry _data = new FileDao(context, false).readFile(c);
                                                    FileDao.FileType filetype = FileTypeMapper.getCategoryForType(type);
                                                    DocumentAlbum album = new DocumentAlbum();
                                                    album.name = filetype.name().toLowerCase(Locale.getDefault());
                                                    album.displayName = filetype.name().toUpperCase(Locale.getDefault());
                                                    album.builtin = true;
                                                    album.type = filetype;
                                                    _data.parent = album;
                                                    itemData = _data;
                                                    break;
                                                }
                                            }

                                            TransferEvent baseEvent = new TransferEvent(15);
                                            baseEvent.extra = itemData;
                                            baseEvent.fileType = type;
                                            baseEvent.transferType = taskInfo.getTransferType();
                                            EventBus.getDefault().post(baseEvent);
                                        }
                                        c.close();
                                    }
                                }
                            });
                } catch (Exception ex) {
                    Logger.error("扫描媒体库异常 error:" + ex.getLocalizedMessage());
                }
            }
        }

        // Runs whether or not an event was posted, saving the counter, state and finish time.
        TaskBiz.getInstance().updateTask(taskInfo);
    }

    /**
     * Copies the listed fields into a new FileItem with id fixed to "0"; all other fields keep
     * FileItem's defaults.
     */
    private FileItem convertVideoInfo(FileEntry entry) {
        FileItem newInfo = new FileItem();
        newInfo.id = "0";
        newInfo.title = entry.title;
        newInfo.mimeType = entry.mimeType;
        newInfo.size = entry.size;
        newInfo.name = entry.name;
        newInfo.modifiedTime = entry.modifiedTime;
        newInfo.path = entry.path;
        return newInfo;
    }

    /**
     * 查询全部任务
     */
    private void loadTasksAsync() {
        // The query runs on TaskExecutor, so getTaskInfos may still be empty right after init
        // returns.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The private constructor makes the shared instance the only one, so tasks land in
                // the same list init was called on.
                loadTasksFromDb(TransferInfoManager.getInstance());
            }
        });
    }

    private void loadTasksFromDb(TransferInfoManager ti) {
        List<TaskInfo> tasks = null;
        try {
            // A failed query leaves tasks null, and nothing is added.
            tasks = TaskBiz.getInstance().queryAllTasks();
        } catch (Exception e) {
        }
        if (null != tasks) {
            for (TaskInfo t : tasks) {
//                状态为 8、4 或 2 的任务改为状态 32
                if (t.getDownStatue() == 8
                        || t.getDownStatue() == 4
                        || t.getDownStatue() == 2) {
                    // Stored states 8, 4 and 2 come back as 32. The size check runs afterwards and
                    // wins: a task in state 4 with 500 of 500 bytes ends as 16, not 32.
                    t.setDownStatue(32);
                }
                if (t.getDownLoadedSize() == t.getTotalSize()) {
                    t.setDownStatue(16);
                }
                // Appends in query order, newest createTime first, without clearing the list.
                ti.getTaskInfos().add(t);
            }
        }
    }

    public void removeTask(TaskInfo taskInfo) {
        // Deletes the database row first, then drops the object from the list by equals.
        TaskBiz.getInstance().deleteTask(taskInfo);
        taskInfos.remove(taskInfo);
    }
}
