/*
 * Draws one row of the music list: name, size, a singer or date line, a thumbnail, a play-state
 * indicator and a selection radio that slides in during edit mode. initViews measures the radio's
 * natural width and collapses it to zero. bind animates the width between 0 and that measured
 * width only when edit mode differs from the expanded flag, so repeated binds in the same mode
 * start no animation. AudioItem rows get their thumbnail from the item path and are matched to the
 * playing track by id. For other entries the path is turned into an HTTP URL on the ServerConfig
 * host and port, and they are matched to the playing track by path.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.helper.ImageLoader;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.dialog2.SizeFormatter;
import com.pelnemex.airmoreplus.ui.widget.GifView;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.ServerConfig;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.media.data.model.AudioItem;
import com.media.data.model.FileEntry;
import com.nineoldandroids.animation.ValueAnimator;

public class MusicItemHolder extends ViewDelegate {
    public ImageView iconView;
    public ImageView radioView;
    public TextView nameView;
    public TextView singerView;
    public TextView sizeView;
    private GifView playStateView;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * True once the radio has started opening. bind compares it with isEditMode to decide whether
     * an animation is needed.
     */
    private boolean expanded = false;
    private Activity activity;
    /**
     * The radio's natural width, measured before it is collapsed; the open animation ends at this
     * value.
     */
    private int fullWidth;
    /**
     * Length of each open or close animation, in milliseconds.
     */
    private final int animDuration = 200;

    @Override
    public int getLayoutId() {
        return R.layout.list_item_music;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        radioView = (ImageView) findView(R.id.iv_radio);
        iconView = (ImageView) findView(R.id.iv_item_icon);
        nameView = (TextView) findView(R.id.tv_item_name);
        singerView = (TextView) findView(R.id.tv_item_singer);
        sizeView = (TextView) findView(R.id.tv_item_size);
        playStateView = (GifView) findView(R.id.giv_play_state);
        // Measured before the width is forced to 0, so fullWidth holds the natural size. The same
        // layoutParams object is reused by every animation frame.
        ViewUtils.measureView(radioView);
        fullWidth = radioView.getMeasuredWidth();
        layoutParams = radioView.getLayoutParams();
        layoutParams.width = 0;
        radioView.setLayoutParams(layoutParams);
    }

    public void bind(final int position, FileEntry item, int sourceId, boolean isEditMode) {
        if (isEditMode && !expanded) {
            expanded = true;
            // For example, with a fullWidth of 48 the width rises from 0 to 48 over 200 ms and
            // slows as it nears the end.
            ValueAnimator anim = ValueAnimator.ofInt(0, fullWidth).setDuration(animDuration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int width = (Integer) animation.getAnimatedValue();
                    layoutParams.width = width;
                    radioView.setLayoutParams(layoutParams);
                }
            });
            anim.start();
        } else if (!isEditMode && expanded) {
            expanded = false;
            ValueAnimator anim = ValueAnimator.ofInt(fullWidth, 0).setDuration(animDuration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int width = (Integer) animation.getAnimatedValue();
                    layoutParams.width = width;
                    radioView.setLayoutParams(layoutParams);
                }
            });
            anim.start();
        }
        nameView.setText(item.name);
        sizeView.setText(SizeFormatter.formatSize(activity, item.size));
        String imgUrl = null;
        if (item instanceof AudioItem) {
            AudioItem audioItem = ((AudioItem) item);
            if (TextUtils.isEmpty(audioItem.artist)) {
                singerView.setText(R.string.music_singer);
            } else {
                singerView.setText(audioItem.artist);
            }
            // Only the literal "<unknown>" artist turns the thumbnail off. An empty artist shows
            // the default singer text but still loads the path as the thumbnail.
            if (!("<unknown>".equals(audioItem.artist))) {
                imgUrl = item.path;
            }
        } else {
            // modifiedTime is multiplied by 1000L, seconds to milliseconds, in long arithmetic, so
            // the product cannot overflow an int.
            singerView.setText(DateFormatter.formatDate(item.modifiedTime * 1000L));
            imgUrl = SmbUrlUtil.toHttpUrl(item.path, ServerConfig.getInstance().getHost(),
                    ServerConfig.getInstance().getPort());
        }

        updatePlayState(position, item, sourceId);

        if(TextUtils.isEmpty(imgUrl)){
          iconView.setImageResource(R.mipmap.music_df);
        }else{
            // When iconView's tag already equals this URL, the placeholder reset and the reload
            // are both skipped, so a reused row that shows the same image keeps it.
            if(!imgUrl.equals(iconView.getTag())){
                iconView.setImageResource(R.mipmap.music_df);
                ConnectionManager mgr = ConnectionManager.getInstance();
                mgr.loadThumbnail(imgUrl,iconView, ImageLoader.getInstance().getOptions());
            }
        }
    }

    /**
     * Marks the row as the current track when it matches the playing track and the track's nFrom
     * equals sourceId. For AudioItem the match uses item.id when it is all digits, otherwise the
     * row position. For example, id "42" compares 42, while an empty id or "a7" compares the
     * position. Other entries match when item.path equals the playing track's path converted back
     * from its HTTP URL.
     */
    private void updatePlayState(int position, FileEntry item, int sourceId) {
        if (item instanceof AudioItem) {
            int id = 0;
            if (!TextUtils.isEmpty(item.id) && TextUtils.isDigitsOnly(item.id)) {
                id = Integer.valueOf(item.id);
            } else {
                id = position;
            }
            MusicInfo currentMusicInfo = PersistDataManager.getInstance().getCurrentMusic();
            if (currentMusicInfo != null && (currentMusicInfo.id == id) && (currentMusicInfo.nFrom == sourceId)) {
                playStateView.setVisibility(View.VISIBLE);
                // A play state of 3 shows the indicator as paused; any other value shows it
                // playing.
                if (PersistDataManager.getInstance().getPlayState() == 3) {
                    playStateView.setPaused(true);
                } else {
                    playStateView.setPaused(false);
                }
                nameView.setSelected(true);
            } else {
                // Both the indicator and the name's selected state are cleared, because a reused
                // row may last have shown the playing track.
                playStateView.setVisibility(View.GONE);
                nameView.setSelected(false);
            }
        } else {
            MusicInfo currentMusicInfo =  PersistDataManager.getInstance().getCurrentMusic();
            if (currentMusicInfo != null && item.path.equals(SmbUrlUtil.fromHttpUrl(currentMusicInfo
                    .path)) && (currentMusicInfo.nFrom == sourceId)) {
                playStateView.setVisibility(View.VISIBLE);
                if (PersistDataManager.getInstance().getPlayState() == 3) {
                    playStateView.setPaused(true);
                } else {
                    playStateView.setPaused(false);
                }
                nameView.setSelected(true);
            } else {
                playStateView.setVisibility(View.GONE);
                nameView.setSelected(false);
            }
        }
    }

    /**
     * Sets only the radio's selected state; the row's other views are left as they are.
     */
    public void setSelected(boolean selected) {
        radioView.setSelected(selected);
    }
}
