package com.pelnemex.airmoreplus.transfer.db.bean;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * One transfer job. downStatue: 2 queued, 4 running, 8 waiting, 16 done, 32 stopped, 64 error.
 * Times are in milliseconds; downList is not a column, its rows point here through taskinfo_id.
 */
public class TaskInfo extends DataSupport {
    private int id;
    private String taskId;
    private String taskName;
    private int fileType;
    private String uniqueId;
    private long createTime;
    private long finishTime;
    private int fileCount;
    private int downLoadedCount;
    private long totalSize;
    private long downLoadedSize;
    private long speed;
    private String zonePath;
    private int transferType;
    private int downStatue;
    private List<DownloadInfo> downList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public int getDownLoadedCount() {
        return downLoadedCount;
    }

    public void setDownLoadedCount(int downLoadedCount) {
        this.downLoadedCount = downLoadedCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownLoadedSize() {
        return downLoadedSize;
    }

    public void setDownLoadedSize(long downLoadedSize) {
        this.downLoadedSize = downLoadedSize;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public String getZonePath() {
        return zonePath;
    }

    public void setZonePath(String zonePath) {
        this.zonePath = zonePath;
    }

    public int getTransferType() {
        return transferType;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public int getDownStatue() {
        return downStatue;
    }

    public void setDownStatue(int downStatue) {
        this.downStatue = downStatue;
    }

    public List<DownloadInfo> getDownList() {
        return downList;
    }

    public void setDownList(List<DownloadInfo> downList) {
        this.downList = downList;
    }

    public void addDownLoadCount() {
        downLoadedCount++;
    }
}
