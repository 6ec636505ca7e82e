package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;

/**
 * About screen that binds its views once initViews runs; the fields are null before that.
 */
public class AboutPage extends BaseFragment {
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

        backButton = requireView(R.id.iv_back);
        versionText = requireView(R.id.tv_version);
        updateLayout = requireView(R.id.rl_update);
        newVersionText = requireView(R.id.tv_new_version);
        rateLayout = requireView(R.id.rl_rate);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }
}
