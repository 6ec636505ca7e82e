/*
 * Shows the first connection-guide page from a fixed layout, with no extra wiring.
 */
package com.pelnemex.airmoreplus.ui.connguide;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class ConnGuideBasicFragment extends ViewDelegate {
    @Override
    public int getLayoutId() {
        return R.layout.layout_conn_guide_a1;
    }
    @Override
    public void initWidget() {
        super.initWidget();
    }
}
