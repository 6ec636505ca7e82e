/*
 * Deletes a list of local file entries for an activity, optionally after a confirmation dialog,
 * showing a progress dialog while the work runs on TaskExecutor. deleteFiles stores the list in
 * pendingFiles, which the confirm button, the background task and the FileDeleter callback all
 * read, so a later call replaces the list an open dialog will act on. FileDeleter reports the
 * deleted paths, which are matched against pendingFiles to build the entries handed to the result
 * callback on the UI thread. From KitKat on, a batch touching the first secondary storage path can
 * be refused with a toast instead of deleted.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.airmoreplus.helper.FileDeleter;
import com.pelnemex.airmoreplus.ui.dialog.ConfirmDialog;
import com.pelnemex.airmoreplus.ui.dialog.ProgressHintDialog;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.media.data.model.FileEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件删除业务层：处理文件删除的确认弹窗、进度与回调（不涉及UI布局）
 */
public class FileDeleteLogic {

    /**
     * Host activity used for strings, dialogs, toasts and runOnUiThread; initDialogs calls
     * activity.getString, so it must be non-null at construction, and isActivityGone's null check
     * only matters afterwards.
     */
    private Activity activity;

    public FileDeleteLogic(Activity activity) {
        this.activity = activity;
        initDialogs();
    }

    private ProgressHintDialog progressDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Replaced by a fresh signal at each startDelete; in this class it is cancelled only when the
     * storage checks refuse a batch.
     */
    private CancelSignal cancelSignal = new CancelSignal(false);
    private FileDeleter fileOperator;

    /**
     * Last list passed to deleteFiles; onFinished maps reported paths back to entries of this
     * list, so a new deleteFiles call before results arrive changes what is reported.
     */
    private List<? extends FileEntry> pendingFiles;

    private DeleteResultCallback resultCallback;

    /**
     * Receives the entries whose paths FileDeleter reported, on the UI thread; the list may be
     * empty when no path matched.
     */
    public interface DeleteResultCallback {
        void onDeleted(List<FileEntry> items);
    }

    public void setResultCallback(DeleteResultCallback cb) {
        this.resultCallback = cb;
    }

    /**
     * With confirm true only the dialog is shown and deletion starts from its yes button; with
     * false it starts at once.
     */
    public void deleteFiles(List<? extends FileEntry> files, boolean confirm) {
        pendingFiles = files;
        if (confirm) {
            confirmDialog.show();
        } else {
            startDelete((List<FileEntry>) pendingFiles);
        }
    }

    /**
     * True when there is no activity or it is finishing; every dialog, toast and UI-thread post
     * made from the callbacks checks it first.
     */
    private boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    private void initDialogs() {
        String dialogDeletingHint = activity.getString(R.string.dialog_deleting_hint);
        progressDialog = new ProgressHintDialog(activity, dialogDeletingHint);
        fileOperator = FileDeleter.getInstance();
        fileOperator.setContext(activity);
        // An entry counts as deleted only when its path is in names, e.g. pendingFiles with paths
        // /a and /b and names [/b] gives just the /b entry.
        fileOperator.setCallback(new FileDeleter.FileOperatorCallback() {
            @Override
            public void onFinished(List<String> names) {
                List<FileEntry> deletedItems = new ArrayList<>();
                if (pendingFiles != null) {
                    for (FileEntry item : pendingFiles) {
                        if (names.contains(item.path)) {
                            deletedItems.add(item);
                        }
                    }
                }
                // Progress is dismissed before the result is delivered; both go through
                // runOnUiThread in that order.
                dismissProgress();
                notifyDeleted(deletedItems);
            }
        });
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(R.string.dialog_delete_hint);
        confirmDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored once the activity is finishing.
                if (isActivityGone()) {
                    return;
                }
                confirmDialog.dismiss();
                // A null or empty pending list just closes the dialog without starting a delete.
                if (pendingFiles != null && pendingFiles.size() > 0) {
                    final List<FileEntry> finalFiles = (List<FileEntry>) pendingFiles;
                    startDelete(finalFiles);
                }
            }
        });

    }

    /**
     * Posts the dismissal to the UI thread so it can be called from the executor thread; skipped
     * when the activity is gone.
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
     * Skipped when the activity is gone, so the callback then never hears about deletions that did
     * complete.
     */
    private void notifyDeleted(final List<FileEntry> deleted) {
        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    resultCallback.onDeleted(deleted);
                }
            }
        });
    }

    /**
     * Shows progress on the calling thread, then runs the storage checks and the deletion on
     * TaskExecutor.
     */
    private void startDelete(final List<FileEntry> files) {
        // A new signal per run, so a cancel left from an earlier refused run does not stop this
        // one.
        cancelSignal = new CancelSignal(false);
        progressDialog.show();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The background task returns without deleting when pendingFiles is null or empty.
                if (pendingFiles == null || pendingFiles.size() == 0) {
                    return;
                }
                // Secondary storage checks apply only from KitKat on; earlier versions go straight
                // to deletion.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    List<String> extraDirs = PathPermissions.getSecondaryStoragePaths();
                    boolean hasAppDir = false;
                    String fileName = null;
                    // Only the first secondary storage path is compared, by string prefix;
                    // fileName ends as the first matching path, or as the last file's path when
                    // none match.
                    if (extraDirs.size() > 0) {
                        String oneDir = extraDirs.get(0);
                        for (FileEntry entry : files) {
                            fileName = entry.path;
                            if (fileName.startsWith(oneDir)) {
                                hasAppDir = true;
                                break;
                            }
                        }
                        if (!isActivityGone() && hasAppDir) {
                            // On exactly API level 19 any file on that storage stops the whole
                            // batch with a toast.
                            if (Build.VERSION.SDK_INT == 19) {
                                ToastUtil.showToast(activity, R.string.delete_limited);
                                // The cancelSignal is cancelled here; each new deletion starts
                                // with a fresh one.
                                cancelSignal.cancel();
                                dismissProgress();
                                return;
                            } else if (PermissionHelper.isDocumentApiAvailable() && !PermissionHelper.hasSdCardAccess(fileName)) {
                                // Refuses the batch when the document API is available but access
                                // to the SD card holding fileName has not been granted.
                                if (!isActivityGone()) {
                                    ToastUtil.showToast(activity, R.string.delete_no_permission);
                                    cancelSignal.cancel();
                                    dismissProgress();
                                    return;
                                }
                            }
                        }
                    }
                }
                // Runs on the executor thread; results come back through the onFinished callback
                // set in initDialogs.
                fileOperator.deleteFiles(files, cancelSignal);
            }
        });

    }
}
