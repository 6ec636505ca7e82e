/*
 * Side menu panel. Its constructor binds the views inside rl_menu_frame, wires six text entries as
 * clicks and shows the phone's model name in the user-name field. Five entries open an activity
 * through startPage with a slide-in transition. The share entry instead opens a system chooser for
 * a text ACTION_SEND.
 */
package com.pelnemex.airmoreplus.ui.binding.filelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.activity.AboutActivity;
import com.pelnemex.airmoreplus.ui.activity.ConnInternetActivity;
import com.pelnemex.airmoreplus.ui.activity.FeedbackActivity;
import com.pelnemex.airmoreplus.ui.activity.SettingActivity;
import com.pelnemex.airmoreplus.ui.activity.UserGuideActivity;

/**
 * 菜单
 */
public class MenuPanel implements View.OnClickListener {

    public TextView useGuideText;
    public TextView feedbackText;
    public TextView internetText;
    public TextView shareText;
    public TextView settingText;
    public TextView aboutText;
    public ImageView avatar;
    public TextView userName;
    private Activity activity;
    private RelativeLayout frame;

    public MenuPanel(Activity activity, View view) {
        this.activity = activity;
        bindViews(view);
        // Must follow bindViews, which sets userName.
        showDeviceName();
    }

    public void bindViews(View view) {
        frame = ButterKnife.findById(view, R.id.rl_menu_frame);
        avatar = ButterKnife.findById(frame, R.id.iv_user_head);
        userName = ButterKnife.findById(frame, R.id.tv_user_name);
        useGuideText = ButterKnife.findById(frame, R.id.tv_use_guide);
        feedbackText = ButterKnife.findById(frame, R.id.tv_feedback);
        internetText = ButterKnife.findById(frame, R.id.tv_internet);
        shareText = ButterKnife.findById(frame, R.id.tv_share);
        settingText = ButterKnife.findById(frame, R.id.tv_setting);
        aboutText = ButterKnife.findById(frame, R.id.tv_about);

        bindClicks();
    }

    private void showDeviceName() {
        userName.setText(Build.MODEL);
    }

    private void bindClicks() {
        useGuideText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        internetText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        aboutText.setOnClickListener(this);
        settingText.setOnClickListener(this);
    }

    /**
     * Ids other than the six wired entries fall through without action; the avatar and name have
     * no click listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_about:
                startPage(new Intent(activity, AboutActivity.class));
                break;

            case R.id.tv_feedback:
                startPage(new Intent(activity, FeedbackActivity.class));
                break;

            case R.id.tv_internet:
                //Jump to connect Internet page
                startPage(new Intent(activity, ConnInternetActivity.class));
                break;

            case R.id.tv_setting:
                startPage(new Intent(activity, SettingActivity.class));
                break;

            case R.id.tv_share:
                // Launched through a chooser titled with the app name, not startPage, so the
                // custom slide transition is not applied here.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.menu_share));
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_msg));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
                break;

            case R.id.tv_use_guide:
                startPage(new Intent(activity, UserGuideActivity.class));
                break;
        }

    }

    public void startPage(Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
    }
}
