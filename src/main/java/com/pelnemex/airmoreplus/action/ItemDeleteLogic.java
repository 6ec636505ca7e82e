/*
 * Deletes a list of SMB file items through SmbDevManager's batch task, optionally after a
 * confirmation dialog, with a progress dialog shown until the manager reports back. deleteItems
 * stores the list in selectedItems, which the yes button and the result listener both read. The
 * callback hears the user's yes or no through onConfirm and, on the UI thread, the part of
 * selectedItems found in the manager's result through onDeleted.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.airmoreplus.ui.dialog.ConfirmDialog;
import com.pelnemex.airmoreplus.ui.dialog.ProgressHintDialog;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.SmbDevManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件项删除业务层：处理确认弹窗、进度与回调（不涉及UI布局）
 */
public class ItemDeleteLogic {

    private Activity activity;

    public ItemDeleteLogic(Activity activity) {
        this.activity = activity;
        initDialogs();
    }

    private ProgressHintDialog progressDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Last list given to deleteItems; onItems keeps the entries of this list that appear in the
     * reported list, so a new deleteItems call before results arrive changes what is reported.
     */
    private List<SmbFileInfo> selectedItems;

    /**
     * onConfirm runs on the dialog tap before any deletion starts; it is not called when
     * deleteItems is given confirm false.
     */
    public interface DeleteConfirmCallback {
        void onDeleted(List<SmbFileInfo> items);
        void onConfirm(boolean isConfirm);
    }

    private DeleteConfirmCallback callback;

    public void setCallback(DeleteConfirmCallback callback) {
        this.callback = callback;
    }

    /**
     * With confirm true the dialog decides; with false the batch starts at once and onConfirm is
     * skipped.
     */
    public void deleteItems(List<SmbFileInfo> items, boolean confirm) {
        this.selectedItems = items;
        if (confirm) {
            confirmDialog.show();
        } else {
            startDelete(selectedItems);
        }
    }

    private boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    private void initDialogs() {
        String dialogDeletingHint = activity.getString(R.string.dialog_deleting_hint);
        progressDialog = new ProgressHintDialog(activity, dialogDeletingHint);
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(R.string.dialog_delete_hint);
        confirmDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityGone()) {
                    return;
                }
                confirmDialog.dismiss();
                if (callback != null) {
                    callback.onConfirm(true);
                }
                // Yes with a null or empty list still reports onConfirm(true) but starts nothing,
                // so onDeleted is never called.
                if (selectedItems != null && selectedItems.size() > 0) {
                    startDelete(selectedItems);
                }
            }
        });
        confirmDialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityGone()) {
                    return;
                }
                confirmDialog.dismiss();
                if (callback != null) {
                    callback.onConfirm(false);
                }
            }
        });
    }

    /**
     * Posts the dismissal to the UI thread so it works from the manager's callback; skipped when
     * the activity is finishing.
     */
    private void dismissProgress() {
        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Skipped when the activity is gone, so deletions that completed are then not reported.
     */
    private void notifyDeleted(final List<SmbFileInfo> deleted) {
        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDeleted(deleted);
                }
            }
        });
    }

    /**
     * Matching uses List.contains, so it relies on SmbFileInfo equality, e.g. selected [x, y] with
     * reported [y] gives [y].
     */
    private SmbDevManager.FileCallback operationListener = new SmbDevManager.FileCallback() {
        @Override
        public void onItems(List<SmbFileInfo> fileInfos) {
            List<SmbFileInfo> deleted = new ArrayList<>();
            if (selectedItems != null) {
                for (SmbFileInfo item : selectedItems) {
                    if (fileInfos.contains(item)) {
                        deleted.add(item);
                    }
                }
            }
            dismissProgress();
            notifyDeleted(deleted);
        }

        // Per-item reports are ignored; only the final list in onItems drives the progress dialog
        // and the callback.
        @Override
        public void onItem(SmbFileInfo fileInfo) {
        }
    };

    /**
     * A new CancelSignal per batch; it is not stored in a field.
     */
    private void startDelete(final List<SmbFileInfo> files) {
        progressDialog.show();
        CancelSignal cancelSignal = new CancelSignal(false);
        SmbDevManager.getInstance().startBatchTask(files, cancelSignal, operationListener);
    }
}
