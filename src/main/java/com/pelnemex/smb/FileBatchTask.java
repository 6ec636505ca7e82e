package com.pelnemex.smb;

import android.content.Context;
import android.util.Log;

import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.SmbDevManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes SMB items one by one until cancelled; the callback gets each deleted item, then the
 * list of all deleted ones (on the worker thread).
 */
public class FileBatchTask implements Runnable {
    private static final String TAG = "FileBatchTask";

    private Context context;
    private List<SmbFileInfo> items;
    private CancelSignal cancelSignal;
    private SmbDevManager.FileCallback callback;

    public FileBatchTask(Context context, List<SmbFileInfo> items, CancelSignal cancelSignal,
                         SmbDevManager.FileCallback callback) {
        this.context = context;
        // Copied, so changes to the caller's list during the run do not change which items get
        // deleted.
        this.items = new ArrayList<>(items);
        this.cancelSignal = cancelSignal;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<SmbFileInfo> deleted = new ArrayList<>();
        for (SmbFileInfo item : items) {
            if (cancelSignal.isCancelled()) {
                break;
            }
            // A failed delete is logged and skipped. It gets no onItem, is left out of the final
            // list, and the loop goes on.
            try {
                item.toSmbFile().delete();
                deleted.add(item);
                if (callback != null) {
                    callback.onItem(item);
                }
            } catch (Exception e) {
                Log.e(TAG, "delete " + item.path + ": " + e.getMessage());
            }
        }
        // Also called after a cancel, possibly with an empty list.
        if (callback != null) {
            callback.onItems(deleted);
        }
    }
}
