/*
 * Carries one transfer status change to subscribers: an integer state plus optional task,
 * download, file type, transfer type and free-form payload. Only the state is set by the
 * constructor, so the other fields stay null or 0 unless the poster assigns them after
 * construction.
 */
package com.pelnemex.airmoreplus.transfer.bus.event;

import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;

public class TransferEvent {

    public int state;

    public Object extra;

    public DownloadInfo download;

    public TaskInfo task;

    public int fileType;

    public int transferType;


    public TransferEvent(int state) {
        this.state = state;
    }


    @Override
    public String toString() {
        // Labels and values are joined with no separators between fields, and task and download
        // text is appended only when those references are non-null.
        StringBuilder msg = new StringBuilder();
        msg.append("TransferEvent:");
        msg.append("state:");
        msg.append(state);
        msg.append("fileType:");
        msg.append(fileType);
        msg.append("transferType");
        msg.append(transferType);
        if (task != null) {
            msg.append(task.toString());
        }
        if (download != null) {
            msg.append(download.toString());
        }
        return msg.toString();
    }
}
