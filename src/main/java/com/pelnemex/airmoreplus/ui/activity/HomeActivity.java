/*
 * Main screen: sets up a pager with a tab panel, a drawer and fragment presenters, starts
 * WebService, and routes resume events and back presses to the current presenter. onCreate starts
 * background file cleanup, a device cache refresh, an optional update check, the permission
 * request and a hint timer. onDelegateReady builds the pager and registers the dispatcher and
 * EventBus listeners that onDestroy removes. ServerConfig's port is copied from WebService.port at
 * create and again whenever a SERVER_STARTED event arrives. Back presses pass through the drawer,
 * the presenter and the LAN layout; a second press within two seconds exits the app.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.common.PermissionUtils;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.iJetty.server.WebService;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.data.UpdateChecker;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.event.SwitchState;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.transfer.db.biz.DeviceBiz;
import com.pelnemex.airmoreplus.ui.binding.HomeDelegate;
import com.pelnemex.airmoreplus.ui.filelist.TabSwitchController;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.presenter.SmbConnectPresenter;
import com.pelnemex.airmoreplus.ui.lanconn.LanConnectPresenter;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.permission.ui.PermissionsActivity;
import com.pelnemex.smb.manager.ConnectManager;
import com.app.activity.ActivityStack;
import com.app.lifecycle.helper.AppLifecycleHelper;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主页面
 *
 */
public class HomeActivity extends PresenterActivity<HomeDelegate> {
    private String logTag = "HomeActivity";
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * never exits.
     */
    private long lastBackPressTime = 0L;
    /**
     * Set to this in onDelegateReady and used as the context for the exit toast.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        prepareSystemFiles();
        if (AppSettings.getInstance().isAutoCheckVersionToggle()) {
            UpdateChecker.checkUpdate(HomeActivity.this);
        }
        // Registered with the application context here and unregistered with it in onDestroy.
        AppLifecycleHelper.register(getApplicationContext());
        if (PermissionUtils.isRuntimePermissionRequired()) {
            requestPermissions();
        }
        ServerConfig.getInstance().setPort(WebService.port);
        cleanTransferDatabase();
        scheduleCheck();
    }

    private void scheduleCheck() {
        // After 2000 ms the starting hint is hidden, unless by then the screen is finishing or its
        // delegate is gone.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || !hasDelegate()) {
                    return;
                }
                viewDelegate.hideStartingHint();
            }
        }, 2000L);
    }

    private void cleanTransferDatabase() {
        // refreshCache runs on the shared executor rather than the thread running onCreate.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DeviceBiz.getInstance().refreshCache();
            }
        });
    }

    @Override
    protected Class<HomeDelegate> getDelegateClass() {
        return HomeDelegate.class;
    }

    /**
     * Stricter than hasDelegate: the pager and its adapter must exist too before tabs can
     * switch.
     */
    private boolean isPresenterReady(){
        return viewDelegate != null && viewDelegate.viewPager != null && viewDelegate.pagerAdapter != null;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        activity = this;
        viewDelegate.initPager(getSupportFragmentManager());
        // Tab taps go through switchTab with smooth scrolling off, so the header and pager are
        // updated along with the tab.
        viewDelegate.secondaryPanel.setOnTabSelectListener(new TabSwitchController.TabSelectListener() {
            @Override
            public void onTabSelected(int position, Object customData) {
                switchTab(position, false);
            }
        });
        registerListeners();
        // The web service is started with the application context, not the activity.
        WebService.start(getApplicationContext());
    }

    public void switchTab(int position, boolean smoothScroll) {
        if (isFinishing() || !isPresenterReady()) {
            return;
        }
        // Position 0 marks the home tab and restores the default title; any other position shows
        // tab_server as the title. The tab strip and pager are then set to the same position.
        if (position == 0) {
            viewDelegate.homePanel.setHomeTab(true);
            viewDelegate.homePanel.showDefaultTitle();
        } else {
            viewDelegate.homePanel.setHomeTab(false);
            viewDelegate.homePanel.setTitle(getString(R.string.tab_server));
        }
        viewDelegate.secondaryPanel.setSelectedTab(position);
        viewDelegate.viewPager.setCurrentItem(position, smoothScroll);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The home panel is attached only when the delegate and panel exist.
        if (viewDelegate != null && viewDelegate.homePanel != null) {
            viewDelegate.homePanel.attach(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flag 1 goes to the current presenter on every resume; sendEmptyMessage drops it if there
        // is no delegate or presenter.
        sendEmptyMessage(1);
        if (!hasDelegate()) {
            return;
        }
        FragmentPresenter presenter = viewDelegate.getCurrentPresenter();
        // When an SMB or LAN connect presenter is showing, resume resets the mode by device type.
        // SMB_LAN switches to LAN mode and shows its device list. Any other type switches to main
        // mode and sends message 49 carrying that type.
        if (presenter != null &&
                (presenter instanceof SmbConnectPresenter || presenter instanceof LanConnectPresenter)) {
            DeviceType deviceType = viewDelegate.homePanel.getDeviceType();
            if (DeviceType.SMB_LAN.equals(deviceType)) {
                viewDelegate.setLanMode(false);
                viewDelegate.showLanDevices();
            } else {
                viewDelegate.setMainMode(false);
                sendMessage(49, deviceType);
            }
            viewDelegate.homePanel.showDefaultTitle();
        }
        // The panel is refreshed on every resume that has a delegate.
        viewDelegate.homePanel.refresh();
    }

    public void sendEmptyMessage(int flag) {
        if (!hasDelegate()) {
            return;
        }
        FragmentPresenter presenter = viewDelegate.getCurrentPresenter();
        // Messages go to the handler of whichever presenter is current at call time; with no
        // presenter the flag is dropped.
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(flag);
        }
    }

    public void sendMessage(int flag, DeviceType type) {
        if (!hasDelegate()) {
            return;
        }
        FragmentPresenter presenter = viewDelegate.getCurrentPresenter();
        if (presenter != null) {
            // obtainMessage takes a pooled Message bound to that handler; what carries the flag
            // and obj the device type.
            Message message = presenter.getHandler().obtainMessage();
            message.what = flag;
            message.obj = type;
            presenter.getHandler().sendMessage(message);
        }
    }

    /**
     * The device change HomeDelegate reports: the same as sendMessage.
     */
    public void handleEvent(int flag, DeviceType type) {
        sendMessage(flag, type);
    }

    private void requestPermissions() {
        // The check runs on a new thread. If PermissionUtils reports the list denied,
        // PermissionsActivity is started with the application context and all five permissions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] permissions = {
                        "android.permission.CAMERA",
                        "android.permission.READ_CONTACTS",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.SEND_SMS",
                        "android.permission.READ_EXTERNAL_STORAGE",
                };
                if (PermissionUtils.isPermissionDenied(getApplicationContext(), permissions)) {
                    PermissionsActivity.start(getApplicationContext(), true, permissions);
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before super.onDestroy, pairing with registerListeners in
        // onDelegateReady.
        unregisterListeners();
        ActivityStack.getInstance().removeActivity(this);
        AppLifecycleHelper.unregister(getApplicationContext());
        viewDelegate.homePanel.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Without a ready pager, the press goes straight to the double-press exit logic. Otherwise
        // an open drawer is closed first, then the current presenter may consume the press, then a
        // visible LAN layout returns to main mode with the saved connection type selected. Only if
        // none of these apply does the exit logic run.
        if (!hasDelegate() || viewDelegate.viewPager == null || viewDelegate.pagerAdapter == null) {
            handleBackPress();
            return;
        }
        if (viewDelegate.getDrawer().isOpen()) {
            closeDrawer();
            return;
        }
        FragmentPresenter presenter = viewDelegate.getCurrentPresenter();
        if (presenter != null){
            if (presenter.onBackPressed()){
                return;
            }
        }
        if (viewDelegate.lanLayout.getVisibility() == View.VISIBLE) {
            viewDelegate.homePanel.select(viewDelegate.connectionType);
            viewDelegate.setMainMode(true);
            return;
        }
        handleBackPress();
    }

    private void handleBackPress(){
        // Example: a press at 10000 ms stores it and shows exit_tips. A press at 11500 is 1500 ms
        // later, under 2000, so connections are cleared and the app exits. A press at 12500
        // instead shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - lastBackPressTime) < 2000L) {
            ConnectManager.getInstance().clearConnection();
            GlobalApplication.getInstance().exitApp();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtil.showToast(activity, R.string.exit_tips);
        }
    }

    public void closeDrawer() {
        // Both drawer methods skip a missing delegate; closeDrawer also skips the call when the
        // pane is already closed.
        if (viewDelegate != null && viewDelegate.getDrawer().isOpen()) {
            viewDelegate.getDrawer().closePane();
        }
    }

    public void openDrawer() {
        if (viewDelegate != null) {
            viewDelegate.getDrawer().openPane();
        }
    }

    private EventDispatcher.Listener<Object> serverStateListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(String eventType, Object data) {
            // Only SERVER_STARTED is handled; the port is re-read so ServerConfig holds
            // WebService.port as it stands after the server starts.
            if ("SERVER_STARTED".equals(eventType)) {
                ServerConfig.getInstance().setPort(WebService.port);
            }
        }
    };

    @Subscribe
    public void onEventMainThread(SwitchState switchState) {
        Log.d(logTag, "onEventMainThread MenuEvent");
        // An enabled SwitchState opens the drawer, a disabled one closes it.
        if (switchState.enabled) {
            openDrawer();
        } else {
            closeDrawer();
        }
    }

    /**
     * Registered in onDelegateReady and removed in onDestroy; EventBus throws if the same object is
     * registered twice.
     */
    private void registerListeners() {
        EventDispatcher.getInstance().addListener(serverStateListener);
        EventBus.getDefault().register(this);
    }

    private void unregisterListeners() {
        EventDispatcher.getInstance().removeListener(serverStateListener);
        EventBus.getDefault().unregister(this);
    }

    private void prepareSystemFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ages passed to deleteOlderThan are 86400000 ms (24 hours) for the cache
                // folder and 129600000 ms (36 hours) for the log folder.
                StorageUtil.deleteOlderThan(StorageUtil.cachePath, 86400000L);
                StorageUtil.deleteOlderThan(StorageUtil.logPath, 129600000L);
                // platform.xml is copied into the log folder only when no copy exists there and
                // the system file exists and is readable.
                File file = new File(StorageUtil.logPath, "platform.xml");
                if (!file.exists()) {
                    File permissionFile = new File("system/etc/permissions/platform.xml");
                    if (permissionFile.exists() && permissionFile.canRead()) {
                        StorageUtil.copyFile(permissionFile.getAbsolutePath(), StorageUtil.logPath);
                    }
                }
            }
        }).start();
    }
}
