/*
 * Binds the internet-connection screen and switches it between four states: loading, disconnected,
 * bridging and the Wi-Fi frame. initViews looks up each view, wraps the second disconnect area in
 * a DisconnectHintView and attaches an empty ItemListAdapter to the Wi-Fi list. The selected state
 * of the toggle view doubles as the list's expanded flag: setWifiListExpanded writes it and
 * showConnectedWifi reads it.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.router.model.WanInfo;
import com.pelnemex.airmoreplus.ui.adapter.ItemListAdapter;
import com.pelnemex.airmoreplus.ui.filelist.DisconnectHintView;
import com.pelnemex.airmoreplus.ui.widget.GifView;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class ConnectPage extends ViewDelegate {
    public ImageView backButton;
    public GifView loadingView;
    public RelativeLayout disconnectLayout;
    public LinearLayout disconnectHintLayout;
    public TextView disconnectHintText;
    public TextView howToButton;
    public RelativeLayout disconnectLayout2;
    public DisconnectHintView disconnectHintView;
    public LinearLayout wifiFrame;
    public View toggleWifiList;
    public LinearLayout bridgingList;
    public RelativeLayout connectedWifiLayout;
    public ImageView connectedIcon;
    public TextView ssidText;
    public LinearLayout wifiLayout;
    public ProgressBar wifiLoading;
    public ListView wifiListView;
    public RelativeLayout bridgingHintLayout;
    public TextView bridgingDetailText;
    public TextView bridgingClauseText;

    /**
     * Created and attached to wifiListView in initViews; callers fill it with the Wi-Fi entries.
     */
    public ItemListAdapter wifiAdapter;

    private Activity activity;

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        backButton = findView(R.id.iv_back);
        loadingView = findView(R.id.giv_loading);
        disconnectLayout = findView(R.id.rl_disconnect_layout);
        disconnectHintLayout = findView(R.id.ll_disconnect_hint);
        disconnectHintText = findView(R.id.tv_disconnect_hint);
        howToButton = findView(R.id.btn_how_to);
        disconnectLayout2 = findView(R.id.rl_disconnect_layout2);
        // Needs disconnectLayout2 already found, since the hint view is built over that layout.
        disconnectHintView = new DisconnectHintView(activity, disconnectLayout2);
        wifiFrame = findView(R.id.ll_wifi_frame);
        toggleWifiList = findView(R.id.toggle_wifi_list);
        bridgingList = findView(R.id.ll_bridging_list);
        connectedWifiLayout = findView(R.id.rl_connected_wifi);
        connectedIcon = findView(R.id.iv_connected);
        ssidText = findView(R.id.tv_ssid);
        wifiLayout = findView(R.id.ll_wifi_layout);
        wifiLoading = findView(R.id.pb_wifi_loading);
        wifiListView = findView(R.id.lv_wifi_list);
        bridgingHintLayout = findView(R.id.rl_bridging_hint);
        bridgingDetailText = findView(R.id.tv_bridging_detail);
        bridgingClauseText = findView(R.id.tv_bridging_clause);

        wifiAdapter = new ItemListAdapter();
        wifiListView.setAdapter(wifiAdapter);

        disconnectHintText.setText(R.string.conn_dis_hint);
    }

    /**
     * Expanded shows the bridging list and hides the hint layout; collapsed does the reverse.
     */
    public void setWifiListExpanded(boolean expanded) {
        if (expanded) {
            toggleWifiList.setSelected(true);
            bridgingList.setVisibility(View.VISIBLE);
            bridgingHintLayout.setVisibility(View.GONE);
        } else {
            toggleWifiList.setSelected(false);
            bridgingList.setVisibility(View.GONE);
            bridgingHintLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showConnectedWifi(WanInfo wanInfo) {
        // No info or an empty SSID returns without touching the views, so whatever was shown
        // before stays.
        if (wanInfo == null || TextUtils.isEmpty(wanInfo.apcliSsid)) {
            return;
        }
        connectedIcon.setVisibility(View.VISIBLE);
        ssidText.setText(wanInfo.apcliSsid);
        // The connected row is shown only while the list is expanded; when collapsed it is removed
        // from layout.
        connectedWifiLayout.setVisibility(toggleWifiList.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * This and the three show methods below set the same four views so that exactly one of the
     * loading view, first disconnect layout, second disconnect layout and Wi-Fi frame is visible;
     * here it is the loading view.
     */
    public void adjustStatusBar() {
        // Returns when the delegate is already destroyed, so late callbacks don't touch its views.
        if (isDestroyed()) return;
        loadingView.setVisibility(View.VISIBLE);
        disconnectLayout.setVisibility(View.INVISIBLE);
        // The second disconnect layout is set to GONE rather than INVISIBLE, so it gives up its
        // space whenever hidden.
        disconnectLayout2.setVisibility(View.GONE);
        wifiFrame.setVisibility(View.INVISIBLE);
    }

    public void showWifiFrame() {
        if (isDestroyed()) return;
        loadingView.setVisibility(View.INVISIBLE);
        disconnectLayout.setVisibility(View.INVISIBLE);
        disconnectLayout2.setVisibility(View.GONE);
        wifiFrame.setVisibility(View.VISIBLE);
    }

    public void showDisconnected() {
        if (isDestroyed()) return;
        loadingView.setVisibility(View.INVISIBLE);
        disconnectLayout.setVisibility(View.VISIBLE);
        disconnectLayout2.setVisibility(View.GONE);
        wifiFrame.setVisibility(View.INVISIBLE);
    }

    public void showBridging() {
        if (isDestroyed()) return;
        loadingView.setVisibility(View.INVISIBLE);
        disconnectLayout.setVisibility(View.INVISIBLE);
        disconnectLayout2.setVisibility(View.VISIBLE);
        wifiFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_conn_internet;
    }
}
