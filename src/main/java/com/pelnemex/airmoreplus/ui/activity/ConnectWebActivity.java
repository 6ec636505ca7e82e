/*
 * Shows whether a computer is connected to the phone's built-in web service and which Wi-Fi
 * network the phone is on. Once the view is ready it registers a Wi-Fi broadcast receiver and an
 * EventDispatcher listener, starts WebService, and schedules a first refresh after 500 ms. Every
 * trigger ends in requestRefresh, which posts refreshServerState to the handler, and a paused
 * EventDispatcher is shown as the connected state with the remote address. QR scans go to
 * CaptureActivity and come back through its static lastResult.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.iJetty.server.WebService;
import com.pelnemex.airmoreplus.action.ScanResultLogic;
import com.pelnemex.airmoreplus.ui.binding.WebConnectFragment;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;
import com.google.zxing.client.android.CaptureActivity;

public class ConnectWebActivity extends PresenterActivity<WebConnectFragment> {
    private Activity activity;
    private WifiManager wifiManager;
    /**
     * Network and Wi-Fi state changes update the shown SSID at once and queue a state refresh.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                updateSsid();
                requestRefresh();
            }
        }
    };
    /**
     * Every known event queues a refresh; SERVER_STARTED also stores WebService.port in
     * ServerConfig first, so the port is saved before the view updates.
     */
    private EventDispatcher.Listener<Object> serverListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(String eventKey, Object val) {
            if ("AUTH_ACCEPT".equals(eventKey)) {
                requestRefresh();
            } else if ("WIFI_CHANGE".equals(eventKey)) {
                requestRefresh();
            } else if ("SERVER_STARTED".equals(eventKey)) {
                ServerConfig.getInstance().setPort(WebService.port);
                requestRefresh();
            } else if ("HOTSPOT_STARTED".equals(eventKey)) {
                requestRefresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<WebConnectFragment> getDelegateClass() {
        return WebConnectFragment.class;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        activity = this;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        delegate.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CaptureActivity.class);
                // Request code 1 comes back in onActivityResult and is passed on to
                // ScanResultLogic.
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });
        delegate.disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the web services again and redraws the state at once.
                AirMoreApp.getInstance().startWebServices();
                refreshServerState();
            }
        });

        // Registering before WebService.start lets an event raised while starting reach
        // serverListener.
        registerListeners();
        // 启动http服务 start service
        WebService.start(getApplicationContext());
        // 更新界面状态 update state
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshServerState();
            }
        }, 500);
    }

    private void refreshServerState() {
        // Posted refreshes can run after the screen has started finishing, so they stop here.
        if (isFinishing() || !hasDelegate()) return;
        // A paused dispatcher shows the connected layout with the remote address and hides the
        // menu button; otherwise the disconnected layout and the menu button are shown.
        if (EventDispatcher.getInstance().isPaused()) {
            delegate.topPic.setSelected(true);
            delegate.pcIp.setText("IP:" + WebService.remoteAddress);
            delegate.disconnectLayout.setVisibility(View.GONE);
            delegate.connectedLayout.setVisibility(View.VISIBLE);
            delegate.adjustStatusBar();
            delegate.hideMenuButton();
        } else {
            delegate.topPic.setSelected(false);
            delegate.connectedLayout.setVisibility(View.GONE);
            delegate.disconnectLayout.setVisibility(View.VISIBLE);
            delegate.showMenuButton();
        }
    }

    @Override
    public void onResume() {
        updateSsid();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        unregisterListeners();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("requestCode is " + requestCode + "，resultCode is " + resultCode);
        // The scan result is read from the static CaptureActivity.lastResult and then cleared, so
        // the same result is not handled again later.
        ScanResultLogic.handleScanResult(this, requestCode,
                resultCode, CaptureActivity.lastResult);
        CaptureActivity.lastResult = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeWithAnimation();
    }

    public void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    private void updateSsid() {
        // A null connection info leaves the shown name unchanged.
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            String ssid = info.getSSID();
            if (TextUtils.isEmpty(ssid)) {
                delegate.wifiName.setVisibility(View.INVISIBLE);
                delegate.wifiName.setText("");
            } else {
                delegate.wifiName.setVisibility(View.VISIBLE);
                // Quote marks are stripped because Android returns a UTF-8 SSID wrapped in double
                // quotes.
                delegate.wifiName.setText(ssid.replace("\"", ""));
            }
        }
    }

    private void registerListeners() {
        EventDispatcher.getInstance().addListener(serverListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on this activity and undone in onDestroy through unregisterListeners, so the
        // receiver and listener live exactly as long as the screen.
        activity.registerReceiver(wifiReceiver, intentFilter);
    }

    private void unregisterListeners() {
        EventDispatcher.getInstance().removeListener(serverListener);
        activity.unregisterReceiver(wifiReceiver);
    }

    /**
     * Posting lets broadcast and dispatcher callbacks from any thread update the view on the
     * handler's thread.
     */
    public void requestRefresh() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshServerState();
            }
        });
    }
}
