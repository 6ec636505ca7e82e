/*
 * Renders one album row: name, a formatted count and a cover image, with a radio indicator whose
 * width slides between zero and its measured width. initViews must run first, since it records
 * that full width and collapses the radio, and bindItem then reads both. The expanded flag lets
 * the slide run only when the selection mode passed to bindItem differs from the row's current
 * state. The icon's tag holds the last cover path so rebinding to the same path skips reloading
 * the image.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class PhotoItemView extends ViewDelegate {

    public ImageView radio;
    public ImageView icon;
    public TextView name;
    public TextView count;

    private Activity activity;
    private int maxWidth;
    private ViewGroup.LayoutParams layoutParams;

    /**
     * Tracks whether the radio is shown, so repeated binds in the same mode start no new
     * animation.
     */
    private boolean expanded = false;
    private final int animDuration = 200;

    @Override
    public void initViews() {
        super.initViews();

        activity = getHostActivity();

        radio = (ImageView) findView(R.id.iv_radio);
        icon = (ImageView) findView(R.id.iv_item_icon);
        name = (TextView) findView(R.id.tv_item_name);
        count = (TextView) findView(R.id.tv_item_count);

        // Measure the radio button to remember its full width, then collapse it
        ViewUtils.measureView(radio);
        // Recorded before the width is zeroed; this is the target width for the slide-in
        // animation.
        maxWidth = radio.getMeasuredWidth();

        layoutParams = radio.getLayoutParams();
        // Rows start collapsed, matching expanded = false.
        layoutParams.width = 0;
        radio.setLayoutParams(layoutParams);
    }

    public void bindItem(int position, ItemGroup data, boolean inSelectionMode) {
        // Slide the radio button in or out when the selection mode changes
        if (inSelectionMode && !expanded) {
            expanded = true;
            // With maxWidth 48, the width grows 0 to 48 over 200 ms, changing fastest at the start
            // because of the decelerate interpolator.
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{0, maxWidth}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator_v) {
                    // The shared layoutParams object is mutated and reapplied on each frame so the
                    // layout pass sees the new width.
                    layoutParams.width = (Integer) animator_v.getAnimatedValue();
                    radio.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        } else if (!inSelectionMode && expanded) {
            expanded = false;
            // Reverses the slide-in, shrinking from maxWidth back to 0.
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{maxWidth, 0}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator_v) {
                    layoutParams.width = (Integer) animator_v.getAnimatedValue();
                    radio.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }

        name.setText(data.name);
        // The count is turned into text and inserted into the album_count string resource.
        count.setText(activity.getString(R.string.album_count, String.valueOf(data.count)));

        String url = data.coverPath;
        if (TextUtils.isEmpty(url)) {
            icon.setImageResource(R.mipmap.album_df);
            // Clearing the tag makes the next non-empty path differ from it, so a later bind loads
            // that cover.
            icon.setTag(null);
        } else if (!url.equals(icon.getTag())) {
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(url), icon,
                    com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getAlbumOptions());
            icon.setTag(url);
        }
    }

    public void setChecked(boolean checked) {
        radio.setSelected(checked);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_photo;
    }
}
