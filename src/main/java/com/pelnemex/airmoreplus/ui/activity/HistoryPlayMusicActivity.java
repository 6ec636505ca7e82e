/*
 * Plays one track passed in through the "MusicInfo" extra and shows its playback on a progress
 * screen. onDelegateReady sets up the view and registers a local receiver for
 * "com.pelnemex.music.broadcast". It also starts progressTimer, whose MSG_TICK messages reach
 * handleMessage and move the seek bar and time text. Playback requests go to the
 * PersistDataManager singleton from a pool thread. Play state broadcasts toggle the play button,
 * rotation and timer or close the screen, and exits through stopAndFinish also hand an empty list
 * to addMusicList. The receiver registered in onDelegateReady is unregistered in onDestroy.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.ui.binding.PlayMusicDelegate;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.audioplayer.helper.MusicAdapter;
import com.pelnemex.audioplayer.util.MusicListUtils;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryPlayMusicActivity extends PresenterActivity<PlayMusicDelegate> {
    private final String logTag = "HistoryMusicActivity";
    private LocalBroadcastManager localBroadcastManager;
    private MusicStateReceiver musicReceiver;
    // true while the user is not dragging the seek bar
    private boolean trackingStopped = true;
    /**
     * Built in onDelegateReady on the activity handler. It is stopped during a drag, on pause, on
     * state 3 and on exit, and started again on release, resume or a state 2 broadcast.
     */
    private MusicAdapter progressTimer;
    /**
     * Last seek bar value seen during a drag, on the seek bar's 0 to 100 scale as used below;
     * onStopTrackingTouch hands it to seekTo.
     */
    private int progress;
    private MusicInfo musicInfo;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(logTag, "fromUser:" + fromUser + "progress:" + progress);
            // Only values seen while the thumb is held update the time text, since the timer is
            // stopped for the whole drag. Example: progress 50 with a duration of 200000 shows
            // formatTime(100000).
            if (!trackingStopped) {
                HistoryPlayMusicActivity.this.progress = progress;
                int temp = PersistDataManager.getInstance().getDuration();
                viewDelegate.startTimeText.setText(MusicListUtils.formatTime(progress * temp / 100));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(logTag, "onStartTrackingTouch");
            trackingStopped = false;
            // Stopping ticks here keeps handleMessage from moving the thumb away from the finger
            // during the drag.
            progressTimer.stop();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(logTag, "onStopTrackingTouch max:" + seekBar.getMax());
            trackingStopped = true;
            // State 2 counts as playing, as in playMusicInBackground. While playing, playback is
            // paused around the seek and then resumed; otherwise only the position moves.
            if (PersistDataManager.getInstance().getPlayState() == 2) {
                PersistDataManager.getInstance().pause();
                PersistDataManager.getInstance().seekTo(HistoryPlayMusicActivity.this.progress);
                PersistDataManager.getInstance().replay();
            } else {
                PersistDataManager.getInstance().seekTo(HistoryPlayMusicActivity.this.progress);
            }
            // Ticks resume in both branches so the bar follows the new position.
            progressTimer.start();
        }
    };

    private DataObserver<View> clickListener = new DataObserver<View>() {
        @Override
        public void onChanged(View view) {
            // The play icon's selected state stands for playing. Tapping a selected icon pauses
            // and stops ticks; tapping an unselected one resumes and restarts them.
            switch (view.getId()) {
                case R.id.iv_back:
                    stopAndFinish();
                    break;
                case R.id.iv_play:
                    if (view.isSelected()) {
                        view.setSelected(false);
                        PersistDataManager.getInstance().pause();
                        progressTimer.stop();
                    } else {
                        view.setSelected(true);
                        PersistDataManager.getInstance().replay();
                        progressTimer.start();
                    }
                    break;
            }
        }
    };

    @Override
    protected Class<PlayMusicDelegate> getDelegateClass() {
        return PlayMusicDelegate.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity joins ActivityStack before super.onCreate and leaves it in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDelegateReady() {
        super.onDelegateReady();
        musicInfo = getIntent().getParcelableExtra("MusicInfo");
        // The id is overwritten with -99, and playMusicInBackground later plays this entry through
        // playById with that same id.
        musicInfo.id = -99;
        viewDelegate.initViews();
        viewDelegate.setCallback(clickListener);
        viewDelegate.menuButton.setVisibility(View.GONE);
        viewDelegate.updateMusicInfo(musicInfo, true);
        musicReceiver = new MusicStateReceiver();
        IntentFilter filter = new IntentFilter("com.pelnemex.music.broadcast");
        filter.addAction("com.pelnemex.music.broadcast");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(musicReceiver, filter);
        // The timer is given the activity handler, so its ticks arrive in handleMessage below.
        progressTimer = new MusicAdapter(getHandler());
        progressTimer.start();
        viewDelegate.seekBar.setOnSeekBarChangeListener(seekBarListener);
        // Playback is requested last, after the receiver is registered, so broadcasts sent once it
        // starts find the receiver in place.
        playMusicInBackground();
    }

    private void playMusicInBackground(){
        // Runs on the "PlayMusicThreadPool" pool and first sets play mode 4. If the current track
        // exists and has nFrom 6, nothing is queued; only the play button is synced 50 ms later on
        // the activity handler, skipped if the screen is finishing. Otherwise the passed track
        // becomes a one-item list and is played by its -99 id.
        TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
            @Override
            public void run() {
                PersistDataManager.getInstance().setPlayMode(4);
                MusicInfo info = PersistDataManager.getInstance().getCurrentMusic();
                if (info != null && info.nFrom == 6) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            boolean isPlaying = PersistDataManager.getInstance().getPlayState() == 2;
                            viewDelegate.playButton.setSelected(isPlaying);
                        }
                    }, 50L);

                } else {
                    Log.d(logTag, "musicInfo:" + musicInfo.toString());
                    PersistDataManager.getInstance().addMusicList(Arrays.asList(musicInfo));
                    PersistDataManager.getInstance().playById(musicInfo.id);
                }
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Ticks are dropped once the delegate or seek bar is gone, so a late message does nothing.
        if (!hasDelegate() || viewDelegate.seekBar == null) {
            return;
        }
        if (msg.what == MusicAdapter.MSG_TICK) {
            if (!hasDelegate() || viewDelegate.seekBar == null || viewDelegate.startTimeText == null) {
                return;
            }
            int length = PersistDataManager.getInstance().getDuration();
            // With no positive duration the bar and time reset to zero, which also keeps the
            // division below from running with a zero length.
            if (length <= 0) {
                viewDelegate.seekBar.setProgress(0);
                viewDelegate.startTimeText.setText(MusicListUtils.formatTime(0L));
            } else {
                int process = PersistDataManager.getInstance().getPosition();
                // A position that is not a multiple of 1000 gets 1000 added. Example: position
                // 61500 with duration 200000 becomes 62500, giving progress 62500*100/200000 = 31
                // and time formatTime(62500).
                if (process % 1000 != 0) {
                    process = process + 1000;
                }
                viewDelegate.seekBar.setProgress(process * 100 / length);
                viewDelegate.startTimeText.setText(MusicListUtils.formatTime(process));
            }
        }
    }

    @Override
    public void onBackPressed() {
        stopAndFinish();
    }

    /**
     * Shared exit for the back icon, the back key and states 4 and 0. It stops ticks and rotation,
     * finishes, then passes an empty list to addMusicList on the common executor.
     */
    private void stopAndFinish(){
        progressTimer.stop();
        viewDelegate.stopRotation();
        finish();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                PersistDataManager.getInstance().addMusicList(new ArrayList<MusicInfo>());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(musicReceiver);
    }

    private class MusicStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!hasDelegate()) {
                return;
            }
            if (intent.getAction().equals("com.pelnemex.music.broadcast")) {
                MusicInfo musicInfo = new MusicInfo();
                // The state is -1 when the extra is missing, so such a broadcast takes the -1
                // branch and closes the screen. Without a "music" bundle, musicInfo stays a new
                // empty instance.
                int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);
                Bundle bundle = intent.getBundleExtra("music");
                if (bundle != null) {
                    musicInfo = bundle.getParcelable("music");
                }
                if (isFinishing() || !hasDelegate()) {
                    return;
                }
                Log.d(logTag, "onReceive playState:" + playState);
                // Only states -1, 0, 1, 2, 3 and 4 act; any other value is ignored.
                switch (playState) {
                    case 1:
                        viewDelegate.updateMusicInfo(musicInfo, true);
                        break;
                    case 3:
                        viewDelegate.playButton.setSelected(false);
                        viewDelegate.stopRotation();
                        progressTimer.stop();
                        break;
                    case 2:
                        viewDelegate.playButton.setSelected(true);
                        viewDelegate.startRotation();
                        progressTimer.start();
                        break;
                    case 4:
                        viewDelegate.resetView(musicInfo);
                        stopAndFinish();
                        break;
                    case -1:
                        // Unlike states 4 and 0, this branch finishes directly instead of through
                        // stopAndFinish, so no empty list is passed to addMusicList.
                        progressTimer.stop();
                        viewDelegate.stopRotation();
                        finish();
                        break;
                    case 0:
                        // The error toast is shown with the application context because the
                        // activity is about to finish.
                        ToastUtil.showToastWithDuration(getApplicationContext(), R.string.history_music_error_cannot_play, false);
                        stopAndFinish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * startActivitySafely catches and prints any exception from startActivity. The popup_enter
     * transition applies only when the launch call returned normally.
     */
    public static void start(Activity activity, MusicInfo musicInfo) {
        startActivitySafely(activity, createIntent(activity, musicInfo));
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.popup_enter, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent createIntent(Context context, MusicInfo musicInfo) {
        Intent intent = new Intent(context, HistoryPlayMusicActivity.class);
        // The key matches the one onDelegateReady reads back with getParcelableExtra.
        intent.putExtra("MusicInfo", musicInfo);
        return intent;
    }
}
