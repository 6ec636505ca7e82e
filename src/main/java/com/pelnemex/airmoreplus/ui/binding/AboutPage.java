/*
 * Holds the about screen's views for the view layer: getLayoutId names the activity_about layout,
 * and initViews, after the base setup and after capturing the host activity, looks up the back
 * button, version label, update row, new-version label and rate row by id into public fields that
 * other code wires up.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class AboutPage extends ViewDelegate {
    public ImageView backButton;
    public TextView versionText;
    public RelativeLayout updateLayout;
    public TextView newVersionText;
    public RelativeLayout rateLayout;

    private Activity activity;

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();

        backButton = findView(R.id.iv_back);
        versionText = findView(R.id.tv_version);
        updateLayout = findView(R.id.rl_update);
        newVersionText = findView(R.id.tv_new_version);
        rateLayout = findView(R.id.rl_rate);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }
}
