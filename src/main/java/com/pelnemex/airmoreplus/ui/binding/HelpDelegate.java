/*
 * Binds the help screen: it inflates the activity_help layout and, once the framework calls
 * initViews, exposes its back button for the host to wire up.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.widget.ImageView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class HelpDelegate extends ViewDelegate {

    public ImageView backButton;

    private Activity activity;

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        backButton = (ImageView) findView(R.id.iv_back);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }

}
