/*
 * Drives the home screen: a grid of file categories above a storage panel for either the phone or
 * a connected SMB share, chosen by the page device type. Phone space is read on the calling thread
 * from initViews. Share space is read on a TaskExecutor worker by loadDevInfoAsync and posted back
 * to the main-thread handler, which switches the share panel between its connected, disconnected
 * and reconnect states. Picking a device in the scan dialog tries an SMB connection off the main
 * thread, registers the device with SmbDevManager and ConnectManager on success, and asks for
 * credentials on a logon failure. Posted callbacks check isDestroyed before they touch any view.
 */
package com.pelnemex.airmoreplus.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.data.FileScanManager;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.device.DeviceUtils;
import com.pelnemex.airmoreplus.fileutil.HandlerUtil;
import com.pelnemex.airmoreplus.helper.StorageUtil;
import com.pelnemex.airmoreplus.router.api.RouterConfig;
import com.pelnemex.airmoreplus.transfer.db.bean.DeviceInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DeviceBiz;
import com.pelnemex.airmoreplus.ui.activity.AnalyseActivity;
import com.pelnemex.airmoreplus.ui.activity.ConnSmbActivity;
import com.pelnemex.airmoreplus.ui.activity.file.ContactActivity;
import com.pelnemex.airmoreplus.ui.activity.file.FileActivity;
import com.pelnemex.airmoreplus.ui.activity.file.MusicActivity;
import com.pelnemex.airmoreplus.ui.activity.file.OtherFileActivity;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.activity.file.VideoActivity;
import com.pelnemex.airmoreplus.ui.adapter3.BaseListAdapter;
import com.pelnemex.airmoreplus.ui.adapter3.ViewHolder;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.airmoreplus.ui.filelist.DisconnectHintView;
import com.pelnemex.airmoreplus.ui.dialog.DeviceScanDialog;
import com.pelnemex.airmoreplus.ui.dialog.SmbConnDialog;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.widget.ArcProgress;
import com.pelnemex.airmoreplus.ui.widget.GifView;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.SambaHelper;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.SmbDevManager;

import jcifs.smb.SmbFile;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName HomeFragment
 * @Description 首页
 */
public class HomeFragment extends ViewDelegate {

    /**
     * One grid cell: the icon and label resource ids, and the activity class that a tap opens.
     */
    class CategoryItem {
        public int iconRes;
        public int nameRes;
        public Class activityClass;

        public CategoryItem(int iconRes, int nameRes, Class activityClass) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.activityClass = activityClass;
        }
    }

    /**
     * Grid adapter over the category list. In device mode it shows one cell fewer and remaps
     * positions, so getItem and the click handler resolve the same entry.
     */
    public class CategoryAdapter extends BaseListAdapter {
        /**
         * Set by setDeviceMode: false on phone pages, true on SMB device pages.
         */
        public boolean hideLast = false;

        @Override
        public void bindItem(ViewHolder holder, Object item) {
            bindCategoryItem(holder, (CategoryItem) item);
        }

        @Override
        public Object getItem(int position) {
            return getCategoryItem(position);
        }

        public CategoryAdapter(Context context, List<CategoryItem> items, int layoutRes) {
            super(context, items, layoutRes);
        }

        public void setHideLast(boolean isHide) {
            hideLast = isHide;
        }

        @Override
        public int getCount() {
            // Reports size minus one; with the six categories from buildCategories that gives 5
            // cells.
            if (hideLast) {
                return items.size() - 1;
            }
            return items.size();
        }

        // With the last category hidden, positions from 3 on skip one item
        public CategoryItem getCategoryItem(int position) {
            // Trace with six items and hideLast set: positions 0 to 2 map to items 0 to 2, and
            // positions 3 and 4 map to items 4 and 5. The item at index 3 (the contact entry in
            // buildCategories) is the one left out. The upper bound keeps position + 1 inside the
            // list.
            if (hideLast && position >= 3 && position < items.size() - 1) {
                return (CategoryItem) items.get(position + 1);
            }
            return (CategoryItem) items.get(position);
        }

        /**
         * Fills the ctg_item layout's icon and name views from the item's resource ids.
         */
        public void bindCategoryItem(ViewHolder holder, CategoryItem item) {
            holder.setImageResource(R.id.iv_icon, item.iconRes);
            holder.setText(R.id.tv_name, context.getString(item.nameRes));
        }
    }

    private GridView gridView;
    public LinearLayout phoneDetailLayout;
    public ArcProgress phoneProgress;
    public ImageView phoneIcon;
    public TextView phoneFreeText;
    public TextView phoneTotalText;
    public RelativeLayout devLayout;
    public LinearLayout devDetailLayout;
    public ArcProgress devProgress;
    public ImageView devIcon;
    public ImageView connectingIcon;
    public ImageView connectedIcon;
    public ImageView connectErrorIcon;
    public TextView devFreeText;
    public TextView devTotalText;
    /**
     * Page device type captured in setupListeners; it decides the grid tap check and is passed to
     * every activity the grid opens.
     */
    public DeviceType deviceType;
    public CategoryAdapter categoryAdapter;
    public GifView connectingGif;

    /**
     * Host activity, captured in initViews. It is the context for dialogs, size formatting and
     * activity launches, so nothing here may run before initViews.
     */
    Activity activity;
    private DeviceScanDialog devicePopup;
    String tag = "HomeDlg";

    /**
     * Overlay on devLayout for the not-connected states. Its hintText carries the status line and
     * its rescanText opens the scan dialog.
     */
    public DisconnectHintView progressHelper;

    /**
     * Re-entry guard for the device-panel click; every path through that handler clears it before
     * returning.
     */
    private boolean connecting = false;

    /**
     * Callback from DeviceScanDialog. The connection attempt runs on TaskExecutor and its result
     * is posted to the main handler, so the SMB handshake stays off the UI thread.
     */
    public DeviceScanDialog.OnDeviceSelectedListener deviceSelectListener = new DeviceScanDialog.OnDeviceSelectedListener() {
        // Shared by every credentials dialog this listener opens. It blocks a second OK tap while
        // a retry is running, and it is cleared on the main thread once that retry reports back.
        boolean busy = false;

        @Override
        public void onDeviceSelected(final SmbDevice smbDevice, final boolean isRemember) {

            Logger.debug(tag, "Selected device: " + smbDevice.toString());

            // Built on the calling thread from the device's current fields; the worker only
            // connects with it.
            final SmbFile smbFile = smbDevice.openSmbFile();

            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A fresh Message collects the failure details from tryConnect, so
                    // isLogonFailure can tell a rejected login from other errors.
                    Message msg = new Message();
                    final boolean connected = SambaHelper.tryConnect(smbFile, msg);
                    final boolean logonFailure = SambaHelper.isLogonFailure(msg);
                    HandlerUtil.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have closed while the worker was connecting.
                            if (isDestroyed()) {
                                return;
                            }
                            if (connected) {
                                Logger.debug(tag, "onSelected 1: " + smbFile.getPath());
                                connectDevice(smbFile, smbDevice);

                                // Refreshes the share panel from the connection just registered.
                                loadDevInfoAsync();
                            } else {
                                // Any error other than a rejected login switches the panel to the
                                // reconnect state without prompting for credentials.
                                if(!logonFailure) {
                                    showReconnect();
                                    return;
                                }

                                // Logon failure: asks for credentials, pre-ticks remember from the
                                // saved setting and shows the device name and IP.
                                final SmbConnDialog dialog = new SmbConnDialog(activity);
                                dialog.setRememberChecked(AppSettings.getInstance().isSmbRememberPwd());
                                dialog.setDeviceInfo(smbDevice.getDeviceName(), smbDevice.getDeviceIp());
                                dialog.setYesClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        if (busy) {
                                            return;
                                        }
                                        busy = true;
                                        // Surrounding whitespace is trimmed. The values are
                                        // written onto smbDevice itself, so they stay on that
                                        // object even if the retry fails.
                                        String optUsername = dialog.getUserName().trim();
                                        String optPassword = dialog.getPassword().trim();
                                        final boolean remember = dialog.isRememberChecked();

                                        smbDevice.setLoginName(optUsername);
                                        smbDevice.setLoginPassword(optPassword);
                                        final SmbFile smbFile = smbDevice.openSmbFile();
                                        // A new SmbFile is opened after the credentials are set, so
                                        // the retry uses the entered username and password and not
                                        // the earlier source. It connects off the main thread.
                                        TaskExecutor.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // No Message is passed here; on failure only a
                                                // generic toast is shown and the dialog stays open
                                                // for another try.
                                                final boolean ok = SambaHelper.tryConnect(smbFile, null);
                                                HandlerUtil.getHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The remember choice is stored or cleared before
                                                        // the result is checked, so it is applied whether or
                                                        // not the retry connected.
                                                        saveDevice(smbDevice, remember);
                                                        // Cleared before the isDestroyed return, so the flag
                                                        // cannot stay set after the view closes.
                                                        busy = false;
                                                        if (isDestroyed()) {
                                                            return;
                                                        }
                                                        if (ok) {
                                                            Logger.debug(tag, "onSelected 2: " + smbFile.getPath());

                                                            connectDevice(smbFile, smbDevice);
                                                            loadDevInfoAsync();
                                                            // Dismissed only on success; after a failed retry
                                                            // the dialog stays up with the entered values.
                                                            dialog.dismiss();
                                                        } else {
                                                            ToastUtil.showToast(activity, R.string.dialog_smb_conn_fail);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                                dialog.setNoClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (isDestroyed()) {
                                            return;
                                        }

                                        // Cancel shows the reconnect state only when no connection
                                        // exists, so an earlier working connection stays on
                                        // screen.
                                        if (!ConnectManager.getInstance().isConnected()) {
                                            HomeFragment.this.showReconnect();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Stores or forgets the device in DeviceBiz on a worker thread. When remember is true, an
     * existing entry is updated or a new one is inserted; when it is false, the entry is deleted.
     * The record comes from DeviceUtils.toDeviceInfo when the worker runs, so it carries the login
     * fields set on smbDevice.
     */
    private void saveDevice(final SmbDevice smbDevice, final boolean remember) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DeviceUtils.toDeviceInfo(smbDevice);
                if (remember) {
                    if (DeviceBiz.getInstance().containsDevice(deviceInfo)) {
                        DeviceBiz.getInstance().updateDevice(deviceInfo);
                    } else {
                        DeviceBiz.getInstance().saveDevice(deviceInfo);
                    }
                } else {
                    DeviceBiz.getInstance().deleteDevice(deviceInfo);
                }
            }
        });
    }

    /**
     * Records smbDevice as the active device in SmbDevManager and as the saved connection in
     * ConnectManager. loadDevInfoAsync reads it back through ConnectManager, so this call must
     * come before that one.
     */
    private void connectDevice(SmbFile smbFile, SmbDevice smbDevice) {
        SmbDevManager.getInstance().setDevice(smbDevice);
        ConnectManager.getInstance().saveConnection(smbDevice);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void initViews() {
        // Order matters: activity must be set before bindViews builds DisconnectHintView with it,
        // and views must be bound before setupListeners and refreshSpaceInfo use them.
        super.initViews();
        this.activity = this.getHostActivity();
        bindViews();
        setupListeners();
        refreshSpaceInfo();
    }

    private void bindViews() {
        this.gridView = (GridView) this.findView(R.id.gv_gridview);
        this.phoneDetailLayout = (LinearLayout) this.findView(R.id.ll_phone_detail);
        this.phoneProgress = (ArcProgress) this.findView(R.id.ap_phone);
        this.phoneIcon = (ImageView) this.findView(R.id.iv_phone_ic);
        this.phoneFreeText = (TextView) this.findView(R.id.tv_phone_free);
        this.phoneTotalText = (TextView) this.findView(R.id.tv_phone_total);
        this.devLayout = (RelativeLayout) this.findView(R.id.rl_dev_layout);
        this.devDetailLayout = (LinearLayout) this.findView(R.id.ll_dev_detail);
        this.devProgress = (ArcProgress) this.findView(R.id.ap_disc);
        this.devIcon = (ImageView) this.findView(R.id.iv_device_ic);
        this.connectingIcon = (ImageView) this.findView(R.id.iv_conn_ing);
        this.connectedIcon = (ImageView) this.findView(R.id.iv_conn_ed);
        this.connectErrorIcon = (ImageView) this.findView(R.id.iv_conn_error);
        this.devFreeText = (TextView) this.findView(R.id.tv_dev_free);
        this.devTotalText = (TextView) this.findView(R.id.tv_dev_total);
        this.connectingGif = (GifView) this.findView(R.id.giv_connecting);
        // The overlay is attached to devLayout. It and the detail panel both start hidden until a
        // load result picks a state.
        this.progressHelper = new DisconnectHintView(this.activity, this.devLayout);
        this.devDetailLayout.setVisibility(View.GONE);
        this.progressHelper.setVisibility(View.GONE);
    }

    private void setupListeners() {
        // Reads the page-wide device type. setDeviceMode then sets the adapter's hiding and picks
        // the visible storage panel before the adapter is attached.
        this.deviceType = DeviceTitleBar.getPageDeviceType();
        this.categoryAdapter = new CategoryAdapter(this.activity, this.buildCategories(), R.layout.ctg_item);
        this.setDeviceMode(DeviceType.PHONE.equals(this.deviceType));
        // A transparent selector removes the default highlight on grid taps.
        this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.gridView.setAdapter(this.categoryAdapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On SMB pages a tap is refused until showDevSpace has made the detail panel
                // visible; that visibility is the marker used here for a loaded share.
                if (HomeFragment.this.deviceType == DeviceType.SMB_DEV && HomeFragment.this.devDetailLayout.getVisibility() != View.VISIBLE) {
                    ToastUtil.showStringToast(HomeFragment.this.activity, R.string.loading_page_disconnect);
                    return;
                }
                // Goes through getCategoryItem rather than the raw position, so the entry skipped
                // in device mode is never opened.
                HomeFragment.CategoryItem item = HomeFragment.this.categoryAdapter.getCategoryItem(position);
                HomeFragment.this.openActivity(item.activityClass, HomeFragment.this.deviceType);
            }
        });
        // Both gauges use a 270-degree arc on a 0 to 100 scale, which matches the percentages
        // computed in refreshSpaceInfo and showDevSpace; the built-in progress text is turned off.
        this.phoneProgress.setArcAngle(270.0f);
        this.phoneProgress.setMax(100);
        this.phoneProgress.setProgress(0);
        this.phoneProgress.setShowProgressText(false);
        this.devProgress.setArcAngle(270.0f);
        this.devProgress.setMax(100);
        this.devProgress.setProgress(0);
        this.devProgress.setShowProgressText(false);
        this.phoneDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.openAnalyse(DeviceType.PHONE);
            }
        });
        this.devDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (connecting) {
                    return;
                }
                connecting = true;

                // A hidden connected icon means no share is loaded, so the tap opens
                // ConnSmbActivity. Otherwise a live connection of SmbType DEV opens the analysis
                // page, a live connection of any other type does nothing, and a lost connection
                // goes to ConnSmbActivity.
                if (HomeFragment.this.connectedIcon.getVisibility() != View.VISIBLE) {
                    ConnSmbActivity.start(HomeFragment.this.activity);
                    connecting = false;
                } else {
                    SmbDevice smbDevice = ConnectManager.getInstance().getConnectedDevice();
                    boolean isConnected = ConnectManager.getInstance().isConnected();
                    if (smbDevice != null && isConnected) {
                        if (SmbDevice.SmbType.DEV.equals(smbDevice.getSmbType())) {
                            HomeFragment.this.openAnalyse(DeviceType.SMB_DEV);
                        }
                    } else {
                        ConnSmbActivity.start(HomeFragment.this.activity);
                    }
                    connecting = false;
                }
            }
        });
        // Built once here with the shared listener, so each rescan reuses this dialog.
        this.devicePopup = new DeviceScanDialog(this.getHostActivity(), this.deviceSelectListener);
        // Rescan on the disconnected panel looks for devices; the one picked is logged in to.
        this.progressHelper.rescanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.devicePopup.show();
            }
        });
    }

    /**
     * Phone mode shows every category with the phone gauge. Device mode hides one category (see
     * getCategoryItem) and shows the share panel instead.
     */
    public void setDeviceMode(boolean isPhone) {
        if (isPhone) {
            this.categoryAdapter.setHideLast(false);
            this.phoneDetailLayout.setVisibility(View.VISIBLE);
            this.devLayout.setVisibility(View.GONE);
        } else {
            this.categoryAdapter.setHideLast(true);
            this.phoneDetailLayout.setVisibility(View.GONE);
            this.devLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the phone gauge from local storage on the caller's thread, which is the UI thread when
     * called from initViews.
     */
    private void refreshSpaceInfo() {

        StorageUtil.StorageStats primary = StorageUtil.getPrimaryStorageStats();
        StorageUtil.StorageStats usb = StorageUtil.getSdStats();

        // Totals add primary storage and the other volumes (getSdStats). For example, 64 GB
        // total with 16 GB free gives progress (64-16)*100/64 = 75.
        long total = primary.total + usb.total;
        long free = primary.available + usb.available;

        // Free space becomes the large label and the total becomes the secondary line.
        String mCache = android.text.format.Formatter.formatFileSize(activity, free);
        String title = android.text.format.Formatter.formatFileSize(activity, total);
        String fctotal = activity.getString(R.string.space_total, title);
        int mTextStart;
        // The span covers all but the last two characters. For "12.5 GB" (7 characters) it is 5,
        // so "12.5 " is drawn 1.8 times larger while the unit stays small. A string of two
        // characters or fewer is enlarged whole.
        if (mCache.length() > 2) {
            mTextStart = mCache.length() - 2;
        } else {
            mTextStart = mCache.length();
        }
        // A string found in itself starts at index 0, so the span begins at the first character.
        int start = mCache.indexOf(mCache);
        SpannableString builder = new SpannableString(mCache);
        // 设置文字大小
        builder.setSpan(new RelativeSizeSpan(1.8f), start, start
                + mTextStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The division truncates, and a zero total gives 0 instead of dividing by zero.
        int progress = total > 0 ? ((Long) ((total - free) * 100 / total)).intValue() : 0;
        // Resetting to 0 first makes the animation climb from empty on every refresh.
        this.phoneProgress.setProgress(0);
        this.phoneProgress.setProgressAnimated(progress, true);
        this.phoneFreeText.setText(builder);
        this.phoneTotalText.setText(fctotal);
    }

    /**
     * Set on the UI thread in loadDevInfoAsync and cleared on the worker, so only one load runs at
     * a time; calls made during a load are dropped, not queued.
     */
    private boolean loadingDevInfo = false;

    /**
     * Loads the connected device's disk space in the background.
     */
    public synchronized void loadDevInfoAsync() {
        // A destroyed view starts no load.
        if (isDestroyed()) {
            return;
        }

        if (loadingDevInfo) {
            return;
        }

        loadingDevInfo = true;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a DEV share with a share item is connected; null makes both
                // total and free 0.
                long space[] = null;
                boolean isDev = false;
                SmbDevice smbDevice = ConnectManager.getInstance().getConnectedDevice();
                boolean isConnected = ConnectManager.getInstance().isConnected();
                // Only a live connection of SmbType DEV counts. Any other state reports isDev
                // false, and the panel then shows as disconnected.
                if (smbDevice != null && isConnected && SmbDevice.SmbType.DEV.equals(smbDevice.getSmbType())) {
                    isDev = true;

                    SmbFileInfo shareFileItem = SmbDevManager.getInstance().getShareFileItem();
                    if (shareFileItem != null) {
                        // The result is read as [total, free] below.
                        space = SambaHelper.getDiskSpace(shareFileItem.toSmbFile());
                    }

                    // Starts a file scan only when no scan results exist yet.
                    if (FileScanManager.getInstance().getScanResults().size() <= 0) {
                        FileScanManager.getInstance().startScan(null);
                    }

                    // Points RouterConfig at the connected device's IP.
                    RouterConfig.setHost(smbDevice.getDeviceIp());
                }

                long total = (space == null ? 0 : space[0]);
                long free = (space == null ? 0 : space[1]);

                // Cleared before the result is posted, so a load requested while the UI is
                // updating is accepted.
                loadingDevInfo = false;
                Logger.debug(tag, "loadDevInfo: " + isConnected);
                Logger.debug(tag, "loadDevInfo total: " + total + ", free: " + free);
                onDevInfoLoaded(isDev, total, free);
            }
        });
    }

    /**
     * Hands the worker's result to the main handler; isDev picks between the space view and the
     * disconnected view.
     */
    public void onDevInfoLoaded(final boolean isDev, final long total, final long free) {
        HandlerUtil.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                if (isDev) {
                    showDevSpace(total, free);
                } else {
                    showDisconnected();
                }
            }
        });
    }

    /**
     * Disconnected state: hides the space details, shows the overlay with the not-connected text,
     * and hides the connecting animation and all three status icons.
     */
    public void showDisconnected() {
        this.devDetailLayout.setVisibility(View.GONE);
        this.progressHelper.setVisibility(View.VISIBLE);
        this.devProgress.setProgressAnimated(0, true);
        this.connectingGif.setVisibility(View.INVISIBLE);
        this.showStatus(this.activity.getString(R.string.conn_unconnected));
        this.connectingIcon.setVisibility(View.INVISIBLE);
        this.connectedIcon.setVisibility(View.INVISIBLE);
        this.connectErrorIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Connecting state: the animation and the connecting icon are shown, and the overlay and the
     * other icons are hidden; the detail panel is left as it is.
     */
    public void showConnecting() {
        if (isDestroyed()) {
            return;
        }

        this.devProgress.setProgressAnimated(0, true);
        this.connectingGif.setVisibility(View.VISIBLE);
        this.progressHelper.setVisibility(View.INVISIBLE);
        this.connectingIcon.setVisibility(View.VISIBLE);
        this.connectedIcon.setVisibility(View.INVISIBLE);
        this.connectErrorIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Connected state: free is the large label, total is the total line, and the gauge shows the
     * used share.
     */
    public void showDevSpace(long total, long free) {
        if (isDestroyed()) {
            return;
        }

        this.devDetailLayout.setVisibility(View.VISIBLE);
        this.progressHelper.setVisibility(View.GONE);
        String usedSize = android.text.format.Formatter.formatFileSize(this.activity, free);
        // Fallback text for an empty formatting result.
        if (TextUtils.isEmpty(usedSize)) {
            usedSize = "0.0 GB";
        }
        String title = android.text.format.Formatter.formatFileSize(this.activity, total);
        String fctotal = this.activity.getString(R.string.space_total, title);
        int mTextStart;
        if (usedSize.length() > 2) {
            mTextStart = usedSize.length() - 2;
        } else {
            mTextStart = usedSize.length();
        }
        int start = usedSize.indexOf(usedSize);
        SpannableString builder = new SpannableString(usedSize);
        // 设置文字大小
        builder.setSpan(new RelativeSizeSpan(1.8f), start, start
                + mTextStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Example: total 200 and free 50 give (200-50)*100/200 = 75. A total of 0, as when no disk
        // space was read, gives 0.
        int progress = total > 0 ? ((Long) ((total - free) * 100 / total)).intValue() : 0;
        this.devProgress.setProgress(0);
        this.devProgress.setProgressAnimated(progress, true);
        this.connectingGif.setVisibility(View.INVISIBLE);
        this.devFreeText.setText(builder);
        this.connectingIcon.setVisibility(View.INVISIBLE);
        // The device-panel click checks this icon to choose between the analysis page and
        // ConnSmbActivity.
        this.connectedIcon.setVisibility(View.VISIBLE);
        this.connectErrorIcon.setVisibility(View.INVISIBLE);
        this.devTotalText.setText(fctotal);
    }

    /**
     * Writes status into the overlay's hint at 1.25 times the normal size; an empty or null status
     * leaves the old text in place.
     */
    private void showStatus(String status) {
        if (!TextUtils.isEmpty(status)) {
            SpannableString sizeString = new SpannableString(status);
            sizeString.setSpan(new RelativeSizeSpan(1.25f), 0, sizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressHelper.hintText.setText(sizeString);
        }
    }

    /**
     * Failed-connection state: the overlay with the reconnect text and the error icon. Unlike
     * showDisconnected, it does not hide the detail panel.
     */
    public void showReconnect() {
        if (isDestroyed()) {
            return;
        }

        this.devProgress.setProgressAnimated(0, true);
        this.connectingGif.setVisibility(View.INVISIBLE);
        this.progressHelper.setVisibility(View.VISIBLE);
        this.showStatus(this.activity.getString(R.string.conn_reconnect));
        this.connectingIcon.setVisibility(View.INVISIBLE);
        this.connectedIcon.setVisibility(View.INVISIBLE);
        this.connectErrorIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Opens AnalyseActivity for the given storage, passes the type under the "DeviceType" extra
     * and slides the new screen in from the right.
     */
    public void openAnalyse(DeviceType deviceType) {
        if (!isDestroyed()) {
            Intent intent = new Intent(this.activity, AnalyseActivity.class);
            intent.putExtra("DeviceType", deviceType);
            this.activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    }

    /**
     * Same launch pattern as openAnalyse, for the tapped category's activity.
     */
    public void openActivity(Class clazz, DeviceType deviceType) {
        if (!isDestroyed()) {
            Intent intent = new Intent(this.activity, clazz);
            intent.putExtra("DeviceType", deviceType);
            this.activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    }

    /**
     * Builds the six categories from three parallel arrays that must keep the same length and
     * order. Index 3 is the entry device mode hides, so reordering changes what that mode shows.
     */
    private List<CategoryItem> buildCategories() {
        Integer[] iconResList = new Integer[]{R.mipmap.ctg_photo, R.mipmap.ctg_video, R.mipmap.ctg_music, R.mipmap.ctg_contact, R.mipmap.ctg_file, R.mipmap.ctg_more};
        Integer[] nameResList = new Integer[]{R.string.ctg_photo, R.string.ctg_video, R.string.ctg_music, R.string.ctg_contact, R.string.ctg_file, R.string.ctg_other};
        Class[] activityArray = new Class[]{PhotoActivity.class, VideoActivity.class, MusicActivity.class, ContactActivity.class, FileActivity.class, OtherFileActivity.class};
        List<CategoryItem> items = new ArrayList<>();

        for (int i = 0; i < nameResList.length; i++) {
            items.add(new CategoryItem(iconResList[i], nameResList[i], activityArray[i]));
        }

        return items;
    }
}
