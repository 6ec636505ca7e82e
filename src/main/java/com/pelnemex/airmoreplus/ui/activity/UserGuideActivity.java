/*
 * Static user-guide screen that registers with ActivityStack for its lifetime and closes with a
 * slide-out animation from either the back icon or the back key.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.airmoreplus.ui.binding.UserGuidePage;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

/**
 * 使用指南
 */
public class UserGuideActivity extends PresenterActivity<UserGuidePage> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected Class<UserGuidePage> getDelegateClass() {
        return UserGuidePage.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithAnimation();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing again after super applies the reverse slide transition on back.
        finishWithAnimation();
    }

    private void finishWithAnimation(){
        // The transition is set after finish so it applies to this screen's exit.
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
