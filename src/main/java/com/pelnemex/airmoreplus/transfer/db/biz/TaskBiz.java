/*
 * Stores, updates, deletes and lists TaskInfo rows through LitePal from one shared instance. Every
 * delete path ends in deleteTaskById, which removes a row by its database id. Updates write onto
 * the id the object already carries.
 */
package com.pelnemex.airmoreplus.transfer.db.biz;

import android.util.Log;

import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;

import java.util.List;

import org.litepal.crud.DataSupport;

public class TaskBiz {
    private static class TaskBizHolder {
        public static final TaskBiz instance = new TaskBiz();
    }

    public static TaskBiz getInstance() {
        return TaskBizHolder.instance;
    }

    public void addTask(TaskInfo taskInfo) {
        Log.i("TaskBiz", "addTask info:" + taskInfo.toString());
        taskInfo.save();
    }

    /**
     * 删除任务
     */
    public void deleteTask(TaskInfo taskInfo) {
        deleteTaskById(taskInfo.getId());
    }

    /**
     * 删除任务
     */
    public void deleteTasks(List<TaskInfo> taskInfos) {
        for (TaskInfo info : taskInfos) {
            // Each task is deleted in its own call, so rows handled before a failure stay deleted.
            deleteTaskById(info.getId());
        }
    }

    /**
     * 删除任务
     */
    public void deleteTaskById(int id) {
        DataSupport.delete(TaskInfo.class, id);
    }

    /**
     * 更新任务
     */
    public void updateTask(TaskInfo newInfo) {
        Log.d("TaskBiz", "update TaskInfo :" + newInfo.toString());
        newInfo.update(newInfo.getId());
    }

    /**
     * 查询全部任务
     */
    public List<TaskInfo> queryAllTasks() {
        // Lists tasks newest first by createTime; TransferInfoManager appends them to its list in
        // this order.
        return DataSupport.order("createTime desc").find(TaskInfo.class);
    }
}
