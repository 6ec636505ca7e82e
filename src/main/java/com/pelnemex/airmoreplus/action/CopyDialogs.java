/*
 * Shows a bottom action sheet that offers a copy or a cut toward the other side of the current
 * connection, and reports the choice as an integer code through ActionCallback. show checks the
 * activity and the live connection, then picks the destination. Files on an SMB device or LAN
 * share go to the phone; otherwise the destination follows the connected device's SMB type.
 * showOptions builds the two labels for that destination, and showActionSheet displays them and
 * turns the tapped row and the destination into a code.
 */
package com.pelnemex.airmoreplus.action;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.fileutil.ScreenUtils;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.manager.ConnectManager;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;

public class CopyDialogs {

    public static void show(Activity activity, DeviceType deviceType, ActionCallback callback) {
        // Nothing is shown for a finishing activity or a null source type.
        if (activity == null || activity.isFinishing() || deviceType == null) {
            return;
        }

        SmbDevice connectedDevice = ConnectManager.getInstance().getConnectedDevice();
        // Both a device object and a live connection are needed; without either, only the
        // no-device toast appears.
        if (connectedDevice == null || !ConnectManager.getInstance().isConnected()) {
            ToastUtil.showNoDeviceToast(activity);
            return;
        }

        // The source is the disc or the LAN share, so the destination is the phone.
        if (DeviceType.SMB_DEV.equals(deviceType) || DeviceType.SMB_LAN.equals(deviceType)) {
            showOptions(activity, DeviceType.PHONE, callback);
        } else {
            // The source is the phone, so the destination is the connected device's kind; an SMB
            // type that is neither DEV nor LAN shows no sheet.
            if (SmbDevice.SmbType.DEV.equals(connectedDevice.getSmbType())) {
                showOptions(activity, DeviceType.SMB_DEV, callback);
            } else if (SmbDevice.SmbType.LAN.equals(connectedDevice.getSmbType())) {
                showOptions(activity, DeviceType.SMB_LAN, callback);
            }
        }
    }

    private static void showOptions(final Activity activity, final DeviceType deviceType, final ActionCallback callback) {

        // Row 0 is always the copy label and row 1 the cut label, and the click handler in
        // showActionSheet depends on that order. Any other DeviceType value shows nothing.
        switch (deviceType) {
            case PHONE: {
                String[] items = new String[]{activity.getString(R.string.home_copy_to_phone),
                        activity.getString(R.string.home_cut_to_phone)};
                showActionSheet(activity, deviceType, items, callback);
            }
            break;
            case SMB_DEV: {
                String[] items = new String[]{activity.getString(R.string.home_copy_to_disc),
                        activity.getString(R.string.home_cut_to_disc)};
                showActionSheet(activity, deviceType, items, callback);
            }
            break;
            case SMB_LAN: {
                String[] items = new String[]{activity.getString(R.string.home_copy_to_lan),
                        activity.getString(R.string.home_cut_to_lan)};
                showActionSheet(activity, deviceType, items, callback);
            }
            break;
        }
    }

    public static void showActionSheet(final Activity activity, final DeviceType deviceType, String[] items, final ActionCallback callback) {
        final ActionSheetDialog dialog = new ActionSheetDialog(activity, items, null);
        // Square corners (0 dp), full screen width, and a negative 7 dp bottom padding that pulls
        // the sheet's content down.
        dialog.cornerRadius(ScreenUtils.dpToPx(activity, 0))
                .padding(0, 0, 0, -ScreenUtils.dpToPx(activity, 7))
                .widthScale(1.0f)
                .dimEnabled(true)
                .layoutAnimation(null)
                .lvBgColor(activity.getResources().getColor(R.color.white_transparent_90))
                .itemTextColor(activity.getResources().getColor(R.color.text_dominantColor))
                .cancelTextColor(activity.getResources().getColor(R.color.text_dominantColor))
                .cancelText(activity.getString(R.string.cancel));
        dialog.isTitleShow(false).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copy codes are 35 to the phone, 33 to the disc and 36 to the LAN share; cut
                // codes are 39, 37 and 40. For example, tapping row 1 with destination SMB_DEV
                // sends 37.
                switch (position) {
                    case 0:
                        if (callback != null) {
                            switch (deviceType) {
                                case SMB_DEV:
                                    callback.onAction(33);
                                    break;
                                case PHONE:
                                    callback.onAction(35);
                                    break;
                                case SMB_LAN:
                                    callback.onAction(36);
                                    break;
                            }
                        }

                        break;
                    case 1:
                        if (callback != null) {
                            switch (deviceType) {
                                case PHONE:
                                    callback.onAction(39);
                                    break;
                                case SMB_DEV:
                                    callback.onAction(37);
                                    break;
                                case SMB_LAN:
                                    callback.onAction(40);
                                    break;
                            }
                        }

                        break;
                }
                // The sheet closes after any row tap, even when there is no callback.
                dialog.dismiss();
            }

        });
    }

    /**
     * Receives the operation code chosen in the sheet, on the click listener's thread.
     */
    public interface ActionCallback {
        void onAction(int action);
    }

}
