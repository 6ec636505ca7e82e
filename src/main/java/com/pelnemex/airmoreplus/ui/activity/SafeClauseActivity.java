/*
 * Screen that shows the safety clause through its delegate and closes with a slide-out animation,
 * whether the user taps the back icon or presses back.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.binding.SafeClauseDelegate;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;

public class SafeClauseActivity extends PresenterActivity<SafeClauseDelegate>{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added to the activity stack before creation and removed in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected Class<SafeClauseDelegate> getDelegateClass() {
        return SafeClauseDelegate.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; finishWithAnimation then applies the custom slide
        // transition instead of the default one.
        super.onBackPressed();
        finishWithAnimation();
    }

    /**
     * Calling overridePendingTransition right after finish makes the closing transition use these
     * slide animations.
     */
    private void finishWithAnimation(){
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
