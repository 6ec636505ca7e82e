/*
 * Shows the about screen: it joins the shared activity stack for its lifetime, wires the page's
 * back, update and rate rows, and on each resume compares the latest known version with the
 * installed one to show or hide a new-version notice. Update taps run an in-app update check when
 * the locale is zh_CN or the region is cn, and otherwise open the app's store listing, which the
 * rate row also opens. Closing from the back button or the back key goes through closeActivity so
 * the exit uses the slide-out animation.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.app.update.UpdateHelper;
import com.pelnemex.common.LocaleUtil;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.data.UpdateChecker;
import com.pelnemex.airmoreplus.fileutil.RegionUtil;
import com.pelnemex.airmoreplus.ui.binding.AboutPage;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

public class AboutActivity  extends PresenterActivity<AboutPage> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added to the activity stack here and removed in onDestroy, so the stack holds this
        // screen only while it exists.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected Class<AboutPage> getDelegateClass() {
        return AboutPage.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();

        viewDelegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        viewDelegate.updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either condition is enough for the in-app check: locale en_US with region cn
                // still checks in-app, while en_US with any other region opens the store.
                if ("zh_CN".equals(LocaleUtil.getLocale()) ||
                        "cn".equals(RegionUtil.region)) {
                    checkForUpdate();
                } else {
                    openAppStore();
                }
            }
        });

        viewDelegate.rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStore();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A positive compareVersions result is taken to mean the resolved version is newer, e.g.
        // resolved 2.1.0 against installed 2.0.5 shows the notice with 2.1.0 filled into the
        // string.
        String newestVersion = UpdateChecker.resolveLatestVersion(GlobalApplication.getVersionName());
        String currentVersion = GlobalApplication.getVersionName();
        if (UpdateHelper.compareVersions(newestVersion, currentVersion) > 0) {
            viewDelegate.newVersionText.setText(getString(R.string.about_new_version, newestVersion));
            viewDelegate.newVersionText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's space, so the layout does not shift when the notice
            // appears or disappears.
            viewDelegate.newVersionText.setVisibility(View.INVISIBLE);
        }

        viewDelegate.versionText.setText("Version " + currentVersion);
    }

    /**
     * 返回事件
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    /**
     * 界面关闭
     */
    private void closeActivity() {
        // The transition is applied right after finish so it animates this close.
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    private void checkForUpdate() {
        // No network returns without checking; a non-Wi-Fi connection only warns and still falls
        // through to the check; on Wi-Fi a checking toast is shown first.
        if (!NetUtils.isNetworkAvailable(this)) {
            viewDelegate.showToast(getString(R.string.current_no_net));//没有联网，手动点击检查更新提示
            return;
        } else if (!NetUtils.isWifiConnected(this)) {
            viewDelegate.showToast(getString(R.string.current_network_no_wifi));//网络不是wifi，手动点击检查更新提示
        } else {
            viewDelegate.showToast(getString(R.string.update_checking));
        }

        new UpdateChecker(this).requestUpdateCheck(false);
    }

    private void openAppStore() {
        String appPackageName = this.getPackageName();
        try {
            // The market scheme needs an installed store app; if none handles it,
            // ActivityNotFoundException falls back to the web details page for the same package
            // id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException ifGoogleplayInstalled) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
