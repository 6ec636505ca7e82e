/*
 * Drives the now-playing bar: it binds its views inside a control layout, draws a MusicInfo
 * together with the shared player state read from the PersistDataManager singleton, and turns taps
 * into player actions. Taps on the bar and on the play button go to the ScrollListener inside
 * tasks on the PlayMusicThreadPool executor. The next button calls PersistDataManager directly.
 * The mode button cycles the stored play mode, copies it into AppSettings and shows a toast.
 * bindViews must run, through the view constructor or directly, before any method that touches a
 * view.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.helper.ImageLoader;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.listener.ScrollListener;
import com.pelnemex.airmoreplus.ui.widget.CircleProgressView;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;

public class MusicControlBar {

    private ScrollListener listener;
    /**
     * Taken from the bound view in bindViews and used only to load the mode toast strings; it
     * stays null until bindViews runs.
     */
    private Context context;

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public RelativeLayout controlLayout;

    public ImageView coverIcon;

    public CircleProgressView progressView;
    /**
     * The progress ring under the name the music list presenters use.
     */
    public CircleProgressView progressBar;

    public TextView musicName;

    public TextView singerName;

    public ImageView modeButton;

    public ImageView playButton;

    public ImageView nextButton;

    public MusicInfo musicInfo;

    /**
     * Binds at once, while the no-arg constructor leaves every view null until bindViews is
     * called.
     */
    public MusicControlBar(View view) {
        bindViews(view);
    }

    public MusicControlBar() {

    }

    /**
     * controlLayout is looked up first because all the other views are searched for inside it, not
     * inside the given view. The click listeners are field initializers, so they already exist
     * when they are attached here.
     */
    public void bindViews(View view) {
        context = view.getContext();

        controlLayout= ButterKnife.findById(view, R.id.rl_all_music_control);
        coverIcon = ButterKnife.findById(controlLayout, R.id.iv_icon);
        progressView = ButterKnife.findById(controlLayout, R.id.cpv_music);
        progressBar = progressView;
        musicName = ButterKnife.findById(controlLayout, R.id.tv_music_name);
        singerName = ButterKnife.findById(controlLayout, R.id.tv_singer);
        modeButton = ButterKnife.findById(controlLayout, R.id.ic_change_model);
        playButton = ButterKnife.findById(controlLayout, R.id.ic_play);
        nextButton = ButterKnife.findById(controlLayout, R.id.ic_next);

        controlLayout.setOnClickListener(containerClickListener);
        playButton.setOnClickListener(playClickListener);
        nextButton.setOnClickListener(nextClickListener);
        modeButton.setOnClickListener(modeClickListener);

        // The ring starts empty on a 0 to 100 scale, drawn as an orange arc on a light grey track.
        progressView.setProgress(0);
        progressView.setMaxProgress(100);
        progressView.setBgColor(Color.rgb(0xE5, 0xE5, 0xE5));
        progressView.setProgressColor(Color.rgb(0xFF, 0x83, 0x00));

        // The mode icon starts from the mode already stored in PersistDataManager, not from any
        // track.
        setModeIcon(PersistDataManager.getInstance().getPlayMode());
    }

    /**
     * A null info resets the text and cover and shows paused, but leaves musicInfo holding the
     * previous track. A non-null info is stored and drawn from its title, artist and path.
     */
    public void setMusicInfo(MusicInfo info){
        // showSongPrompt hides the singer line, so every call makes it visible again.
        singerName.setVisibility(View.VISIBLE);
        if (info == null) {
            coverIcon.setImageResource(R.mipmap.music_df);
            musicName.setText("");
            singerName.setText("");

            setPlayState(false);
        }
        else {
            this.musicInfo = info;
            // The default cover is put in place first, and loadThumbnail is then asked for the
            // embedded picture at info.path.
            coverIcon.setImageResource(R.mipmap.music_df);
            musicName.setText(info.title);
            // A null or empty artist shows the music_singer string instead.
            if (TextUtils.isEmpty(info.artist)) {
                singerName.setText(R.string.music_singer);
            }
            else {
                singerName.setText(info.artist);
            }

            // With no current track the button always shows paused; otherwise any play state
            // other than 3 counts as playing.
            if (PersistDataManager.getInstance().getCurrentMusic() == null) {
                setPlayState(false);
            }
            else {
                setPlayState(PersistDataManager.getInstance().getPlayState() != 3);
            }


            // The mode icon is refreshed here as well, so it follows any mode change made since
            // the last update.
            setModeIcon(PersistDataManager.getInstance().getPlayMode());
            ConnectionManager.getInstance().loadThumbnail(info.path,coverIcon,ImageLoader.getInstance().getEmbeddedPictureStrategy());
        }

    }

    public void showSongPrompt() {
        musicName.setText(R.string.click_song_play);
        singerName.setVisibility(View.GONE);
    }

    /**
     * The button's selected state stands for playing: true selects it and false clears it.
     */
    public void setPlayState(boolean isPlaying){
        playButton.setSelected(isPlaying);
    }

    /**
     * A tap on the bar calls onScrollEnd inside a task on the PlayMusicThreadPool executor rather
     * than in the click callback itself. With no listener set, the tap does nothing.
     */
    private View.OnClickListener containerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScrollEnd();
                    }
                });
            }
        }
    };

    // Play modes: 0 list loop, 2 shuffle, 3 single loop
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = "";
            // Each tap steps 0 to 3, 3 to 2, and 2 back to 0. For example, mode 3 becomes 2 and
            // the toast shows the random_play string. Any other stored mode is left as it is, and
            // the toast text stays empty.
            switch (PersistDataManager.getInstance().getPlayMode()) {
                case 0:
                    PersistDataManager.getInstance().setPlayMode(3);
                    text = context.getString(R.string.single_loop_play);
                    break;
                case 2:
                    PersistDataManager.getInstance().setPlayMode(0);
                    text = context.getString(R.string.list_loop_play);
                    break;
                case 3:
                    PersistDataManager.getInstance().setPlayMode(2);
                    text = context.getString(R.string.random_play);
                    break;
                default:
                    break;
            }

            // The mode is read back after the switch and copied into AppSettings, even when the
            // default branch changed nothing.
            AppSettings.getInstance().setMusicPlayMode(PersistDataManager.getInstance().getPlayMode());
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // The icon follows the stored mode, the same value just saved.
            setModeIcon(PersistDataManager.getInstance().getPlayMode());
        }
    };

    /**
     * The switching flag is set before onScrollStart, and both run inside one pool task, so the
     * flag is always in place when the listener runs.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
                    @Override
                    public void run() {
                        PersistDataManager.getInstance().setSwitching(true);
                        listener.onScrollStart();
                    }
                });
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike play, this runs even without a listener. In mode 3 it skips to the next
            // track; in other modes the next track is chosen by the play mode.
            TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
                @Override
                public void run() {
                    // The switching flag is raised before either skip call, as in the play tap.
                    PersistDataManager.getInstance().setSwitching(true);
                    if (PersistDataManager.getInstance().getPlayMode() == 3) {
                        PersistDataManager.getInstance().skipToNext();
                    }
                    else {
                        PersistDataManager.getInstance().playNextByMode();
                    }
                }
            });
        }
    };

    /**
     * Indexes other than 0, 2 and 3 leave the current icon untouched.
     */
    public void setModeIcon(int index) {
        switch (index) {
            case 0:
                modeButton.setImageResource(R.mipmap.mm_repeat_all);
                break;
            case 2:
                modeButton.setImageResource(R.mipmap.mm_shuffle);
                break;
            case 3:
                modeButton.setImageResource(R.mipmap.mm_repeat_song);
                break;
            default:
                break;
        }
    }

    /* The same calls under the names the music list presenters use. */

    public void updateMusic(MusicInfo info) {
        setMusicInfo(info);
    }

    public void updatePlayState(boolean isPlaying) {
        setPlayState(isPlaying);
    }

    public void setPlaying(boolean isPlaying) {
        setPlayState(isPlaying);
    }
}
