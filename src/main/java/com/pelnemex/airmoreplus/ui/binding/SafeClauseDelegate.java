/*
 * Binds the safe-clause screen: it inflates activity_safe_clause and, once initViews has run,
 * exposes its back button for the host to handle.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.widget.ImageView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class SafeClauseDelegate extends ViewDelegate {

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
        return R.layout.activity_safe_clause;
    }

}
