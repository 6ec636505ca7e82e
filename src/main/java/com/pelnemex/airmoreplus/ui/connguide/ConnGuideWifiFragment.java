/*
 * Shows the connection-guide page that asks the user to turn on Wi-Fi, and exposes its button for
 * the owner to handle.
 */
package com.pelnemex.airmoreplus.ui.connguide;

import android.widget.Button;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class ConnGuideWifiFragment extends ViewDelegate {
    public Button openWifiButton;

    @Override
    public int getLayoutId() {
        return R.layout.layout_conn_guide_fd;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        openWifiButton = (Button) findView(R.id.btn_open_wifi);
    }
}
