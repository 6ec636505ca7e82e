package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

/**
 * Connect-to-PC screen (ConnectWebActivity): the phone's Wi-Fi name, and either the scan panel
 * or, while a PC is connected, the connected panel with the PC's address and Disconnect.
 */
public class WebConnectFragment extends ViewDelegate {
    public ImageView backButton;
    /** The title's scan icon: a second way to open the scanner, hidden while a PC is connected. */
    public ImageView menuButton;
    public ImageView topPic;
    public TextView wifiName;
    public View disconnectLayout;
    public View scanButton;
    public View connectedLayout;
    public TextView pcIp;
    public View disconnectButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_connect;
    }

    @Override
    public void initViews() {
        super.initViews();
        backButton = findView(R.id.iv_back);
        menuButton = findView(R.id.iv_menu);
        topPic = findView(R.id.iv_top_pic);
        wifiName = findView(R.id.tv_wifi_name);
        disconnectLayout = findView(R.id.ll_disconnect_layout);
        scanButton = findView(R.id.btn_scan);
        connectedLayout = findView(R.id.ll_connected_layout);
        pcIp = findView(R.id.tv_pc_ip);
        disconnectButton = findView(R.id.btn_disconnect);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the title acts like the system back key, so the host activity's own back
                // handling applies.
                getHostActivity().onBackPressed();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title icon hands the tap to the scan button, so both entry points run the
                // same listener. With no listener set on the scan button, the tap does nothing.
                scanButton.performClick();
            }
        });
    }

    /**
     * Tints the status bar with the title colour of the connected panel (Android 5 and later).
     */
    public void adjustStatusBar() {
        Activity activity = getHostActivity();
        // setStatusBarColor exists only from API 21. On older versions the status bar keeps its
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.dominantColor));
        }
    }

    public void hideMenuButton() {
        // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift while a
        // PC is connected.
        menuButton.setVisibility(View.INVISIBLE);
    }

    public void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
    }
}
