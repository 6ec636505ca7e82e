/*
 * Starts copy or cut transfers between the phone and the connected SMB device, shows a progress
 * dialog while they run, and reports the finished task's downloaded count through
 * CopyResultCallback. The instance listens on the EventBus from construction: states 0, 3, 5, 7
 * and 11 close the progress dialog, and state 17 delivers the result. copyToDevice picks the
 * destination folder and asks the user when a LAN share has more than one zone. startCopyToDisc
 * and copyToPhone then record cut items in AllDataManager's pendingList, show the dialog and hand
 * the work to TransferTaskUtil. The constructor is the only place that registers, so after state
 * 17 a later transfer on the same instance gets no events.
 */
package com.pelnemex.airmoreplus.action;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.util.Log;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.fileutil.HandlerUtil;
import com.pelnemex.airmoreplus.transfer.task.TransferTaskUtil;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.dialog.PathDialog;
import com.pelnemex.airmoreplus.ui.dialog.ProgressHintDialog;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.SmbDevManager;
import com.media.data.model.FileEntry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Arrays;
import java.util.List;

public class CopyLogic {

    private Activity activity;

    /**
     * Optional; without it, state 17 only unregisters.
     */
    private CopyResultCallback resultCallback;

    private String TAG = "BackUpLogic";
    /**
     * Replaced on each start and closed by the bus handler when a listed state arrives.
     */
    private ProgressHintDialog progressDialog;

    public CopyLogic(Activity activity) {
        this.activity = activity;
        // Registered in the constructor and unregistered when the transfer ends: at state 17, or
        // when the checks shown by its progress dialog (states 0, 3 and 5) stop it from starting.
        registerBus();
    }

    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onTransferEvent(final TransferEvent event) {
        if (event.state == 17) {
            Log.d(TAG, "onTransferEvent event" + event.toString());
            // Unregistered at once: a task's end is posted twice (by TransferInfoManager and by
            // DownloadManager), and the result is given only once.
            unregisterBus();

            if (resultCallback != null && event.task != null) {
                // The result is posted 50 ms later on the shared handler.
                HandlerUtil.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The count is read when the runnable runs, 50 ms after the event, not
                        // when the event arrived.
                        resultCallback.onResult(event.task.getDownLoadedCount());
                    }
                },50);
            }

        } else if (event.state == 0 || event.state == 3
                || event.state == 5 || event.state == 7
                || event.state == 11) {
            // All five states close a showing dialog, but 7 and 11 keep the registration, so a
            // later state 17 still reports.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // The checks of this instance's transfer failed, so no task and no state 17
                // follow.
                if (event.state == 0 || event.state == 3 || event.state == 5) {
                    unregisterBus();
                }
            }
        }
    }

    public void setCallback(CopyResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * classify and isCut are passed unchanged to TransferTaskUtil.
     */
    public void copyToDevice(final List<? extends FileEntry> list, int classify, boolean isCut) {
        // An empty list only logs a warning: no dialog, no pendingList change.
        if (list == null || list.size() == 0) {
            Logger.warn(TAG, "copyToDevice list is null!!");
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        final SmbDevice device = ConnectManager.getInstance().getConnectedDevice();
        SmbFile[] zone = ConnectManager.getInstance().getZoneFiles();

        // For a LAN share with several zone folders the user picks one; with a single zone it is
        // used directly. Any other device, or none, uses the share SmbFile from SmbDevManager.
        if (device != null && SmbDevice.SmbType.LAN.equals(device.getSmbType())) {
            if (zone != null && zone.length > 1) {
                final PathDialog dialog = new PathDialog(activity, new PathDialog.OnPathSelectListener() {
                    @Override
                    public void onPathSelected(SmbFile dirPath) {
                        // The transfer starts only from this selection callback.
                        startCopyToDisc(device, dirPath, list, classify, isCut);
                    }
                });
                dialog.setTitle(isCut ? R.string.dialog_cut_to : R.string.dialog_copy_to);
                dialog.setPaths(Arrays.asList(zone));
                dialog.show();
            } else {
                // zone[0] when exactly one zone exists; null when zone is null or empty.
                SmbFile path = zone != null && zone.length > 0 ? zone[0] : null;
                startCopyToDisc(device, path, list, classify, isCut);
            }
        } else {
            startCopyToDisc(device, SmbDevManager.getInstance().getShareSmbFile(), list, classify, isCut);
        }


    }

    private void startCopyToDisc(SmbDevice device, SmbFile dirPath, List<? extends FileEntry> list, int classify, boolean isCut) {
        // Checked again here because the path dialog can return after the activity has finished.
        if (activity != null && !activity.isFinishing()) {
            if (isCut) {
                // A cut replaces the shared pendingList with this selection, dropping any earlier
                // pending items.
                AllDataManager.getInstance().pendingList.clear();
                AllDataManager.getInstance().pendingList.addAll(list);
            }

            String title = activity.getString(R.string.dialog_copy_title);
            if (isCut) {
                title = activity.getString(R.string.dialog_cut_title);
            }

            // A dialog still showing from an earlier start is closed before the field is
            // overwritten; otherwise it could no longer be reached and closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressHintDialog(activity, title);
            progressDialog.show();
            TransferTaskUtil.startCopyToDisc(activity, device, dirPath, list, classify, isCut);
        }
    }

    public void copyToPhone(List<SmbFileInfo> list, int classify, boolean isCut) {
        if (list == null || list.size() == 0) {
            Logger.warn(TAG, "copyToPhone list is null!!");
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // pendingList is replaced the same way as for copies to the disc.
        if (isCut) {
            AllDataManager.getInstance().pendingList.clear();
            AllDataManager.getInstance().pendingList.addAll(list);
        }
        String title = activity.getString(R.string.dialog_copy_title);
        if (isCut) {
            title = activity.getString(R.string.dialog_cut_title);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressHintDialog(activity, title);
        progressDialog.show();
        // Read without a check, so TransferTaskUtil gets whatever ConnectManager holds.
        final SmbDevice device = ConnectManager.getInstance().getConnectedDevice();
        TransferTaskUtil.startCopyToPhone(activity, device, list, classify, isCut);

    }

    /**
     * Called through HandlerUtil's handler with the finished task's downloaded count.
     */
    public interface CopyResultCallback {
        public void onResult(int result);
    }


}
