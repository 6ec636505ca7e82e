/*
 * Binds the learn-more screen from activity_learn_more. After initViews, the back button, title,
 * web view and progress bar are public fields that the host can wire up and drive.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.widget.FixedWebView;
import com.pelnemex.mvpframe.view.ViewDelegate;

public class LearnMoreDelegate extends ViewDelegate {

    public ImageView backButton;
    public TextView titleText;
    /**
     * Filled only by initViews; null until the framework has called it.
     */
    public FixedWebView webView;
    public ProgressBar progressBar;

    private Activity activity;

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        backButton = (ImageView) findView(R.id.iv_back);
        titleText = (TextView) findView(R.id.tv_title);
        webView = (FixedWebView) findView(R.id.fwv_webView);
        progressBar = (ProgressBar) findView(R.id.pb_progressBar);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_learn_more;
    }

}
