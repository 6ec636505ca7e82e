/*
 * Binds the music player screen and keeps it in step with the current track. updateMusicInfo fills
 * the title, singer, love state, time and progress from MusicInfo and PersistDataManager, sets the
 * plate's rotation by play state, then loads the cover; resetView shows the track from zero with
 * the plate stopped. loadCover decodes and crops the artwork on TaskExecutor and posts the plate
 * and the blurred background through HandlerUtil's handler. Rotation runs on one ValueAnimator
 * that startRotation creates and stopRotation cancels and clears, and clicks on the seven control
 * buttons go to the delegate's callback.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.LoveSongManager;
import com.pelnemex.airmoreplus.fileutil.HandlerUtil;
import com.pelnemex.airmoreplus.fileutil.ImageUtil;
import com.pelnemex.airmoreplus.ui.widget.CircleProgressView;
import com.pelnemex.airmoreplus.ui.widget.MarqueeTextView;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.audioplayer.util.MusicListUtils;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.ViewDelegate;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Set up music player page
 */
public class PlayMusicDelegate extends ViewDelegate implements View.OnClickListener {

    private final String tag = "PlayMusicDelegate";

    //Title bar views
    public ImageView backButton;
    public ImageView menuButton;
    public MarqueeTextView titleText;
    private TextView singerText;

    //Music control views
    public ImageView loveButton;
    public ImageView previousButton;
    public ImageView playButton;
    public ImageView nextButton;
    public ImageView modeButton;
    public TextView startTimeText;
    public TextView endTimeText;
    public SeekBar seekBar;

    //Music plate views
    public ImageView blurBackground;
    private CircleImageView musicPlate;
    public CircleProgressView progressView;

    /**
     * Null whenever the plate is not spinning; startRotation does nothing while this is set, so a
     * restart needs stopRotation first.
     */
    private ValueAnimator rotateAnimator;

    @Override
    public void initViews() {
        super.initViews();
        backButton = (ImageView) findView(R.id.iv_back);
        menuButton = (ImageView) findView(R.id.iv_menu);
        titleText = (MarqueeTextView) findView(R.id.tv_title);
        singerText = (TextView) findView(R.id.tv_singer);
        blurBackground = (ImageView) findView(R.id.iv_blur_bg);
        musicPlate = (CircleImageView) findView(R.id.civ_music_plate);
        progressView = (CircleProgressView) findView(R.id.cpv_music_progress);
        // The seek bar and the circular progress both run from 0 to 100, so progress values are
        // percentages of the track.
        progressView.setBgColor(Color.rgb(136, 136, 136));
        progressView.setProgressColor(Color.rgb(255, 131, 0));
        progressView.setMaxProgress(100);
        loveButton = (ImageView) findView(R.id.iv_love);
        previousButton = (ImageView) findView(R.id.iv_pre);
        playButton = (ImageView) findView(R.id.iv_play);
        nextButton = (ImageView) findView(R.id.iv_next);
        modeButton = (ImageView) findView(R.id.iv_model);
        startTimeText = (TextView) findView(R.id.tv_start_time);
        endTimeText = (TextView) findView(R.id.tv_end_time);
        seekBar = (SeekBar) findView(R.id.sb_seekbar);
        seekBar.setMax(100);
        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);

        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        loveButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
    }

    /**
     * set image for play mode button
     */
    public void setPlayMode(int mode) {
        // Mode 0 shows repeat-all, 2 shows shuffle and 3 shows repeat-song; any other value, such
        // as 1, leaves the current icon.
        switch (mode) {
            case 0:
                modeButton.setImageResource(R.mipmap.mm_repeat_all_white);
                break;
            case 2:
                modeButton.setImageResource(R.mipmap.mm_shuffle_white);
                break;
            case 3:
                modeButton.setImageResource(R.mipmap.mm_repeat_song_white);
                break;
        }
    }

    /**
     * Hide love, previous, next and mode buttons
     */
    public void showPausedState() {
        // Only hides these buttons; nothing here shows them again, and updateMusicInfo restores
        // only the love button.
        loveButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        modeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Initialize view with specific MusicInfo
     */
    public void updateMusicInfo(final MusicInfo musicInfo, boolean unSupportAddSong) {
        // Returns early when initViews has not run yet or there is no track.
        if (titleText == null || musicInfo == null) {
            Log.d(tag, "还未初始化完全!");
            return;
        }
        Log.d(tag, "initView MusicInfo:" + musicInfo.toString());
        titleText.setText(musicInfo.title);
        // initScroll receives the window manager before the scroll is started or stopped below.
        titleText.initScroll(getHostActivity().getWindowManager());

        setSinger(musicInfo);

        // Love-song ids are stored as strings, so the numeric id is converted before the lookup.
        boolean isFavourite = LoveSongManager.getInstance().getLoveSongIds().contains(String.valueOf(musicInfo.id));
        loveButton.setSelected(isFavourite);
        // The love button appears only for non-network paths and when the caller allows adding
        // songs; e.g. an http path hides it.
        if ((!URLUtil.isNetworkUrl(musicInfo.path)) && (!unSupportAddSong)) {
            loveButton.setVisibility(View.VISIBLE);
        } else {
            loveButton.setVisibility(View.INVISIBLE);
        }

        // Time and progress are restored only in play states 2 and 3.
        if (PersistDataManager.getInstance().getPlayState() == 3
                || PersistDataManager.getInstance().getPlayState() == 2) {
            int time = PersistDataManager.getInstance().getPosition();
            int duration = PersistDataManager.getInstance().getDuration();

            startTimeText.setText(MusicListUtils.formatTime(time));
            Log.e(tag, "time: " + time + ", duration: " + duration);
            if (duration <= 0) {
                seekBar.setProgress(0);
                progressView.setProgress(0);
            } else {
                // Integer percent of the stored position; e.g. position 45000 of duration 180000
                // gives 25. A duration of 0 or less sets the progress to 0 instead of dividing.
                int progress = time * 100 / duration;
                seekBar.setProgress(progress);
                progressView.setProgress(progress);
            }

            // A track duration of 0 falls back to the persisted duration for the end time.
            if (musicInfo.duration == 0L) {
                endTimeText.setText(MusicListUtils.formatTime(duration));
            } else {
                endTimeText.setText(MusicListUtils.formatTime(musicInfo.duration));
            }
        }

        // In play state 3 the plate is stopped at 0 degrees and the title stays still; otherwise
        // rotation restarts from 0.
        if (PersistDataManager.getInstance().getPlayState() == 3) {
            stopRotation();
            musicPlate.setRotation(0);
            titleText.stopScroll();
        } else {
            // resetRotation restarts the spin from 0 degrees while the title starts scrolling.
            resetRotation();
            titleText.startScroll();
        }

        loadCover(musicInfo);
    }

    /**
     * Reset view with specific MusicInfo
     */
    public void resetView(MusicInfo musicInfo) {
        if (titleText == null || musicInfo == null) {
            Log.d(tag, "resetView");
            return;
        }
        Log.d(tag, "resetView MusicInfo:" + musicInfo.toString());
        titleText.setText(musicInfo.title);
        titleText.initScroll(getHostActivity().getWindowManager());

        setSinger(musicInfo);

        // Unlike updateMusicInfo, this ignores the persisted state: times and progress go to zero
        // and the plate stops at 0 degrees, while the love button and cover stay as they were.
        seekBar.setProgress(0);
        progressView.setProgress(0);
        startTimeText.setText(MusicListUtils.formatTime(0L));
        endTimeText.setText(MusicListUtils.formatTime(musicInfo.duration));

        musicPlate.setRotation(0);
        stopRotation();
    }

    public void setSinger(MusicInfo musicInfo) {
        String singer = musicInfo.artist;
        // The literal artist "<unknown>" is replaced with the app's localized unknown-singer text.
        if ("<unknown>".equals(singer)) {
            singer = getHostActivity().getString(R.string.unknown_singer);
        }
        singerText.setText(singer);
    }

    /**
     * Set cover for music plate and blurred background
     */
    private void loadCover(final MusicInfo musicInfo) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Falls back to the default artwork when the track has none.
                Bitmap plateBitmap = ImageUtil.getArtwork(musicInfo, true);
                if (null == plateBitmap) {
                    plateBitmap = BitmapFactory.decodeResource(getHostActivity().getResources(), R.mipmap.default_artwork);
                }
                int width = plateBitmap.getWidth();
                int height = plateBitmap.getHeight();
                // Crops to a square of the shorter side; e.g. 600x400 becomes 400x400. The
                // uncropped bitmap is recycled only when cropping returned a new one, and a null
                // result keeps the original.
                int length = width > height ? height : width;
                Log.d(tag, "width: " + width + ", height: " + height);

                final Bitmap resultBitmap = BitmapUtil.centerCropBitmap(plateBitmap, length, length, null);
                if (resultBitmap != null) {
                    if (resultBitmap != plateBitmap) {
                        plateBitmap.recycle();
                    }
                    plateBitmap = resultBitmap;
                }

                // The background is blurred from a quarter-size copy, e.g. 400x400 scaled to
                // 100x100.
                final Bitmap restBitmap = ImageUtil.blur(Bitmap.createScaledBitmap(plateBitmap
                        , plateBitmap.getWidth() / 4, plateBitmap.getHeight() / 4, false), 2, true);

                final Bitmap finalBitmap = plateBitmap;
                // The plate and the background are set through HandlerUtil's handler after 10 and
                // 50 ms, not from this worker thread.
                HandlerUtil.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        musicPlate.setImageBitmap(finalBitmap);
                    }
                }, 10);

                HandlerUtil.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        blurBackground.setImageBitmap(restBitmap);
                    }
                }, 50);
            }
        });
    }

    public void resetRotation() {
        // Cancels any running spin and zeroes the angle before starting, so the new animation runs
        // from 0 to 360.
        stopRotation();
        musicPlate.setRotation(0);
        startRotation();
    }

    public void startRotation() {
        if (rotateAnimator == null) {
            rotateAnimator = new ValueAnimator();
            rotateAnimator.setDuration(103680L);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // Spins from the current angle through one full turn, e.g. 90 to 450 degrees,
            // repeating without end at a linear rate.
            rotateAnimator.setObjectValues(0f + musicPlate.getRotation(), 360f + musicPlate.getRotation());
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    return interpolate(fraction, (Float) startValue, (Float) endValue);
                }

                // A plain linear blend between the float start and end values; e.g. fraction 0.5
                // of 0 to 360 gives 180.
                public Float interpolate(float fraction, Float startValue, Float endValue) {
                    return fraction * (endValue - startValue) + startValue;
                }
            });
            rotateAnimator.start();
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float angle = (Float) animation.getAnimatedValue();
                    musicPlate.setRotation(angle);
                }
            });
        }
    }

    /**
     * Cancelling and nulling lets the next startRotation build a fresh animator from the plate's
     * current angle.
     */
    public void stopRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Each of the seven control buttons lands here and is passed on to the callback if one is
        // set; with none, clicks do nothing.
        if (callback != null) {
            callback.onChanged(v);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_play_music;
    }

}
