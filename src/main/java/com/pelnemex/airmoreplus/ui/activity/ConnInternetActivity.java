/*
 * Drives a screen that logs into a router over HTTP, lists the Wi-Fi networks the router can see,
 * and tells the router to join or leave one of them as its upstream link. Login tries credential
 * pairs from RouterConfig one at a time, and a usable login stores its session result in wanInfo
 * and then fires a network scan and a query for the currently joined network without waiting for
 * either. Both replies end in markConnectedWifi, so the joined network is pulled out of the list
 * into its own row by whichever reply comes back second. Connect and disconnect requests reuse the
 * session manager held in wanInfo and, on success, reconnect the phone to the SSID saved in
 * serverAddress after five seconds. Every network callback checks hasDelegate before touching the
 * view.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.router.api.RouterConfig;
import com.pelnemex.airmoreplus.router.api.RouterJson;
import com.pelnemex.airmoreplus.router.model.RouterIntResult;
import com.pelnemex.airmoreplus.router.model.RouterSessionResult;
import com.pelnemex.airmoreplus.router.model.WanInfo;
import com.pelnemex.airmoreplus.router.model.WifiScanItem;
import com.pelnemex.airmoreplus.ui.binding.ConnectPage;
import com.pelnemex.airmoreplus.ui.dialog.HintDialog;
import com.pelnemex.airmoreplus.ui.dialog.WifiDialog;
import com.pelnemex.airmoreplus.wifi.WifiApAdmin;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.smb.manager.ConnectManager;
import com.app.activity.ActivityStack;
import com.network.http.client.HttpClient;
import com.network.http.client.builder.RequestBuilder;
import com.network.http.client.callback.ResponseCallback;

import java.util.List;

public class ConnInternetActivity extends PresenterActivity<ConnectPage> {
    private Activity activity;
    private String logTag = "ConnInternetActivity";
    /**
     * Last parsed login reply; stays null until a login reply arrives and is overwritten with null
     * when a reply cannot be parsed, and connectWanWifi and disconnectWanWifi do nothing while it
     * is null.
     */
    private RouterSessionResult wanInfo = null;
    /**
     * Joined-network info from getConnectedWifi; disconnectWanWifi returns early while it is null,
     * and markConnectedWifi needs it to find the joined row.
     */
    private WanInfo connectedWifi = null;
    private WifiApAdmin wifiHelper;
    /**
     * SSID the phone was on when a refresh or expand started; after the router changes its
     * upstream link the phone is told to rejoin this network.
     */
    private String serverAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered with ActivityStack here and removed in onDestroy, so the stack holds this
        // screen only while it exists.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected Class<ConnectPage> getDelegateClass() {
        return ConnectPage.class;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        activity = this;
        wifiHelper = new WifiApAdmin(this);
        delegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });
        delegate.disconnectHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshConnection();
            }
        });
        delegate.howToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 切换页面
                ConnSmbActivity.start(activity);
            }
        });
        delegate.disconnectHintView.rescanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshConnection();
            }
        });
        delegate.toggleWifiList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the toggle's current selection and is saved in
                // AppSettings, so the next visit opens with the same choice.
                boolean selected = !delegate.toggleWifiList.isSelected();//true为展开
                delegate.setWifiListExpanded(selected);
                AppSettings.getInstance().setInternetToggle(selected);
                if (selected) {
                    delegate.wifiLayout.setVisibility(View.VISIBLE);
                    // Expanding records the current SSID and logs in straight from the click
                    // handler, unlike refreshConnection, which runs the login on TaskExecutor.
                    serverAddress = wifiHelper.getSsid();
                    loginDevice(RouterConfig.getLoginInfoList());
                } else {
                    // Collapsing hides both lists and asks the router to drop its upstream link;
                    // that request is skipped when there is no login or no joined network yet.
                    delegate.connectedWifiLayout.setVisibility(View.GONE);
                    delegate.wifiLayout.setVisibility(View.INVISIBLE);
                    disconnectWanWifi();
                }
            }
        });
        delegate.wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem may return null, and such a click is ignored.
                WifiScanItem item = (WifiScanItem) delegate.wifiAdapter.getItem(position);
                if (item != null) {
                    handleWifiClick(item);
                }
            }
        });
        delegate.bridgingDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(UserGuideActivity.class);
            }
        });
        delegate.bridgingClauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(SafeClauseActivity.class);
            }
        });
        // The list is restored only when the phone has a network and the device is connected;
        // otherwise the disconnected hint is shown and no login is tried.
        if (NetUtils.isNetworkAvailable(this) && ConnectManager.getInstance().isDeviceConnected()) {
            boolean isShowWifiList = AppSettings.getInstance().isInternetToggle();
            if (isShowWifiList) {
                refreshConnection();
                delegate.setWifiListExpanded(true);
            } else {
                delegate.setWifiListExpanded(false);
            }
        } else {
            delegate.showDisconnected();
        }
    }

    private void launchActivity(Class cls) {
        Intent intent = new Intent(activity, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
    }

    private void handleWifiClick(WifiScanItem item) {
        // Networks whose security is empty or "NONE" (in any case) are joined at once with an
        // empty password; all others first ask for a password in WifiDialog.
        if (TextUtils.isEmpty(item.security) || item.security.equalsIgnoreCase("NONE")) {
            connectWanWifi(item, "");
        } else {
            WifiDialog dialog = new WifiDialog(activity);
            dialog.setDefaultSsid(item.ssid);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String password = dialog.getPassword();
                    connectWanWifi(item, password);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Records the current SSID, then runs loginDevice on a TaskExecutor thread; this is why
     * loginDevice posts its disconnected update through the handler.
     */
    private void refreshConnection() {
        serverAddress = wifiHelper.getSsid();
        delegate.adjustStatusBar();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loginDevice(RouterConfig.getLoginInfoList());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeWithAnimation();
    }

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    /**
     * The list is consumed: each call removes its first pair and passes the rest on to the retry.
     * For three pairs, the first call sends pair one and leaves two; an empty session manager or
     * error "302" in the reply retries with pair two, and so on. After pair three the list is
     * empty, so that reply is used as it is.
     */
    public void loginDevice(final List<Pair<String, String>> loginInfoList) {
        // No network, no connected device, or a null or empty list all end in the disconnected
        // view without sending a request.
        if (!NetUtils.isNetworkAvailable(this) || !ConnectManager.getInstance().isDeviceConnected() || loginInfoList == null || loginInfoList.size() == 0) {
            Logger.debug(logTag, "loginDev loginInfoList is null");
            // Posted to the handler because this path can run on the TaskExecutor thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (hasDelegate())
                        delegate.showDisconnected();
                }
            });
            return;
        }

        Pair<String, String> info = loginInfoList.remove(0);
        String reqData = RouterJson.buildLoginRequest(RouterConfig.getSessionId(), info.first, info.second);
        RequestBuilder requestBuilder = HttpClient.postString().url(RouterConfig.getUrl());
        requestBuilder.content(reqData);
        requestBuilder.build().execute(new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call request, Exception e, int id) {
                Log.d(logTag, "loginDisc onError = " + (e == null ? "" : e.getMessage()));
                if (!hasDelegate()) return;
                delegate.showDisconnected();
            }

            @Override
            public void onResponse(final String response, int id) {
                Log.d(logTag, "loginDisc onResponse = " + response);
                if (!hasDelegate()) return;
                RouterSessionResult sResult = RouterJson.parseSessionResult(response);
                // Stored before the null check, so a failed parse also clears any earlier session.
                wanInfo = sResult;
                if (sResult == null) {
                    delegate.showDisconnected();
                    return;
                }
                // A retry is made only while pairs remain; the reply to the last pair goes on to
                // the scan even when its session manager is empty.
                if (loginInfoList.size() > 0 && (TextUtils.isEmpty(sResult.sessionMgr) || "302".equals(sResult.error))) {
                    loginDevice(loginInfoList);
                    return;
                }
                delegate.setWifiListExpanded(AppSettings.getInstance().isInternetToggle());
                delegate.showWifiFrame();
                //开始扫描
                delegate.wifiLoading.setVisibility(View.VISIBLE);
                // Scan and joined-network query go out together with the same session id and fresh
                // session manager; their order of arrival is not fixed.
                scanWifiList(RouterConfig.getSessionId(), sResult.sessionMgr);
                getConnectedWifi(RouterConfig.getSessionId(), sResult.sessionMgr);
            }
        });
    }

    /**
     * On a request error or an unparsable reply the spinner stops and the list is emptied; a
     * parsed reply replaces the whole list and then marks the joined network.
     */
    public void scanWifiList(String sessionId, String sessionMgr) {
        String reqData = RouterJson.buildScanRequest(sessionId, sessionMgr);
        RequestBuilder requestBuilder = HttpClient.postString().url(RouterConfig.getUrl());
        requestBuilder.content(reqData);
        requestBuilder.build().execute(new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call request, Exception e, int id) {
                Log.d(logTag, "scanWifiList onError = " + (e == null ? "" : e.getMessage()));
                if (!hasDelegate()) return;
                //结束扫描
                delegate.wifiLoading.setVisibility(View.INVISIBLE);
                // Clearing the old items keeps a failed scan from leaving a stale list on screen.
                delegate.wifiAdapter.getItems().clear();
                delegate.wifiAdapter.notifyDataSetChanged();
            }

            @Override
            public void onResponse(final String response, int id) {
                Log.d(logTag, "scanWifiList onResponse = " + response);
                if (!hasDelegate()) return;
                final List<WifiScanItem> result = RouterJson.parseWifiList(response);
                if (result == null) {
                    //结束扫描
                    delegate.wifiLoading.setVisibility(View.INVISIBLE);
                    delegate.wifiAdapter.getItems().clear();
                    delegate.wifiAdapter.notifyDataSetChanged();
                    return;
                }
                Log.d(logTag, "scanWifiList result：\n" + result.size());
                //结束扫描
                delegate.wifiLoading.setVisibility(View.INVISIBLE);
                delegate.wifiAdapter.getItems().clear();
                delegate.wifiAdapter.addItems(result);

                delegate.wifiAdapter.notifyDataSetChanged();
                // Needed here as well as in getConnectedWifi, because the joined-network reply may
                // have arrived before this list existed.
                markConnectedWifi();
            }
        });
    }

    /**
     * The toggle is disabled while the request is in flight and enabled again in both callbacks,
     * so the list cannot be collapsed into a disconnect during a connect.
     */
    private void connectWanWifi(WifiScanItem item, String password) {
        if (wanInfo == null) return;
        delegate.toggleWifiList.setEnabled(false);
        String sessMgr = wanInfo.sessionMgr;
        String reqData = RouterJson.buildConnectRequest(RouterConfig.getSessionId(),
                sessMgr, item, password);
        // the request carries the Wi-Fi password, so its content is not logged
        Log.d(logTag, "reqData length: " + (reqData == null ? 0 : reqData.length()));

        RequestBuilder builder = HttpClient.postString().url(RouterConfig.getUrl());
        builder.content(reqData);
        builder.build().execute(new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call request, Exception e, int id) {
                Log.d(logTag, "connWanWifi onError = " + (e == null ? "" : e.getMessage()));
                if (!hasDelegate()) return;
                delegate.toggleWifiList.setEnabled(true);
                // A failed request starts a full refresh, which logs in again and rescans.
                refreshConnection();
            }

            @Override
            public void onResponse(final String response, int id) {
                Log.d(logTag, "connWanWifi onResponse = " + response);
                if (!hasDelegate()) return;
                delegate.toggleWifiList.setEnabled(true);
                final RouterIntResult rResult = RouterJson.parseIntResult(response);
                // An unparsable reply shows no dialog.
                if (rResult != null) {
                    final HintDialog dialog = new HintDialog(activity);
                    // A result of 101 shows the success dialog and schedules the rejoin, and any
                    // other value shows only the failure title.
                    if (rResult.result == 101) {
                        dialog.setTitle(R.string.set_success);
                        dialog.setMessage(R.string.set_success_hint);
                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!hasDelegate()) return;
                                delegate.showWifiFrame();
                            }
                        });
                        // Five seconds after success the phone rejoins serverAddress; hasDelegate
                        // is checked again because the screen may have closed in the meantime.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!hasDelegate()) return;
                                wifiHelper.connectToSsid(serverAddress);
                            }
                        }, 5000L);
                    } else {
                        dialog.setTitle(R.string.set_failed);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Sends the same connect request with no network and no password, which the router is asked to
     * apply as leaving its upstream link; it needs both a login and a known joined network.
     */
    private void disconnectWanWifi() {
        if (wanInfo == null) return;
        if (connectedWifi == null) return;
        delegate.toggleWifiList.setEnabled(false);
        String sessMgr = wanInfo.sessionMgr;
        String reqData = RouterJson.buildConnectRequest(RouterConfig.getSessionId(),
                sessMgr, null, null);
        Log.d(logTag, "reqData: " + reqData);

        RequestBuilder builder = HttpClient.postString().url(RouterConfig.getUrl());
        builder.content(reqData);
        builder.build().execute(new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call request, Exception e, int id) {
                Log.d(logTag, "disConnWanWifi onError = " + (e == null ? "" : e.getMessage()));
                if (!hasDelegate()) return;
                delegate.toggleWifiList.setEnabled(true);
                refreshConnection();
            }

            @Override
            public void onResponse(final String response, int id) {
                Log.d(logTag, "disConnWanWifi onResponse = " + response);
                if (!hasDelegate()) return;
                delegate.toggleWifiList.setEnabled(true);
                RouterJson.parseIntResult(response);
                // Every reply, whatever it contains, schedules the phone's rejoin to serverAddress
                // five seconds later.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasDelegate()) return;
                        wifiHelper.connectToSsid(serverAddress);
                    }
                }, 5000L);
            }
        });
    }

    /**
     * Errors are only logged and leave connectedWifi as it was; a reply replaces it, even with
     * null if parsing fails.
     */
    public void getConnectedWifi(String sessionId, String sessionMgr) {
        String reqData = RouterJson.buildConnectedWifiRequest(sessionId, sessionMgr);

        RequestBuilder builder = HttpClient.postString().url(RouterConfig.getUrl());
        builder.content(reqData);
        builder.build().execute(new ResponseCallback() {
            @Override
            public void onError(okhttp3.Call request, Exception e, int id) {
                Log.d(logTag, "getConnedWifi onError = " + (e == null ? "" : e.getMessage()));
            }

            @Override
            public void onResponse(final String response, int id) {
                Log.d(logTag, "getConnedWifi onResponse = " + response);
                if (!hasDelegate()) return;
                connectedWifi = RouterJson.parseWanInfo(response);
                markConnectedWifi();
            }
        });
    }

    /**
     * Finds the first list item whose SSID equals the joined network's apcliSsid, removes it from
     * the adapter and shows it in the separate connected row. Nothing happens when either reply is
     * still missing, the list is empty, or no SSID matches.
     */
    private void markConnectedWifi() {
        if (connectedWifi != null) {
            List<WifiScanItem> list = delegate.wifiAdapter.getItems();
            if (list != null && list.size() > 0) {
                WifiScanItem item = null;
                for (WifiScanItem i : list) {
                    if (i.ssid.equals(connectedWifi.apcliSsid)) {
                        item = i;
                        break;
                    }
                }
                if (item != null) {
                    delegate.wifiAdapter.getItems().remove(item);
                    delegate.wifiAdapter.notifyDataSetChanged();
                    delegate.showConnectedWifi(connectedWifi);
                }
            }
        }
    }
}
