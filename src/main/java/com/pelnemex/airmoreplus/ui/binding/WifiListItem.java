/*
 * Binds one row of a Wi-Fi list: initViews looks up the Wi-Fi icon, lock icon and network name
 * text, and bindItem then fills them from a WifiScanItem, so bindItem must run after initViews.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.router.model.WifiScanItem;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class WifiListItem extends ViewDelegate {

    public ImageView wifiIcon;

    public ImageView lockIcon;

    public TextView ssidText;

    private Activity activity;


    //#region base

    @Override
    public int getLayoutId() {
        return R.layout.list_item_wifi;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        wifiIcon = (ImageView) findView(R.id.iv_wifi);
        lockIcon = (ImageView) findView(R.id.iv_lock);
        ssidText = (TextView) findView(R.id.tv_ssid);
    }

    //#endregion

    //#region util

    public void bindItem(int pos, WifiScanItem item) {
        ssidText.setText(item.ssid);

        // The lock shows unless security is null, empty or NONE in any letter case; for example
        // none hides it and WPA2 shows it. INVISIBLE rather than GONE keeps the lock's layout
        // space.
        if (TextUtils.isEmpty(item.security) || item.security.equalsIgnoreCase("NONE")) {
            lockIcon.setVisibility(View.INVISIBLE);
        } else {
            lockIcon.setVisibility(View.VISIBLE);
        }
    }


    //#endregion


}
