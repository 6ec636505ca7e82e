/*
 * A full-screen music player that takes a track list handed over through a static field, gives it
 * to the shared PersistDataManager playback singleton and mirrors its state on screen.
 * createPlayIntent stores the list before the activity starts, and bindEventListener reads it,
 * loads it into the player and picks the starting track by id. Buttons, seek-bar drags and
 * horizontal flings call into PersistDataManager, mostly on a named thread pool. The UI is updated
 * by two sources: MusicAdapter ticks delivered to handleMessage for progress, and local broadcasts
 * received by PlayStateReceiver for track and play-state changes. A popup menu offers copying,
 * moving or deleting the current file, either locally or over SMB.
 */
package com.pelnemex.airmoreplus.ui.activity;

import jcifs.smb.SmbFile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.action.CopyDialogs;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.data.LoveSongManager;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.binding.PlayMusicDelegate;
import com.pelnemex.airmoreplus.ui.dialog.ConfirmDialog;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.audioplayer.helper.MusicAdapter;
import com.pelnemex.audioplayer.util.MusicListUtils;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.mvpframe.view.DataObserver;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.samba.SmbFileInfo;
import com.media.data.model.AudioItem;
import com.flyco.dialog.widget.popup.base.BasePopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayMusicActivity extends PresenterActivity<PlayMusicDelegate> {

    /**
     * Track list passed from createPlayIntent to bindEventListener through a static field rather
     * than through the intent; it is read once per start and is not cleared afterwards.
     */
    private static List<MusicInfo> musicList;
    private static final String TAG = "PlayMusicActivity";
    /**
     * Timer bound to this activity's handler in bindEventListener; each MSG_TICK it posts
     * refreshes the progress views in handleMessage. Click and fling handlers start it after a
     * track change and stop it when paused or leaving.
     */
    private MusicAdapter progressTimer;
    private PlayStateReceiver playStateReceiver;
    /**
     * True while the timer drives the seek bar; set false during a user drag so onProgressChanged
     * records the dragged value instead of being overwritten by ticks.
     */
    private boolean updatingProgress = true;
    /**
     * Last seek-bar value dragged by the user, applied through seekTo when the drag ends.
     */
    private int seekProgress;
    private MusicMenuPopup menuPopup;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Id requested through the "MusicId" extra; it is used both to choose the first track shown
     * and to decide whether playback must switch.
     */
    private int musicId;
    private Activity activity;
    private ConfirmDialog deleteDialog;
    private GestureDetector gestureDetector;

    /**
     * Direction codes used by switchTrack: a rightward fling maps to directionRight and plays the
     * previous track, a leftward fling maps to directionLeft and plays the next one.
     */
    private final int directionRight = 0;
    private final int directionLeft = 1;

    /**
     * Starts the intent with the popup enter animation; any exception from the launch is printed
     * and swallowed, so callers get no error.
     */
    public static void startActivityWithTransition(Activity ctx, Intent intent) {
        try {
            ctx.startActivity(intent);
            ctx.overridePendingTransition(R.anim.popup_enter, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the caller is null or already finishing, so no activity is started from a
     * dying screen.
     */
    public static void launchPlayer(Activity context, List<MusicInfo> musicList, int musicId) {
        if (context != null && !context.isFinishing()) {
            Intent intent = PlayMusicActivity.createPlayIntent(context, musicList, musicId);
            PlayMusicActivity.startActivityWithTransition(context, intent);
        }
    }

    /**
     * Copies the tracks into a new ArrayList before storing them statically, so later adds or
     * removes on the caller's list do not change the player's list. Only the id travels in the
     * intent.
     */
    public static Intent createPlayIntent(Context context,
                                          List<MusicInfo> tracks, int musicId) {
        final Intent intent = new Intent(context, PlayMusicActivity.class);
        setMusicList(new ArrayList<>(tracks));
        intent.putExtra("MusicId", musicId);
        return intent;
    }

    /**
     * Single click handler registered with the delegate, dispatching on the clicked view's id.
     */
    private DataObserver<View> clickCallback = new DataObserver<View>() {
        @Override
        public void onChanged(View data) {
            switch (data.getId()) {
                case R.id.iv_play:
                    // The play button's selected state tracks whether audio is playing: unselected
                    // means paused, so a click resumes playback and restarts the timer; otherwise
                    // it pauses and stops the timer.
                    if (!data.isSelected()) {
                        data.setSelected(true);
                        PersistDataManager.getInstance().replay();
                        progressTimer.start();
                    } else {
                        data.setSelected(false);
                        PersistDataManager.getInstance().pause();
                        progressTimer.stop();
                    }
                    break;
                case R.id.iv_next:
                    // The skip runs on the thread pool while the timer is restarted at once on the
                    // UI thread, so ticks may briefly show the old track until the broadcast
                    // arrives.
                    TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "getPlayMode(): " + PersistDataManager.getInstance().getPlayMode());
                            // Marks the player as switching before the skip; bindEventListener and
                            // the previous-track path set it the same way.
                            PersistDataManager.getInstance().setSwitching(true);
                            // In mode 3 (single loop) playNextByMode would replay the same track, so
                            // skipToNext is used to actually advance.
                            if (PersistDataManager.getInstance().getPlayMode() == 3) {
                                PersistDataManager.getInstance().skipToNext();
                            } else {
                                PersistDataManager.getInstance().playNextByMode();
                            }
                        }
                    });
                    progressTimer.start();
                    break;
                case R.id.iv_pre:
                    TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
                        @Override
                        public void run() {
                            PersistDataManager.getInstance().setSwitching(true);
                            PersistDataManager.getInstance().playPrevious();
                        }
                    });
                    progressTimer.start();
                    break;
                case R.id.iv_model:
                    String tipText = "";
                    // Cycles modes 0 → 3 → 2 → 0 and shows the matching tip. Any other mode value
                    // is left unchanged and the toast shows an empty string.
                    switch (PersistDataManager.getInstance().getPlayMode()) {
                        case 0:
                            PersistDataManager.getInstance().setPlayMode(3);
                            tipText = getString(R.string.single_loop_play);
                            break;
                        case 2:
                            PersistDataManager.getInstance().setPlayMode(0);
                            tipText = getString(R.string.list_loop_play);
                            break;
                        case 3:
                            PersistDataManager.getInstance().setPlayMode(2);
                            tipText = getString(R.string.random_play);
                            break;
                    }
                    Toast toast = Toast.makeText(activity, tipText, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    viewDelegate.setPlayMode(PersistDataManager.getInstance().getPlayMode());
                    break;
                case R.id.iv_love:
                    // Favourites are keyed by the track id converted to a string; the click
                    // toggles membership and the button's selected state together.
                    String id = String.valueOf(PersistDataManager.getInstance().getCurrentMusic().id);
                    String toastText;
                    if (LoveSongManager.getInstance().getLoveSongIds().contains(id)) {
                        LoveSongManager.getInstance().removeLoveSong(id);
                        viewDelegate.loveButton.setSelected(false);
                        toastText = getString(R.string.remove_music_from_love);
                    } else {
                        LoveSongManager.getInstance().addLoveSong(id);
                        viewDelegate.loveButton.setSelected(true);
                        toastText = getString(R.string.add_music_to_love);
                    }
                    // Raises the busy flag after every toggle, matching how removeCurrentFromQueue
                    // sets it when a favourite is dropped.
                    AllDataManager.getInstance().busy = true;
                    Toast loveToast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                    loveToast.setGravity(Gravity.CENTER, 0, 0);
                    loveToast.show();
                    break;
                case R.id.iv_back:
                    exitPlayer();
                    break;
                case R.id.iv_menu:
                    // The popup is built and anchored once on first use and reused for later
                    // clicks.
                    if (menuPopup == null) {
                        menuPopup = new MusicMenuPopup(activity);
                        menuPopup.anchorView(data).offset(-4.0F, -5.0F).dimEnabled(false).gravity(Gravity.BOTTOM)
                                .showAnim(null).dismissAnim(null);
                    }
                    menuPopup.show();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered with the activity stack here and removed in onDestroy, so the stack holds the
        // player only while it exists.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the list as given; createPlayIntent already passes a copy.
     */
    public static void setMusicList(List<MusicInfo> list) {
        Log.d(TAG, "setMusicList size:" + list.size());
        musicList = list;
    }

    @Override
    protected Class<PlayMusicDelegate> getDelegateClass() {
        return PlayMusicDelegate.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        activity = this;
        // With no list, for example after the process was recreated and the static field reset,
        // the activity finishes at once. In that case the receiver, gesture detector and timer are
        // never set up.
        if (musicList == null || musicList.size() == 0) {
            Logger.debug(TAG, "music data transfer error, mMusicList == null");
            finish();
            return;
        }
        // Keeps a local reference so the background task uses the list captured here even if
        // setMusicList is called again later.
        final List<MusicInfo> list = musicList;
        musicId = getIntent().getIntExtra("MusicId", 0);
        PersistDataManager.getInstance().setSwitching(true);
        viewDelegate.setCallback(clickCallback);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        playStateReceiver = new PlayStateReceiver();
        IntentFilter localIntentFilter = new IntentFilter("com.pelnemex.music.broadcast");
        localIntentFilter.addAction("com.pelnemex.music.broadcast");
        localBroadcastManager.registerReceiver(playStateReceiver, localIntentFilter);

        // Linear search for the requested id; if no track matches, position stays 0 and the first
        // track is shown. For ids [7, 12, 30] and musicId 12, position is 1.
        int position = 0;
        for (MusicInfo musicInfo : list) {
            if (musicInfo.id == musicId) {
                position = list.indexOf(musicInfo);
                break;
            }
        }
        MusicInfo music = list.get(position);
        Log.i(TAG, "Position: " + position);

        // Shows the mode saved by onPause on an earlier visit; the background task below applies
        // the same mode to the player.
        viewDelegate.setPlayMode(AppSettings.getInstance().getMusicPlayMode());
        viewDelegate.updateMusicInfo(music, false);
        gestureDetector = new GestureDetector(activity, flingListener);

        TaskExecutor.getPool("PlayMusicThreadPool").execute(new Runnable() {
            @Override
            public void run() {
                PersistDataManager.getInstance().setPlayMode(AppSettings.getInstance().getMusicPlayMode());
                PersistDataManager.getInstance().addMusicList(list);
                Log.e(TAG, "music_id:" + musicId);
                MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
                // Playback is switched only when nothing is current or the current track differs,
                // so reopening the player for the track already playing does not restart it.
                if (musicInfo == null || musicInfo.id != musicId) {
                    PersistDataManager.getInstance().playById(musicId);
                }

            }
        });
        viewDelegate.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here. For seekProgress 25 and a duration of
                // 200000 the label shows formatTime(50000).
                if (!updatingProgress) {
                    seekProgress = progress;
                    int duration = PersistDataManager.getInstance().getDuration();
                    viewDelegate.startTimeText.setText(MusicListUtils.formatTime(
                            seekProgress * duration / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updatingProgress = false;
                progressTimer.stop();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatingProgress = true;
                // State 2 is the one in which the play button is shown selected; in that state the
                // seek is done as pause, seek, replay, and otherwise only the position is moved.
                if (PersistDataManager.getInstance().getPlayState() == 2) {
                    PersistDataManager.getInstance().pause();
                    PersistDataManager.getInstance().seekTo(seekProgress);
                    PersistDataManager.getInstance().replay();
                } else {
                    PersistDataManager.getInstance().seekTo(seekProgress);
                }
                progressTimer.start();
            }
        });
        // Created after the listeners above, which only run after bindEventListener returns, so
        // they always find a timer.
        progressTimer = new MusicAdapter(getHandler());
        // In state 3 the play button starts unselected and no ticks run; in any other state the
        // button is selected and the timer starts.
        if (PersistDataManager.getInstance().getPlayState() == 3) {
            viewDelegate.playButton.setSelected(false);
        } else {
            viewDelegate.playButton.setSelected(true);
            progressTimer.start();
        }

    }

    @Override
    protected void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            // 256 is the progress timer tick. A zero or unknown duration resets the display so the
            // division below never divides by zero.
            case MusicAdapter.MSG_TICK:
                // Ticks can arrive after the views are gone, so each view is checked before use.
                if (viewDelegate != null && viewDelegate.seekBar != null &&
                        viewDelegate.startTimeText != null) {
                    int duration = PersistDataManager.getInstance().getDuration();
                    if (duration <= 0) {
                        viewDelegate.seekBar.setProgress(0);
                        viewDelegate.progressView.setProgress(0);
                        viewDelegate.startTimeText.setText(
                                MusicListUtils.formatTime(0L));
                    } else {
                        int currentPosition = PersistDataManager.getInstance().getPosition();
                        // Progress is a percentage of the duration: position 50000 of duration
                        // 200000 gives 25, which is set on both the seek bar and the progress
                        // view.
                        int progress = (currentPosition * 100) / duration;
                        viewDelegate.seekBar.setProgress(progress);
                        viewDelegate.progressView.setProgress(progress);
                        viewDelegate.startTimeText.setText(
                                MusicListUtils.formatTime(currentPosition));
                    }
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same exit as the back icon, so the timer and rotation stop and the
        // exit animation plays.
        exitPlayer();
    }

    /**
     * Drop-down menu with send and delete entries for the current track; it is created once by the
     * menu button.
     */
    private class MusicMenuPopup extends BasePopup<MusicMenuPopup> {
        private TextView sendButton;
        private TextView deleteButton;

        public MusicMenuPopup(Context context) {
            super(context);
            setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreatePopupView() {
            View view = View.inflate(mContext, R.layout.popup_music, null);
            sendButton = ButterKnife.findById(view, R.id.tv_send);
            deleteButton = ButterKnife.findById(view, R.id.tv_delete);
            return view;
        }

        /**
         * Listeners are reattached before every show; both entries dismiss the popup after acting.
         */
        @Override
        public void setUiBeforShow() {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The source type for the copy dialog comes from the path: a network URL is
                    // treated as an SMB device, anything else as the phone. An empty path shows a
                    // not-found toast and leaves the popup open.
                    if (PersistDataManager.getInstance().getCurrentMusic() != null) {
                        String smbPath = PersistDataManager.getInstance().getCurrentMusic().path;
                        if (TextUtils.isEmpty(smbPath)) {
                            ToastUtil.showToast(activity, R.string.file_not_exist);
                            return;
                        }

                        if (URLUtil.isNetworkUrl(smbPath)) {
                            showTransferMenu(DeviceType.SMB_DEV);
                        } else {
                            showTransferMenu(DeviceType.PHONE);
                        }
                    }
                    dismiss();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                    dismiss();
                }
            });

        }
    }

    /**
     * Stops the progress ticks and the cover rotation before finishing, then replaces the default
     * exit animation with popup_exit.
     */
    private void exitPlayer() {
        progressTimer.stop();
        viewDelegate.stopRotation();
        finish();
        overridePendingTransition(0, R.anim.popup_exit);
    }

    /**
     * Maps the action code chosen in the copy dialog to one of four transfer methods: 33 and 36
     * send locally, 35 sends from SMB, 37 and 40 move locally, and 39 moves from SMB. Any other
     * code does nothing.
     */
    private void showTransferMenu(DeviceType sourceMode) {
        CopyDialogs.show(this, sourceMode, new CopyDialogs.ActionCallback() {
            @Override
            public void onAction(int which) {
                switch (which) {
                    case 33:
                    case 36:
                        sendLocalToPhone();
                        break;
                    case 35:
                        sendSmbToPhone();
                        break;
                    case 37:
                    case 40:
                        moveLocalToPhone();
                        break;
                    case 39:
                        moveSmbToPhone();
                        break;
                }

            }
        });
    }

    /**
     * Copies the current local track as a one-item list; the empty result callback means a send
     * does not touch the queue.
     */
    public void sendLocalToPhone() {
        AudioItem item = toLocalMediaItem(PersistDataManager.getInstance().getCurrentMusic());
        List<AudioItem> objects = new ArrayList<>();
        objects.add(item);
        CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int size) {

            }
        });
        logic.copyToDevice(objects, 3, false);
    }

    /**
     * Same as sendLocalToPhone, but the last argument is true; when size reports at least one
     * item, the track is taken out of the queue and its file deleted without user feedback.
     */
    public void moveLocalToPhone() {
        AudioItem item = toLocalMediaItem(PersistDataManager.getInstance().getCurrentMusic());
        List<AudioItem> objects = new ArrayList<>();
        objects.add(item);
        CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int size) {
                if (size > 0) {
                    updateCurrentMusic(true, false);
                }
            }
        });
        logic.copyToDevice(objects, 3, true);
    }

    /**
     * SMB counterpart of sendLocalToPhone; the item comes from toSambaFile and is null if the SMB
     * path could not be opened.
     */
    public void sendSmbToPhone() {
        SmbFileInfo item = toSambaFile(PersistDataManager.getInstance().getCurrentMusic());
        List<SmbFileInfo> objects = new ArrayList<>();
        objects.add(item);
        CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int size) {

            }
        });
        logic.copyToPhone(objects, 3, false);
    }

    /**
     * SMB move: after a non-zero result the track is removed from the queue and its remote file
     * deleted, as in moveLocalToPhone.
     */
    public void moveSmbToPhone() {
        SmbFileInfo item = toSambaFile(PersistDataManager.getInstance().getCurrentMusic());
        List<SmbFileInfo> objects = new ArrayList<>();
        objects.add(item);
        CopyLogic logic = new CopyLogic(activity);
        logic.setCallback(new CopyLogic.CopyResultCallback() {
            @Override
            public void onResult(int size) {
                if (size > 0) {
                    updateCurrentMusic(true, false);
                }
            }
        });
        logic.copyToPhone(objects, 3, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the mode on every pause, so a mode changed with the model button is restored on
        // the next launch by bindEventListener.
        AppSettings.getInstance().setMusicPlayMode(PersistDataManager.getInstance().getPlayMode());
    }

    /**
     * Shared by the delete dialog (delete depends on the track type, userAction true) and the move
     * callbacks (delete true, userAction false). Only user actions get a toast when there is no
     * current track.
     */
    private void updateCurrentMusic(boolean delete, boolean userAction) {
        MusicInfo currentMusicInfo = PersistDataManager.getInstance().getCurrentMusic();
        if (currentMusicInfo == null) {
            if (userAction) {
                ToastUtil.showToast(activity, R.string.file_not_exist);
            }
            return;
        }
        removeCurrentFromQueue(currentMusicInfo);
        if (delete) {
            deleteMusicFile(currentMusicInfo, userAction);
        }

    }

    /**
     * Drops the track from the player's queue and the favourites, then advances playback.
     */
    private void removeCurrentFromQueue(MusicInfo musicInfo) {
        // Sets `paused` for network paths and `ready` for local ones on AllDataManager; busy is
        // raised only when the track really was a favourite.
        if (URLUtil.isNetworkUrl(musicInfo.path)) {
            AllDataManager.getInstance().paused = true;
        } else {
            AllDataManager.getInstance().ready = true;
        }
        String id = String.valueOf(musicInfo.id);
        if (LoveSongManager.getInstance().removeLoveSong(id)) {
            AllDataManager.getInstance().busy = true;
        }
        // In state 3 the switching flag is cleared before advancing, while in other states it is
        // left unchanged.
        if (PersistDataManager.getInstance().getPlayState() == 3) {
            PersistDataManager.getInstance().setSwitching(false);
        }
        // The list is edited and then handed back through addMusicList so the player works from
        // the shortened queue.
        List<MusicInfo> musicList = PersistDataManager.getInstance().getMusicList();
        musicList.remove(musicInfo);
        PersistDataManager.getInstance().addMusicList(musicList);
        int playMode = PersistDataManager.getInstance().getPlayMode();
        // single-loop mode would replay the removed track, so advance in list mode and restore afterwards
        if (playMode == 3) {
            PersistDataManager.getInstance().setPlayMode(0);
        }
        PersistDataManager.getInstance().playNextByMode();
        PersistDataManager.getInstance().setPlayMode(playMode);
    }

    /**
     * Deletion runs on the shared executor, so the file may still exist when updateCurrentMusic
     * returns.
     */
    private void deleteMusicFile(final MusicInfo info, final boolean userAction) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "delete smbPath:" + info.path);
                    // Network paths are converted to an SMB URL and deleted through jcifs; local
                    // files are deleted directly.
                    if (URLUtil.isNetworkUrl(info.path)) {
                        String smbPath = SmbUrlUtil.fromHttpUrl(info.path);
                        new SmbFile(smbPath).delete();
                    } else {
                        File file = new File(info.path);
                        // The media scanner is told about the path only after a successful local
                        // delete; a failed File.delete returns false without throwing, so it gives
                        // no toast.
                        if (file.delete()) {
                            MediaScanner.scanFiles(getApplicationContext(),
                                    new String[]{info.path}, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (userAction) {
                        // Runs off the UI thread; ToastUtil.showDeleteFailedToast is called from here
                        // unchanged.
                        ToastUtil.showDeleteFailedToast(activity);
                    }
                }
            }
        });
    }

    /**
     * Looks up the current track at click time; with no track, a not-found toast is shown and no
     * dialog opens.
     */
    public void showDeleteDialog() {
        MusicInfo musicInfo = PersistDataManager.getInstance().getCurrentMusic();
        if (musicInfo == null) {
            ToastUtil.showToast(activity, R.string.file_not_exist);
            return;
        }
        // For nFrom 5 the dialog uses the cancel-love title, and confirming removes the track from
        // the queue and favourites without deleting its file; for other tracks the file is deleted
        // too.
        final boolean isLova = musicInfo.nFrom == 5;
        int titleResId = isLova ? R.string.dialog_cancel_love_hint : R.string.dialog_delete_hint;
        deleteDialog = new ConfirmDialog(activity);
        deleteDialog.setTitle(titleResId);
        deleteDialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                updateCurrentMusic(!isLova, true);
            }
        });
        deleteDialog.show();
    }

    /**
     * Converts the HTTP-form path back to an SMB URL; any failure opening it returns null instead
     * of throwing.
     */
    public SmbFileInfo toSambaFile(MusicInfo musicInfo) {
        String path = SmbUrlUtil.fromHttpUrl(musicInfo.path);
        Log.d(TAG, "MusicInfoToSambaFile path:" + path);
        try {
            SmbFile smbFile = new SmbFile(path);
            return new SmbFileInfo(smbFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a transfer item from the track's fields; size comes from File.length, which is 0 when
     * the file does not exist locally.
     */
    public AudioItem toLocalMediaItem(MusicInfo music) {
        AudioItem audioItem = new AudioItem();
        audioItem.id = String.valueOf(music.id);
        audioItem.title = music.title;
        audioItem.duration = music.duration;
        audioItem.path = music.path;
        File file = new File(music.path);
        audioItem.size = file.length();
        audioItem.artist = music.artist;
        audioItem.album = music.album;
        return audioItem;
    }

    private GestureDetector.OnGestureListener flingListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float gestureX = e2.getX() - e1.getX();
                    float gestureY = e2.getY() - e1.getY();
                    if (gestureX > GlobalApplication.screenWidth / 5) {
                        switchTrack(PlayMusicActivity.this.directionRight);
                    } else if (gestureX < -GlobalApplication.screenWidth / 5) {
                        switchTrack(PlayMusicActivity.this.directionLeft);
                    }
                    return true;
                }
            };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches on the activity go to the gesture detector, which is created in
        // bindEventListener.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Mirrors the previous and next buttons, but runs the player calls directly on the calling
     * thread instead of the thread pool.
     */
    public void switchTrack(int direction) {
        switch (direction) {
            case directionRight:
                Log.d(TAG, "go right");
                PersistDataManager.getInstance().setSwitching(true);
                PersistDataManager.getInstance().playPrevious();
                progressTimer.start();
                break;
            case directionLeft:
                Log.d(TAG, "go right");
                Log.d(TAG, "playMode: " + PersistDataManager.getInstance().getPlayMode());
                PersistDataManager.getInstance().setSwitching(true);
                // As with the next button, mode 3 uses skipToNext so the track really changes.
                if (PersistDataManager.getInstance().getPlayMode() == 3) {
                    PersistDataManager.getInstance().skipToNext();
                } else {
                    PersistDataManager.getInstance().playNextByMode();
                }
                progressTimer.start();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
        // The manager is set only when bindEventListener got past the empty-list check, so it is
        // null exactly when no receiver was registered.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(playStateReceiver);
        }
    }

    /**
     * Reacts to player broadcasts that carry a play state and, optionally, a bundle with the
     * current track.
     */
    private class PlayStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelnemex.music.broadcast")) {
                MusicInfo musicInfo = new MusicInfo();
                // A missing state extra becomes -1, which finishes the activity.
                int state = intent.getIntExtra("PLAY_STATE_NAME",
                        -1);

                Bundle bundle = intent.getBundleExtra("music");
                if (bundle != null) {
                    // Without a bundle the view is updated from an empty MusicInfo created above.
                    musicInfo = bundle.getParcelable("music");
                }
                // Broadcasts can arrive while the activity is closing, so views are touched only
                // while it is live and still has a delegate.
                if (PlayMusicActivity.this.isFinishing() || !PlayMusicActivity.this.hasDelegate()) {
                    return;
                }
                Log.d(TAG, "onReceive playState:" + state);
                switch (state) {
                    case 1:
                        // State 1 updates the shown track and restarts the progress timer.
                        viewDelegate.updateMusicInfo(musicInfo, false);
                        //播放状态改变时重置进度条定时器
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;
                    // States 2 and 3 switch the play button, title scrolling and cover rotation on
                    // and off together.
                    case 2:

                        viewDelegate.playButton.setSelected(true);
                        viewDelegate.titleText.startScroll();
                        viewDelegate.startRotation();
                        break;
                    case 3:
                        viewDelegate.playButton.setSelected(false);
                        viewDelegate.titleText.stopScroll();
                        viewDelegate.stopRotation();
                        break;
                    case -1:
                        finish();
                        break;
                }
            }
        }
    }
}
