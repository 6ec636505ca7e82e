/*
 * Draws one row of the document category list: an icon, a name, a count label, and a radio
 * selector whose width animates between zero and its measured width. initViews measures the radio
 * once and collapses it. bindItem compares the selectable flag with expanded, so the animation
 * runs only when the row's state actually changes.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.media.data.model.DocumentAlbum;
import com.nineoldandroids.animation.ValueAnimator;

public class CategoryItemView extends ViewDelegate {
    private Activity activity;
    // 选择框宽度
    private int radioWidth;
    /**
     * The duration of each open or close animation, in milliseconds.
     */
    private final int animDuration = 200;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Tracks the target state, not the current width; it flips as soon as an animation starts.
     */
    private boolean expanded = false;

    public ImageView radioButton;
    public ImageView iconView;
    public TextView nameView;
    public TextView countView;

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        radioButton = (ImageView) findView(R.id.iv_radio);
        iconView = (ImageView) findView(R.id.iv_item_icon);
        nameView = (TextView) findView(R.id.tv_item_name);
        countView = (TextView) findView(R.id.tv_item_count);
        ViewUtils.measureView(radioButton);
        // The width is measured once, before the radio is collapsed, and is used as the full open
        // width.
        radioWidth = radioButton.getMeasuredWidth();
        layoutParams = radioButton.getLayoutParams();
        // Rows start with the radio collapsed; both animators write into this same LayoutParams
        // object.
        layoutParams.width = 0;
        radioButton.setLayoutParams(layoutParams);
    }

    public void setRadioSelected(boolean selected) {
        radioButton.setSelected(selected);
    }

    public void bindItem(int index, DocumentAlbum category, boolean selectable, int iconResId) {
        // 展开选择框
        if (selectable && !expanded) {
            expanded = true;
            ValueAnimator anim = ValueAnimator.ofInt(0, radioWidth).setDuration(animDuration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (Integer)animation.getAnimatedValue();
                    radioButton.setLayoutParams(layoutParams);
                }
            });
            anim.start();
        }
        // 收起选择框
        else if (!selectable && expanded) {
            expanded = false;
            ValueAnimator anim = ValueAnimator.ofInt(radioWidth, 0).setDuration(animDuration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (Integer)animation.getAnimatedValue();
                    radioButton.setLayoutParams(layoutParams);
                }
            });
            anim.start();
        }

        iconView.setImageResource(iconResId);
        nameView.setText(category.displayName);
        // The count goes into the album_count string as text.
        countView.setText(activity.getString(R.string.album_count, String.valueOf(category.count)));
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_category;
    }
}
