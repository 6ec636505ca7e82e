/*
 * Shows a web page in the delegate's WebView, using an optional URL and title from the launching
 * intent and a built-in default URL otherwise. onCreate reads the extras, onDelegateReady wires
 * the back button and initial title, and the first onResume loads the page. That load also
 * attaches clients that toggle a progress bar and copy the page title into the header. Back steps
 * through web history before closing with a slide animation that mirrors the one used by start.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.binding.LearnMoreDelegate;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;

/**
 * 帮助
 */
public class LearnMoreActivity extends PresenterActivity<LearnMoreDelegate> {

    private static final String KEY_TITLE = "TITLE_KEY";
    private static final String KEY_URL = "URL_KEY";
    /**
     * Set after the first load so later resumes neither reload the page nor replace its clients.
     */
    private boolean pageLoaded;
    private String url = "https://product.example/help/android";
    private String title = null;

    /**
     * Does nothing for a null or finishing activity. An empty url or title is left out of the
     * intent, so the defaults here apply.
     */
    public static void start(Activity activity, String url, String title) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, LearnMoreActivity.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra(KEY_URL, url);
        }
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(KEY_TITLE, title);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        Intent intent = getIntent();
        title = intent.getStringExtra(KEY_TITLE);
        String targetUrl = intent.getStringExtra(KEY_URL);
        // Extras are read before super.onCreate, which builds the view, so url and title are set
        // when onDelegateReady runs.
        if (!TextUtils.isEmpty(targetUrl)){
            url = targetUrl;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<LearnMoreDelegate> getDelegateClass() {
        return LearnMoreDelegate.class;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();

        viewDelegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });
        // This title lasts only until the page reports its own, which replaces it in
        // onReceivedTitle and onPageFinished.
        if (!TextUtils.isEmpty(title)) viewDelegate.titleText.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!pageLoaded) {
            viewDelegate.webView.loadUrl(url);
            viewDelegate.webView.setWebViewClient(new LearnMoreWebViewClient());
            viewDelegate.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (isFinishing() || !hasDelegate()) {
                        return;
                    }
                    viewDelegate.titleText.setText(view.getTitle());
                }
            });
            pageLoaded = true;
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // WebView history is used up first; the screen closes only when there is no page to go
        // back to.
        if (viewDelegate != null && viewDelegate.webView.canGoBack()) {
            viewDelegate.webView.goBack();
        } else {
            finishWithAnimation();
        }
    }

    private void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    /**
     * Shows the progress bar when a page starts and hides it when it finishes, skipping both once
     * the screen is finishing or the delegate is gone.
     */
    public class LearnMoreWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (isFinishing() || !hasDelegate()) {
                return;
            }
            viewDelegate.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isFinishing() || !hasDelegate()) {
                return;
            }
            viewDelegate.titleText.setText(view.getTitle());
            viewDelegate.progressBar.setVisibility(View.GONE);
        }
    }
}
