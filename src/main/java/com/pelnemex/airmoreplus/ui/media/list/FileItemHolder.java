/*
 * Binds one file row: an animated selection radio, the name, the formatted size and modification
 * date, and an icon. The icon shows a resource placeholder until a thumbnail is loaded through
 * ConnectionManager. The radio is measured and collapsed in initWidget, and bind animates its
 * width whenever the requested checked state differs from the one held.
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
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.media.data.model.FileEntry;

public class FileItemHolder extends ViewDelegate {
    private Activity activity;
    public ImageView radioView;
    public ImageView iconView;
    public TextView nameView;
    public TextView dateView;
    public TextView sizeView;
    private int radioWidth;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Tracks whether the radio is open, not its selected look, which setChecked sets separately.
     */
    private boolean checked = false;
    private final int animDuration = 200;

    @Override
    public int getLayoutId() {
        return R.layout.list_item_file;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        activity = getHostActivity();

        radioView = (ImageView) findView(R.id.iv_radio);
        iconView = (ImageView) findView(R.id.iv_item_icon);
        nameView = (TextView) findView(R.id.tv_item_name);
        dateView = (TextView) findView(R.id.tv_item_date);
        sizeView = (TextView) findView(R.id.tv_item_size);

        // measure first so the full radio width is known, then collapse it
        ViewUtils.measureView(radioView);
        radioWidth = radioView.getMeasuredWidth();

        layoutParams = radioView.getLayoutParams();
        layoutParams.width = 0;
        radioView.setLayoutParams(layoutParams);
    }

    public void bind(int position, FileEntry entry, boolean isChecked, int resId, ConnectionManager.ImageStrategy strategy) {
        // This is the same width animation as the contact row: 0 to radioWidth on check and back
        // to 0 on uncheck, over 200 ms with deceleration.
        if (isChecked && !checked) {
            checked = true;

            ValueAnimator animator = ValueAnimator.ofInt(new int[]{0, radioWidth}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (int) animation.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        } else if (!isChecked && checked) {
            checked = false;

            ValueAnimator animator = ValueAnimator.ofInt(new int[]{radioWidth, 0}).setDuration(animDuration);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (int) animation.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }

        nameView.setText(entry.name);
        sizeView.setText(SizeFormatter.formatSize(activity, entry.size));
        // modifiedTime is scaled by 1000, from seconds to milliseconds. The L suffix makes the
        // product a long, so 1,700,000,000 becomes 1,700,000,000,000 without overflowing an int.
        dateView.setText(DateFormatter.formatDate(entry.modifiedTime * 1000L));

        String iconUrl = entry.path;
        // An empty path or a null strategy ends bind here, leaving only the placeholder.
        if (TextUtils.isEmpty(iconUrl) || strategy == null) {
            // nothing to load, show the default icon
            iconView.setImageResource(resId);
            return;
        }

        // A view whose tag already equals this path keeps its current image and starts no new
        // load. Any other path first shows the placeholder, so a reused row does not keep the
        // previous file's icon while the new one loads.
        if (!iconUrl.equals(iconView.getTag())) {
            // set default and load later
            iconView.setImageResource(resId);
            if (strategy != null) {
                loadIcon(iconUrl, strategy);
            }
        }
    }

    /**
     * Hands the url, the target view and the strategy to the shared ConnectionManager instance,
     * which fills iconView.
     */
    public void loadIcon(String url, ConnectionManager.ImageStrategy strategy) {
        ConnectionManager.getInstance().loadThumbnail(url, iconView, strategy);
    }

    /**
     * Sets only the radio's selected state; its width is driven by bind.
     */
    public void setChecked(boolean show) {
        radioView.setSelected(show);
    }
}
