/*
 * Presenter for the LAN connect screen: it discovers SMB devices through ScanManager, lists them
 * in a pull-to-refresh list and connects to the one that is tapped. Scan callbacks filter and
 * annotate each found device, then updateDeviceList posts a rebuild that shows the devices with
 * connected ones first, a scanning hint or a no-device hint. A tap on the device ConnectManager
 * already holds reconnects directly if a test connection passes. Otherwise a login dialog collects
 * credentials, tests them, opens LanStorageActivity on success, and saves or deletes the stored
 * device according to the remember box.
 */
package com.pelnemex.airmoreplus.ui.lanconn;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.device.CustomizeDevManager;
import com.pelnemex.airmoreplus.device.DeviceUtils;
import com.pelnemex.airmoreplus.transfer.db.bean.DeviceInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DeviceBiz;
import com.pelnemex.airmoreplus.ui.activity.file.LanStorageActivity;
import com.pelnemex.airmoreplus.ui.connguide.ConnLanFragment;
import com.pelnemex.airmoreplus.ui.dialog.SmbConnDialog;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.ScanManager;
import com.pelnemex.samba.SmbDevice;

import java.util.Arrays;
import java.util.List;

/**
 * 连接界面
 */
public class LanConnectPresenter extends FragmentPresenter<ConnLanFragment> {
    private String tag = "ConnLanFragment";

    /**
     * Captured in onInit; posted runnables and dialog listeners check it for null or finishing
     * before touching the UI.
     */
    private Activity activity;

    /**
     * 扫描到的设备监听
     */
    private ScanManager.ScanListener deviceListener = new ScanManager.ScanListener() {
        // Drops devices without a unique id and those CustomizeDevManager reports as on the same
        // subnet, tags the rest as LAN and restores saved credentials. When the device has the
        // same unique id as ConnectManager's current device and a test connection succeeds, it is
        // marked connected. The list rebuild itself is posted to the presenter handler.
        @Override
        public void onDeviceFound(final SmbDevice device) {

            if (device == null || TextUtils.isEmpty(device.getUniqueId())) {
                Logger.debug(tag, "onDeviceFound -> SmbDevInfo object is null or uniqueId is null ");
                return;
            }

            if (CustomizeDevManager.getInstance().isSameSubnet(device.getDeviceIp(), false)) {
                Logger.debug(tag, "onDeviceFound -> custom made dev : " + device.toString());
                return;
            }

            device.setSmbType(SmbDevice.SmbType.LAN);

            // Fills the device from DeviceBiz's cached records, so the later connection test and
            // the login dialog can use stored credentials.
            DeviceUtils.restoreCredentials(activity, device, DeviceBiz.getInstance().getDevicesCache());

            // 判断是否已经连接过
            SmbDevice connDev = ConnectManager.getInstance().getConnectedDevice();
            // The state is only ever raised to CONNECTED here; a failed test leaves the device's
            // existing state as it was.
            if (connDev != null && device.getUniqueId().equals(connDev.getUniqueId())) {
                SmbFile file = connDev.openSmbFile();
                boolean isConned = SambaHelper.tryConnect(file, null);
                if (isConned) {
                    device.setConnectState(SmbDevice.ConnectState.CONNECTED);
                }
            }

            updateDeviceList();
        }

        // Ends the pull animation and rebuilds from ScanManager's stored LAN devices; resultList
        // itself is not read.
        @Override
        public void onScanFinished(List<SmbDevice> resultList) {
            stopRefreshing();
            updateDeviceList();
        }
    };

    /**
     * Set while the dialog's confirm handler runs a connection test, so a second tap returns
     * early; cleared after the dialog is dismissed.
     */
    private boolean connecting = false;

    @Override
    protected Class<ConnLanFragment> getDelegateClass() {
        return ConnLanFragment.class;
    }

    /**
     * activity is captured first because startDiscovery and the list runnables read it; a
     * pull-down refresh stops its animation at once when discovery could not start.
     */
    @Override
    protected void onInit() {
        super.onInit();

        activity = getActivity();

        // 下拉刷新
        viewDelegate.pullLayout.setPullDownType(1);
        viewDelegate.pullLayout.setOnRefreshListener(new PullLayout.PullRefreshListener() {
            @Override
            public void onRefresh() {
                boolean isStarted = startDiscovery();
                if (!isStarted) {
                    stopRefreshing();
                }
            }
        });

        viewDelegate.deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its SmbDevice in the R.id.tag_data view tag; rows without one
                // are ignored on click.
                SmbDevice smbDev = (SmbDevice) view.getTag(R.id.tag_data);
                if (smbDev != null) {
                    connectDevice(smbDev);
                }
            }
        });

        updateDeviceList();

        viewDelegate.pullLayout.setScroll(true);
    }

    /**
     * 如果设备列表为空，自动发现设备
     */
    public void refreshIfEmpty() {
        // startDiscovery also returns true while a scan is already running, so the animation then
        // follows that scan; with no network it returns false and no animation starts.
        List<SmbDevice> devices = ScanManager.getInstance().getDevicesByType(SmbDevice.SmbType.LAN);

        if (devices.size() <= 0) {
            if (startDiscovery()) {
                viewDelegate.pullLayout.startRefreshing();
            }
        }
    }

    /**
     * 结束刷新动画
     */
    private void stopRefreshing() {
        if (isViewAttached()) {
            // Posted through the handler so the view change runs on the handler's thread whichever
            // thread the scan callback used.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    viewDelegate.pullLayout.finishRefresh(0);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hint visibility is refreshed on each start, only while the view is attached.
        if (isViewAttached()) {
            viewDelegate.updateHintVisibility();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // ScanManager is a shared singleton, so a running scan would otherwise go on after this
        // screen is destroyed.
        if (ScanManager.getInstance().isScanning()) {
            ScanManager.getInstance().stopScan();
        }
    }

    /**
     * Returns false when there is no network, after showing the no-device hint, or when startScan
     * reports failure; an already running scan counts as started. The connected device's IP is
     * passed as the exclude list, or null when nothing is connected.
     */
    private boolean startDiscovery() {
        boolean netAvailable = NetUtils.isNetworkAvailable(activity);

        if (!netAvailable) {
            showNoNetwork();
            return false;
        }

        if (!ScanManager.getInstance().isScanning()) {
            // The scanning hint replaces the list only when no LAN device is known yet, so known
            // devices stay visible during a rescan.
            if (ScanManager.getInstance().getDevicesByType(SmbDevice.SmbType.LAN).size() == 0) {
                showScanning();
            }

            List<String> excludes = null;
            SmbDevice connDev = ConnectManager.getInstance().getConnectedDevice();
            if (connDev != null) {
                excludes = Arrays.asList(connDev.getDeviceIp());
            }

            return ScanManager.getInstance().startScan(getContext(), excludes, deviceListener);
        }

        return true;
    }

    /**
     * 重新获取局域网设备并刷新列表
     */
    private void updateDeviceList() {
        // Runs on the presenter handler. With devices, the list returned by getDevicesByType is
        // sorted with connected ones first and shown; without any, the scanning hint shows while a
        // scan runs and the no-device hint otherwise.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                List<SmbDevice> devices = ScanManager.getInstance().getDevicesByType(SmbDevice.SmbType.LAN);

                if (devices.size() > 0) {
                    DeviceUtils.sortConnectedFirst(devices);
                    showDevices(devices);
                } else if (ScanManager.getInstance().isScanning()) {
                    showScanning();
                } else {
                    showNoNetwork();
                }
            }
        });
    }

    // 显示扫描相关视图
    private void showScanning() {
        if (isViewAttached()) {
            // The adapter is cleared so rows from an earlier scan do not stay under the hint.
            viewDelegate.deviceAdapter.getItems().clear();
            viewDelegate.deviceAdapter.notifyDataSetChanged();

            viewDelegate.centerHint.setVisibility(View.VISIBLE);
            viewDelegate.searchDeviceHint.setVisibility(View.VISIBLE);
            viewDelegate.noDeviceHint.setVisibility(View.INVISIBLE);
        }
    }

    // 显示无网络或无设备视图
    private void showNoNetwork() {
        if (isViewAttached()) {
            viewDelegate.deviceAdapter.getItems().clear();
            viewDelegate.deviceAdapter.notifyDataSetChanged();

            viewDelegate.centerHint.setVisibility(View.VISIBLE);
            viewDelegate.searchDeviceHint.setVisibility(View.INVISIBLE);
            viewDelegate.noDeviceHint.setVisibility(View.VISIBLE);
        }
    }

    // 显示设备列表
    private void showDevices(List<SmbDevice> devices) {
        // The adapter contents are replaced rather than appended, so repeated scan callbacks do
        // not duplicate rows.
        if (isViewAttached()) {
            viewDelegate.centerHint.setVisibility(View.INVISIBLE);
            viewDelegate.deviceAdapter.getItems().clear();
            viewDelegate.deviceAdapter.addItems(devices);
            viewDelegate.deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the device connecting first. For the device ConnectManager already holds, a test with
     * its stored credentials opens storage directly and skips the dialog. If that test fails, or
     * for any other device, the login dialog is shown.
     */
    private void connectDevice(final SmbDevice device) {
        Logger.info(tag, "connSmbDevice device: " + device.toString());
        markConnecting(device);

        SmbFile root = null;

        SmbDevice connDev = ConnectManager.getInstance().getConnectedDevice();

        // 如果要连接的是已连接过的设备，直接尝试连接；如果是其它设备或者没有已连接设备，则弹出登录框
        if (connDev != null && connDev.getUniqueId().equals(device.getUniqueId())) {
            root = device.openSmbFile();
            boolean isConned = SambaHelper.tryConnect(root, null);

            if (isConned) {
                Logger.info(tag, "connSmbDevice success 1: " + root.getPath());
                openStorage(root, device);
                return;
            }
        } else {
            root = device.openGuestSmbFile();
        }

        final SmbConnDialog dialog = new SmbConnDialog(activity);
        dialog.setDeviceInfo(device.getDeviceName(), device.getDeviceIp());
        dialog.setRememberChecked(AppSettings.getInstance().isSmbRememberPwd());

        // Saved name and password are prefilled only when remember-password is on; the checkbox
        // starts from that same setting.
        if (AppSettings.getInstance().isSmbRememberPwd()) {
            dialog.setUserName(device.getLoginName());
            dialog.setPassword(device.getLoginPassword());
        }

        // Trimmed credentials are written into the device before the SMB file is opened, so the
        // test uses them. The message filled by tryConnect lets isLogonFailure choose the
        // wrong-credentials text over the general failure text. After either outcome the device is
        // saved or deleted, the dialog closes and the guard clears.
        dialog.setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (connecting) {
                    return;
                }
                connecting = true;

                String uid = dialog.getUserName().trim();
                String pwd = dialog.getPassword().trim();
                boolean remember = dialog.isRememberChecked();

                device.setLoginName(uid);
                device.setLoginPassword(pwd);
                SmbFile result = device.openSmbFile();

                Message resultMsg = new Message();
                boolean isConnected = SambaHelper.tryConnect(result, resultMsg);
                boolean isAuthFail = SambaHelper.isLogonFailure(resultMsg);

                if (isConnected) {
                    Logger.info(tag, "connSmbDevice success 2: " + device.toString());
                    openStorage(result, device);
                } else {
                    Logger.info(tag, "connSmbDevice fail 3: " + device.toString());

                    int tipsRes = isAuthFail ? R.string.dialog_smb_conn_fail_1 : R.string.dialog_smb_conn_fail;
                    ToastUtil.showStringToast(activity, tipsRes, true);

                    // The FAIL state also keeps a later cancel from resetting the row, because
                    // markDisconnected leaves FAIL unchanged.
                    markFailed(device);
                }

                saveDevice(device, remember);
                dialog.dismiss();
                connecting = false;
            }
        });

        dialog.setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Cancel returns a connecting device to DISCONNECT; a device already marked FAIL
                // keeps that state.
                markDisconnected(device);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 标记连接中
    private void markConnecting(SmbDevice device) {
        device.setConnectState(SmbDevice.ConnectState.CONNECTING);
        viewDelegate.deviceAdapter.notifyDataSetChanged();
    }

    // 打开存储根目录
    private void openStorage(SmbFile root, SmbDevice device) {
        // All listed devices are disconnected first so only this one shows as connected, then the
        // list is re-sorted to put it first.
        List<SmbDevice> devices = viewDelegate.deviceAdapter.getItems();

        DeviceUtils.disconnectAll(devices);
        device.setConnectState(SmbDevice.ConnectState.CONNECTED);

        DeviceUtils.sortConnectedFirst(devices);

        viewDelegate.deviceAdapter.notifyDataSetChanged();

        // This stored device is the one onDeviceFound and connectDevice later compare against by
        // unique id.
        ConnectManager.getInstance().saveConnection(device);

        // The storage screen opens only when the activity is still alive, sliding in from the
        // right.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, LanStorageActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    }

    // 标记为没有连接状态
    private void markDisconnected(SmbDevice device) {
        if (device.getConnectState() == SmbDevice.ConnectState.FAIL) {
            return;
        }

        device.setConnectState(SmbDevice.ConnectState.DISCONNECT);
        viewDelegate.deviceAdapter.notifyDataSetChanged();
    }

    // 标记连接失败
    private void markFailed(SmbDevice device) {
        device.setConnectState(SmbDevice.ConnectState.FAIL);
        viewDelegate.deviceAdapter.notifyDataSetChanged();
    }

    // 根据是否勾选"记住密码"来保存和删除设备信息
    private void saveDevice(final SmbDevice device, final boolean remember) {
        // Runs on TaskExecutor, not the calling thread, and converts the device when the task
        // runs. With remember on, an existing record is updated or a new one inserted; with
        // remember off, the stored record is deleted.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo saveDev = DeviceUtils.toDeviceInfo(device);

                if (remember) {
                    if (DeviceBiz.getInstance().containsDevice(saveDev)) {
                        DeviceBiz.getInstance().updateDevice(saveDev);
                    } else {
                        DeviceBiz.getInstance().saveDevice(saveDev);
                    }
                } else {
                    DeviceBiz.getInstance().deleteDevice(saveDev);
                }
            }
        });
    }
}
