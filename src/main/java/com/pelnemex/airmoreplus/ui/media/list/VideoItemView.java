/*
 * Renders one video row: name, formatted size, either a duration or a date, and a thumbnail, plus
 * a radio indicator that slides open in selection mode. initViews must run before bind, because it
 * measures the radio's full width and collapses it to zero, and bind animates between those two
 * widths. The expanded flag makes the slide run only when the mode passed to bind differs from the
 * row's current state. FileItem entries use their local path and duration. Any other FileEntry
 * shows its modified time and gets an HTTP URL built from the configured server.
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
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.media.data.model.FileEntry;
import com.media.data.model.FileItem;

public class VideoItemView extends ViewDelegate {

    public ImageView radio;
    public ImageView icon;
    public TextView name;
    public TextView duration;
    public TextView sizeText;

    private Activity activity;
    private int maxWidth;
    private ViewGroup.LayoutParams layoutParams;

    /**
     * Per-row state; it starts false because initViews leaves the radio at width 0.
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
        duration = (TextView) findView(R.id.tv_item_duration);
        sizeText = (TextView) findView(R.id.tv_item_size);

        // Measure the radio button to remember its full width, then collapse it
        ViewUtils.measureView(radio);
        // The measured width is kept as the slide-in target before the width is set to zero.
        maxWidth = radio.getMeasuredWidth();

        layoutParams = radio.getLayoutParams();
        layoutParams.width = 0;
        radio.setLayoutParams(layoutParams);
    }

    public void bind(int position, FileEntry data, boolean inSelectionMode) {
        // Slide the radio button in or out when the selection mode changes
        if (inSelectionMode && !expanded) {
            expanded = true;
            // With maxWidth 48, the width grows 0 to 48 over 200 ms and slows toward the end, as
            // the decelerate interpolator makes it.
            ValueAnimator animator = ValueAnimator.ofInt(new int[]{0, maxWidth}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator_v) {
                    // The same layoutParams instance is updated and reapplied on each frame so the
                    // row relays out at the new width.
                    layoutParams.width = (Integer) animator_v.getAnimatedValue();
                    radio.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        } else if (!inSelectionMode && expanded) {
            expanded = false;
            // Runs the slide in reverse, from maxWidth down to 0.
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
        // The size is formatted with the activity as context.
        sizeText.setText(SizeFormatter.formatSize(activity, data.size));

        String url;
        if (data instanceof FileItem) {
            // Only FileItem carries a duration, so the cast is guarded by the instanceof check
            // above.
            duration.setText(DateFormatter.formatDuration(((FileItem) data).duration));
            url = data.path;
        } else {
            // Other entries show a date and load their thumbnail through a URL built from the server host and port
            duration.setText(DateFormatter.formatDate(data.modifiedTime * 1000L));
            url = SmbUrlUtil.toHttpUrl(data.path, ServerConfig.getInstance().getHost(),
                    ServerConfig.getInstance().getPort());
        }

        // With no URL the row shows only the default video image and loads nothing.
        if (TextUtils.isEmpty(url)) {
            icon.setImageResource(R.mipmap.video_df);
        } else if (!url.equals(icon.getTag())) {
            // The default image goes in first, so a recycled row does not show the previous
            // video's thumbnail while the new one loads.
            icon.setImageResource(R.mipmap.video_df);
            ConnectionManager.getInstance().loadThumbnail(url, icon,
                    com.pelnemex.airmoreplus.helper.ImageLoader.getInstance().getVideoOptions());
        }
    }

    public void setChecked(boolean checked) {
        radio.setSelected(checked);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_video;
    }
}
