/*
 * Shows one album row with its name, photo count, cover thumbnail and a selection radio. The
 * radio's width animates between 0 and its measured width when select mode turns on or off.
 * initWidget must run before bindItem, because it caches the views, the measured width and the
 * shared layout params that the animation writes to. The ImageView tag remembers which cover path
 * was last loaded, so a row that is rebound with the same album does not fetch the image again.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.model.FileGroup;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumItemHolder extends ViewDelegate {
    private Activity activity;
    public ImageView radioView;
    public ImageView itemIcon;
    public TextView itemName;
    public TextView itemCount;

    /**
     * Natural width of the radio, measured once in initWidget, and the far end of both animations.
     */
    private int itemWidth;
    /**
     * Whether the radio was last animated open; an animation starts only when the active flag
     * passed to bindItem differs from this.
     */
    private boolean expanded = false;
    private ViewGroup.LayoutParams layoutParams;
    private final int animDuration = 200;

    @Override
    public int getLayoutId() {
        return R.layout.list_item_photo;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        activity = getHostActivity();
        radioView = (ImageView) findView(R.id.iv_radio);
        itemIcon = (ImageView) findView(R.id.iv_item_icon);
        itemName = (TextView) findView(R.id.tv_item_name);
        itemCount = (TextView) findView(R.id.tv_item_count);

        // The radio is measured before its width is forced to 0, so itemWidth holds the full size
        // while the row still starts collapsed.
        ViewUtils.measureView(radioView);
        itemWidth = radioView.getMeasuredWidth();

        layoutParams = radioView.getLayoutParams();
        layoutParams.width = 0;
        radioView.setLayoutParams(layoutParams);
    }

    /**
     * 绑定每个相册信息
     */
    public void bindItem(int position, FileGroup item, boolean active) {
        // Calling bindItem twice with active=true animates 0 to itemWidth once, and the second
        // call leaves the width alone; active=false then animates itemWidth back to 0.
        if (active && !expanded) {
            expanded = true;
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{0, itemWidth}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated int into the same layoutParams object and
                    // sets it again, so the view is laid out at the new width.
                    layoutParams.width = (Integer) valueAnimator.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        } else if (!active && expanded) {
            expanded = false;
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{itemWidth, 0}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParams.width = (Integer) valueAnimator.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }
        itemName.setText(item.name);
        itemCount.setText(activity.getString(R.string.album_count, String.valueOf(item.count)));
        String thumb = item.coverPath;
        // With no cover, the default icon is shown and the tag is cleared, so a later non-empty
        // cover for this row is not skipped by the tag check below.
        if (TextUtils.isEmpty(thumb)) {
            itemIcon.setImageResource(R.mipmap.album_df);
            itemIcon.setTag(null);
        } else {
            // The tag holds the cover path last loaded into this view; when it matches, the
            // network load is skipped. The SMB path becomes an HTTP URL on the configured host and
            // port.
            if (!thumb.equals(itemIcon.getTag())) {
                String url = SmbUrlUtil.toHttpUrl(
                        thumb,
                        ServerConfig.getInstance().getHost(),
                        ServerConfig.getInstance().getPort()
                );
                // 加载图片
                ImageLoader.getInstance().displayImage(
                        url,
                        itemIcon,
                        com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getDisplayOptions(),
                        null
                );
                itemIcon.setTag(thumb);
            }
        }
    }

    /**
     * Changes only the radio's selected look, not its width or the expanded flag.
     */
    public void setSelectedState(boolean state) {
        radioView.setSelected(state);
    }
}
