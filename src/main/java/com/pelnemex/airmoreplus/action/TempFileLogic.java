/*
 * Copies one SMB file to a local directory through SmbDevManager's file task, showing a transfer
 * progress dialog and a confirm dialog that cancels the copy. One shared TransferListener drives
 * the progress dialog: onBytes updates it, onResult false replaces it with a connection error
 * hint, and onCancel, onEnd and onProgress close it, with onProgress also passing the success
 * count to the callback. Each copyToPhone call makes its own CancelSignal, which the cancel
 * dialog's confirm button trips.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.airmoreplus.ui.dialog.HintDialog;
import com.pelnemex.airmoreplus.ui.dialog.TransferProgressDialog;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.SmbDevManager;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import java.util.Arrays;

/**
 * 文件复制暂存业务层：处理复制到手机的进度、取消与回调（不涉及UI布局）
 */
public class TempFileLogic {

    private Activity activity;
    private String logTag = "TempFileLogic";
    private TransferProgressDialog copyProgressDialog;
    private NormalDialog cancelDialog;
    /**
     * Shared by every copyToPhone call; it reads copyProgressDialog, which the constructor builds
     * before any transfer can start.
     */
    private SmbDevManager.TransferListener copyListener = new SmbDevManager.TransferListener() {
        @Override
        public void onStart() {
            Log.d(logTag, "copyToPhone onStart");
            // Resets the bar to zero bytes of zero at zero speed.
            copyProgressDialog.updateProgress(0, 0, 0);
        }

        @Override
        public void onResult(boolean result) {
            Log.d(logTag, "copyToPhone onCheck: " + result);
            // A new HintDialog is shown on the activity for each failed connection.
            if (!result) {// 连接失败
                copyProgressDialog.dismiss();
                HintDialog hintDialog = new HintDialog(activity);
                hintDialog.setTitle(R.string.dialog_conn_err_title);
                hintDialog.setMessage(R.string.dialog_conn_err_hint);
                hintDialog.show();
            }
        }

        @Override
        public void onCancel() {
            Log.d(logTag, "copyToPhone onAllFail");
            copyProgressDialog.dismiss();
        }

        @Override
        public void onEnd() {
            Log.d(logTag, "copyToPhone onStop");
            copyProgressDialog.dismiss();
        }

        @Override
        public void onBytes(long current, long speed, long total) {
            // The listener delivers current, speed, total while the dialog takes current, total,
            // speed, so the last two are swapped here.
            copyProgressDialog.updateProgress(current, total, speed);
        }

        @Override
        public void onProgress(int success) {
            // Only this event reaches the callback; a cancel or plain end closes the dialog
            // without notifying.
            Log.d(logTag, "copyToPhone onAllFinish");
            copyProgressDialog.dismiss();
            if (callback != null) {
                callback.onCopyFinished(success);
            }
        }
    };

    public TempFileLogic(Activity activity) {
        this.activity = activity;
        initDialogs();
    }

    /**
     * Both dialogs are built once per instance and reused for every copy.
     */
    private void initDialogs() {
        copyProgressDialog = new TransferProgressDialog(activity, activity.getString(R.string.dialog_cache_title));
        cancelDialog = new NormalDialog(activity);
        // The first button, cancel, only closes; the second, confirm, trips the copy's signal as
        // wired in copyToPhone.
        cancelDialog.isTitleShow(false)
                .bgColor(activity.getResources().getColor(R.color.white))
                .cornerRadius(5)
                .content(activity.getString(R.string.dialog_cancel_hint))
                .contentGravity(Gravity.CENTER)
                .btnNum(2)
                .btnText(activity.getString(R.string.cancel), activity.getString(R.string.confirm))
                .btnTextColor(activity.getResources().getColor(R.color.dominantColor), activity.getResources().getColor(R.color.dominantColor))
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f);
    }

    public interface CopyResultCallback {
        void onCopyFinished(int successCount);
    }

    private CopyResultCallback callback;

    public void setCallback(CopyResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The progress dialog is shown only when startFileTask returns true, but the cancel listener
     * is attached in both cases.
     */
    public void copyToPhone(SmbFileInfo file, String targetDir) {
        final CancelSignal cancelSignal = new CancelSignal(false);
        boolean ret = SmbDevManager.getInstance().startFileTask(Arrays.asList(file), targetDir, true, cancelSignal, copyListener);
        if (ret) {
            copyProgressDialog.show();
        }
        // Set on every call, so the cancel button targets the latest copy's signal; an earlier
        // copy still running can no longer be cancelled from the dialog.
        copyProgressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button listeners are rebound on each tap so the confirm button captures this
                // call's cancelSignal.
                cancelDialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        cancelDialog.dismiss();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        // Only marks the signal; the progress dialog stays until a listener event
                        // closes it.
                        cancelSignal.cancel();
                        cancelDialog.dismiss();
                    }
                });
                cancelDialog.show();
            }
        });
    }
}
