/*
 * Shows the LAN device list screen: a pull-to-refresh ListView backed by a DeviceAdapter, a few
 * center hint panels, and a dismissible top hint explaining how to share folders over SMB.
 * initWidget looks up every view and installs the adapter and click listeners, so the public
 * fields can be used only after it has run. The top hint's visibility follows a stored AppSettings
 * flag: closing it clears the flag, and updateHintVisibility reads the flag back. The share link
 * opens a help page that depends on the device's locale and region.
 */
package com.pelnemex.airmoreplus.ui.connguide;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.LocaleUtil;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.fileutil.RegionUtil;
import com.pelnemex.airmoreplus.ui.adapter.DeviceAdapter;
import com.pelnemex.airmoreplus.ui.activity.LearnMoreActivity;
import com.pelnemex.airmoreplus.ui.widget.refresh.PullLayout;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class ConnLanFragment extends ViewDelegate {
    /**
     * Public fields, set in initWidget; the owner drives the list, adapter and hint panels through
     * them.
     */
    public RelativeLayout hintLayout;
    public TextView shareHintText;
    public ImageView closeButton;

    public PullLayout pullLayout;

    public ListView deviceList;

    public RelativeLayout centerHint;
    public RelativeLayout noDeviceHint;
    public RelativeLayout searchDeviceHint;
    public DeviceAdapter deviceAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_conn_lan;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        hintLayout = ButterKnife.findById(rootView, R.id.rl_top_hint);
        shareHintText = ButterKnife.findById(rootView, R.id.tv_how_to_share);
        closeButton = ButterKnife.findById(rootView, R.id.iv_top_close);
        pullLayout = ButterKnife.findById(rootView, R.id.pull_layout);
        deviceList = ButterKnife.findById(rootView, R.id.lv_list);
        centerHint = ButterKnife.findById(rootView, R.id.rl_center_hint);
        noDeviceHint = ButterKnife.findById(rootView, R.id.rl_no_dev_hint);
        searchDeviceHint = ButterKnife.findById(rootView, R.id.rl_search_dev_hint);

        deviceAdapter = new DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);

        shareHintText.setOnClickListener(shareClickListener);
        closeButton.setOnClickListener(closeClickListener);
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openShareHelp();
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the flag in settings keeps the hint hidden, not just for this screen.
            AppSettings.getInstance().setShowHowToShareSmbHint(false);
            updateHintVisibility();
        }
    };

    /**
     * Uses GONE rather than INVISIBLE, so a hidden hint takes no space above the list.
     */
    public void updateHintVisibility() {
        if (AppSettings.getInstance().isShowHowToShareSmbHint()) {
            hintLayout.setVisibility(View.VISIBLE);
        } else {
            hintLayout.setVisibility(View.GONE);
        }
    }

    private void openShareHelp() {
        // A click may arrive after the view is destroyed, when there may be no host activity to
        // start from.
        if (isDestroyed()) {
            return;
        }
        Activity activity = getHostActivity();
        String url = "https://product.example/share-folder-drive-on-pc.html";
        // Either a zh_CN locale or region "cn" selects the regional help page; otherwise the
        // default page is used.
        if (LocaleUtil.getLocale().startsWith("zh_CN") || "cn".equals(RegionUtil.region)) {
            url = "https://product-cn.example/share-folder-drive-on-pc.html";
        }
        LearnMoreActivity.start(activity, url, activity.getString(R.string.conn_how_to_share_smb_title));
    }
}
