/*
 * Hosts the SMB connection page: it hands the page the support fragment manager, then closes with
 * a slide-out animation from either the back button or system back.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.binding.SmbConnectFragment;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;

public class ConnSmbActivity extends PresenterActivity<SmbConnectFragment> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<SmbConnectFragment> getDelegateClass() {
        return SmbConnectFragment.class;
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        // Given before anything else, so the page can manage its fragments.
        delegate.attachFragmentManager(getSupportFragmentManager());
        delegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithAnimation();
            }
        });
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finishing here is what lets the closing animation be
        // set.
        finishWithAnimation();
    }

    private void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }

    /**
     * Opens this screen with a slide-in animation, but does nothing when the caller is null or
     * already finishing.
     */
    public static void start(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, ConnSmbActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    }
}
