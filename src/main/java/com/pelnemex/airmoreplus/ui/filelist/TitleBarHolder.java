/*
 * Looks up a plain title bar's container, icons and title, and sets the right icon or the title
 * from resources. The no-argument constructor leaves every field null, so bindViews must run
 * before either setter.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;

/**
 * 简单标题栏
 * <p>
 * 仅封装视图，不处理动画和弹窗等复杂交互
 */
public class TitleBarHolder {
    public RelativeLayout titleBar;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView titleText;

    public TitleBarHolder() {
    }

    public TitleBarHolder(View rootView) {
        bindViews(rootView);
    }

    public void bindViews(View rootView) {
        // Every other view is found inside this container rather than in the whole root view.
        titleBar = ButterKnife.findById(rootView, R.id.rl_title_bar);
        leftIcon = ButterKnife.findById(titleBar, R.id.iv_left);
        rightIcon = ButterKnife.findById(titleBar, R.id.iv_right);
        titleText = ButterKnife.findById(titleBar, R.id.tv_title);
    }

    public void setRightIcon(int resId){
        rightIcon.setImageResource(resId);
    }

    public void setTitleRes(int titleId) {
        titleText.setText(titleId);
    }
}
