/*
 * Decides whether a new task starts at once or waits. If any task known to TransferInfoManager is
 * running (4), the new task is marked waiting (8), its in-memory entry list is emptied and event
 * 11 is posted. Otherwise it is passed straight to DownloadManager.startTask.
 */
package com.pelnemex.airmoreplus.transfer.download;

import android.util.Log;

import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QueueManager {
    private static class InstanceHolder {
        public static final QueueManager instance = new QueueManager();
    }

    public static QueueManager getInstance() {
        return InstanceHolder.instance;
    }

    public void addTask(TaskInfo taskInfo) {
        if (isOtherTaskDowning()) {
            Log.d("QueueManager", "addDownTask isOtherTaskDowning");
            taskInfo.setDownStatue(8);
            // With the list empty, a later start loads this task's entries from the database by
            // page.
            taskInfo.getDownList().clear();
            EventBus.getDefault().post(new TransferEvent(11));
        } else {
            Log.d("QueueManager", "addDownTask initTaskInfo");
            DownloadManager.getInstance().startTask(taskInfo);
        }
    }

    private boolean isOtherTaskDowning() {
        List<TaskInfo> list = TransferInfoManager.getInstance().getTaskInfos();
        for (TaskInfo info : list) {
            if (info.getDownStatue() == 4) {
                return true;
            }
        }
        return false;
    }
}
