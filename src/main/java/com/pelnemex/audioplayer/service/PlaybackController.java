/*
 * Drives one MediaPlayer through a playlist and reports its state to the app by local broadcast.
 * playAt resets the player, sets the track path and prepares asynchronously; onPrepared starts
 * playback, takes audio focus, and pauses again if startRightNow is false. Two timers watch for
 * stalls, one counting seconds with no buffering progress and one counting seconds with the
 * position stuck at zero, and each calls notifyError after about maxBufferWait ticks. playState is
 * the int all methods share: -1 idle or empty, -2 preparing or released, 0 error, 1 prepared, 2
 * playing, 3 paused, 4 track finished. Completion and audio-focus callbacks feed back into
 * playNextByMode, pause and replay.
 */
package com.pelnemex.audioplayer.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnemex.audioplayer.util.MusicListUtils;
import com.pelnemex.audioplayer.model.MusicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Music Player
 */

public class PlaybackController implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {
    private String tag = "MusicControl";
    private MediaPlayer mediaPlayer;
    private int playState; // 开始时 -1

    /**
     * Non-null only while a buffering watch is scheduled; cancelBufferTimer nulls it so the next
     * startBufferTimer creates a new one.
     */
    private Timer bufferTimer;
    private int bufferWaitCount; // 缓冲等待次数
    private int bufferPercent; //缓冲百分比
    private int playIndex;
    private int playMode;
    /**
     * Set in broadcastState from the track at playIndex; playById compares against it to tell a
     * play/pause toggle from a new track.
     */
    private int playingId; // 上一次播放音乐的ID
    private MusicInfo currentMusic;
    private List<MusicInfo> playList = new ArrayList<>();
    private int audioFocus = 0; //播放焦点 0 为无焦点 1 为可降低音量 2为有焦点
    private final AudioManager audioManager;
    LocalBroadcastManager broadcastManager;
    /**
     * Prepared state, broadcast in onPrepared just before start.
     */
    private final int startFlag = 1; // 进入播放状态

    private Timer positionTimer; // 检测mediaPlayer是否清开始播放
    private int positionZeroCount;
    private boolean startRightNow = true;
    /**
     * Counted in timer ticks, which fire 500 ms after scheduling and then every 1000 ms. The
     * buffer timer fails on its 14th idle tick (count > 13, about 13.5 s); the position timer
     * fails on its 13th zero tick (about 12.5 s).
     */
    private int maxBufferWait = 13;
    /**
     * Cached in onPrepared and refreshed by getDuration while playing.
     */
    private int duration = 0;
    private Context context;
    private Random random;

    /**
     * The Random is seeded with the clock so shuffle order differs between runs.
     */
    public PlaybackController(Context context) {

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        initPlayer();
        playMode = 0;
        playState = -1;
        playIndex = -1;
        playingId = -1;
        this.context = context;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    public void setStartRightNow(boolean startRightNow) {
        this.startRightNow = startRightNow;
    }

    /**
     * Builds a new MediaPlayer with all listeners attached; resetPlayer calls it again after
     * releasing the old player, so every listener must be registered here.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setAuxEffectSendLevel(1.0f);
        mediaPlayer.setOnBufferingUpdateListener(
                new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        Log.d(tag, "percent" + percent);
                        // Any nonzero value makes the buffer timer cancel itself on its next tick.
                        bufferPercent = percent;
                    }
                }
        );
        mediaPlayer.setOnInfoListener(
                new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.d(tag, "onInfo what:" + what + "extra:" + extra);
                        return false;
                    }
                }
        );
        mediaPlayer.setOnCompletionListener(this);
        // called once mediaPlayer.prepare() or prepareAsync() completes
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                Log.d(tag, "onPrepared! StartRightNow:" + startRightNow);
                playState = startFlag;
                broadcastState();
                cancelBufferTimer();
                duration = mediaPlayer.getDuration();
                mediaPlayer.start();
                requestAudioFocus();
                playState = 2;
                broadcastState();
                startPositionTimer();
                // pause() sees state 2 here, so it pauses, gives up focus and broadcasts 3;
                // listeners thus receive 1, 2 and then 3.
                if (!startRightNow) {
                    pause();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(tag, "onError! what: " + what + ", extra: " + extra);
                cancelBufferTimer();
                notifyError();
                // Returning false makes MediaPlayer also call onCompletion; onCompletion returns
                // early because notifyError has just set state 0.
                return false;
            }
        });
    }

    /**
     * Returns false rather than throwing when the player is in a state that forbids isPlaying, or
     * when mediaPlayer is null.
     */
    private boolean isPlayingSafe() {
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void stopSafe() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the error listener and from both watch timers (on the Timer threads). It
     * returns the player to idle and broadcasts state 0.
     */
    private void notifyError() {
        Log.d(tag, "doErrorNotify");

        if (isPlayingSafe()) {
            stopSafe();
        }

        try {
            mediaPlayer.reset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        playState = 0;
        broadcastState();
    }

    /**
     * The wait count is reset even if a timer already exists. playAt cancels the timer first, so
     * each new track gets a fresh timer.
     */
    private void startBufferTimer() {
        bufferWaitCount = 0;
        if (bufferTimer == null) {
            bufferTimer = new Timer();
            bufferTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // playAt zeroes bufferPercent, so 0 here means that no buffering
                            // update has arrived for this track yet.
                            if (bufferPercent == 0) {
                                bufferWaitCount++;
                                if (bufferWaitCount > maxBufferWait) {
                                    cancelBufferTimer();
                                    notifyError();
                                }
                            } else {
                                cancelBufferTimer();
                            }
                        }
                    }, 500, 1000);
        }
    }

    private void cancelBufferTimer() {
        if (bufferTimer != null) {
            bufferTimer.cancel();
            bufferTimer = null;
        }
    }

    private void startPositionTimer() {
        positionZeroCount = 0;
        if (positionTimer == null) {
            positionTimer = new Timer();
            positionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Stays -1 when not playing, so ticks while paused neither count toward the
                    // error nor stop the timer.
                    int position = -1;
                    if (isPlayingSafe()) {
                        position = mediaPlayer.getCurrentPosition();
                    }
                    Log.d(tag, "position:" + position);
                    if (position == 0) {
                        positionZeroCount++;
                    } else if (position > 0) {
                        cancelPositionTimer();
                    }
                    if (positionZeroCount >= maxBufferWait) {
                        cancelPositionTimer();
                        notifyError();
                    }
                }
            }, 500, 1000);
        }
    }

    private void cancelPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Replaces the player with a freshly built one from initPlayer after resetting and releasing
     * the old one.
     */
    private void resetPlayer() {
        if (mediaPlayer != null) {
            if (isPlayingSafe()) {
                stopSafe();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        initPlayer();
    }

    public void release() {
        // Both timers are cancelled first, so no further ticks are scheduled against a player
        // about to be released and nulled.
        cancelBufferTimer();
        cancelPositionTimer();
        Log.e(tag, "release()");
        if (mediaPlayer != null) {
            if (playState != -1
                    && isPlayingSafe()) {
                stopSafe();
                Log.e(tag, "release() 2");
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playState = -2;
        abandonAudioFocus();
    }

    /**
     * Skips the request when full focus is already held; if the request is denied, audioFocus
     * stays as it was and playback carries on.
     */
    private void requestAudioFocus() {
        Log.d(tag, "tryToGetAudioFocus");
        if (audioFocus != 2) {
            int status = audioManager.requestAudioFocus(
                    PlaybackController.this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 2;
            }
        }
    }

    private void abandonAudioFocus() {
        Log.d(tag, "giveUpAudioFocus");
        // Only full focus (2) is abandoned; a ducked state (1) is left as it is.
        if (audioFocus == 2
                && audioManager.abandonAudioFocus(this) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = 0;
        }
    }

    public boolean playById(int musicId) {
        int position = MusicListUtils.getPositionById(playList, musicId);
        Log.e(tag, "playById: " + musicId + ", position: " + position);
        // playIndex takes the looked-up position before the check, so it is updated even on a
        // toggle.
        playIndex = position;
        // Same track and state 1, 2 or 3: resume if it is not sounding, otherwise pause. Any other
        // case prepares the track from scratch. The method returns true in both cases.
        if (playingId == musicId && (playState == 1 || playState == 2 || playState == 3)) {
            if (!isPlayingSafe()) {
                requestAudioFocus();
                mediaPlayer.start();
                playState = 2;
                broadcastState();
            } else {
                pause();
            }
            return true;
        }
        playAt(position);
        return true;
    }

    public boolean replay() {
        Log.e(tag, "replay");
        // Resumes only from prepared (1) or paused (3); from any other state it returns false and
        // leaves the player alone.
        switch (playState) {
            case 1:
            case 3:
                mediaPlayer.start();
                requestAudioFocus();
                playState = 2;
                broadcastState();
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean pause() {
        Log.d(tag, "pause");
        switch (playState) {
            case 2:
                // State can read 2 while a new track is still preparing (see onCompletion), so the
                // player is paused only if it is actually sounding; state still becomes 3.
                if (isPlayingSafe()) {
                    mediaPlayer.pause();
                }
                abandonAudioFocus();
                playState = 3;
                broadcastState();
                return true;
        }
        return false;
    }

    public boolean skipToPrevious() {
        Log.d(tag, "prev");
        // Refused while idle (-1) or preparing/released (-2). Otherwise it steps back with wrap,
        // e.g. index 0 in a 5-track list gives -1, which wraps to 4.
        switch (playState) {
            case -1:
            case -2:
                return false;
        }
        playIndex--;
        playIndex = wrapIndex(playIndex);
        playAt(playIndex);
        return true;
    }

    public void restartOrPrevious() {
        Log.d(tag, "playPerv");
        // In mode 2 it picks a random track, falling back to 0 on an empty list; every other mode
        // steps to the previous index.
        if (playMode != 2) {
            skipToPrevious();
        } else {
            int pos = randomIndex();
            if (pos != -1) {
                playIndex = pos;
            } else {
                playIndex = 0;
            }
            playAt(playIndex);
        }
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public boolean skipToNext() {
        Log.d(tag, "next");
        switch (playState) {
            case -1:
            case -2:
                return false;
        }
        playIndex++;
        playIndex = wrapIndex(playIndex);
        playAt(playIndex);
        return true;
    }

    /**
     * Corrects only one step out of range: with size 5, index 5 becomes 0 and index -1 becomes 4.
     */
    private int wrapIndex(int index) {
        if (index < 0)
            index = playList.size() - 1;
        if (index >= playList.size())
            index = 0;
        return index;
    }

    public void onTrackRemoved(int playlistIndex) {
        // Removing a track before the current one shifts the index left, e.g. playing 3 and
        // removing 1 gives 2. Removing the current track leaves the index pointing at its
        // successor.
        if (playlistIndex + 1 <= playIndex) playIndex--;
        if (playIndex < 0) playIndex = 0;
    }

    public int getPosition() {
        try {
            // Milliseconds, read from the player only while playing or paused; other states report
            // 0.
            switch (playState) {
                case 2:
                case 3:
                    return mediaPlayer.getCurrentPosition();
                default:
                    return 0;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int getDuration() {
        // States in which no prepared track exists report 0.
        switch (playState) {
            case 0:
            case -1:
            case -2:
            case 4:
                return 0;
        }

        // Duration is cached when a track is prepared and refreshed while playing; otherwise the
        // last cached value is returned.
        if (isPlayingSafe()) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    public boolean seekToPercent(int percent) {
        switch (playState) {
            case -2:
            case -1:
            case 4:
            case 0:
                return false;

        }
        percent = clampPercent(percent);
        int duration = getDuration();
        // Multiplies before dividing so small percentages keep their precision, e.g. 50% of 240000
        // ms gives 120000.
        int pos = percent * duration / 100;
        mediaPlayer.seekTo(pos);
        return true;
    }

    public void setPlayIndex(int playlistPosition) {
        playIndex = playlistPosition;
    }

    /**
     * The list is copied into the internal list. A non-empty list leaves playIndex and state
     * untouched, so callers set the index separately; an empty list fully resets and rebuilds the
     * player.
     */
    public void setPlaylist(List<MusicInfo> list) {
        playList.clear();
        playList.addAll(list);
        int size = playList.size();
        if (size == 0) {
            playState = -1;
            playIndex = -1;
            currentMusic = null;
            playingId = -1;
            if (isPlayingSafe()) {
                mediaPlayer.pause();
            }
            stopSafe();
            resetPlayer();
            abandonAudioFocus();
            broadcastState();
        }
    }

    private void playAt(int pos) {
        cancelBufferTimer();
        cancelPositionTimer();
        bufferPercent = 0;
        // playIndex is set before the lookup; an out-of-range pos throws from get, lands in the
        // catch with state 0, and broadcastState then clamps the index to 0.
        playIndex = pos;

        try {
            String url = playList.get(pos).path;
            mediaPlayer.reset();

            // Marks preparation, which makes skip and seek refuse until onPrepared moves the state
            // on.
            playState = -2;
            Log.d(tag, "prepare reset play?:" + isPlayingSafe());

            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            startBufferTimer();
        } catch (Exception e) {
            Log.e(tag, "prepare exception:" + e.getLocalizedMessage());
            playState = 0;
            broadcastState();
        }
    }

    public void broadcastState() {
        Log.d(tag, "sendBroadCast");
        // Out-of-range indexes are clamped to 0 here, which also changes the stored playIndex.
        if (playIndex >= playList.size() || playIndex < 0) {
            playIndex = 0;
        }
        Intent intent = new Intent("com.pelnemex.music.broadcast");
        intent.putExtra("PLAY_STATE_NAME", playState);
        intent.putExtra("PLAY_MUSIC_INDEX", playIndex);
        intent.putExtra("music_num", playList.size());

        if (playState != -1 && playList.size() > 0) {
            Bundle bundle = new Bundle();
            // currentMusic and playingId are updated only here, so they follow the last broadcast
            // rather than the last playAt.
            currentMusic = playList.get(playIndex);
            playingId = currentMusic.id;
            bundle.putParcelable("music", currentMusic);
            intent.putExtra("music", bundle);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public int getPlayingId() {
        return playingId;
    }

    public MusicInfo getCurrentMusic() {
        return currentMusic;
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * 循环模式
     *
     * @return 0:列表循环 1:顺序播放 2:随机播放  3:单曲循环  4:单曲播放
     */
    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        // Values outside 0 to 4 are ignored and the current mode is kept.
        switch (playMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.playMode = playMode;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the internal list itself, so caller edits change what plays.
     */
    public List<MusicInfo> getPlayList() {
        return playList;
    }

    public void playNextByMode() {
        Log.d(tag, "playModelNext");
        switch (playMode) {
            case 0:  //列表循环
                skipToNext();
                break;
            case 1: // 顺序播放
                // At the last index, mode 1 prepares the same track again rather than wrapping to
                // the first.
                if (playIndex != playList.size() - 1) {
                    skipToNext();
                } else {
                    playAt(playIndex);
                }
                break;
            case 2:  //随机播放
                int pos = randomIndex();
                if (pos != -1) {
                    playIndex = pos;
                } else {
                    playIndex = 0;
                }
                Log.d(tag, "mCurPlayIndex:" + playIndex);
                playAt(playIndex);
                break;
            // Mode 3 rewinds and resumes: pause moves 2 to 3, the seek is allowed in 3, and replay
            // moves 3 back to 2.
            case 3: //单曲循环
                pause();
                seekToPercent(0);
                replay();
                break;
            // Mode 4 leaves the finished track paused at its start.
            case 4:
                pause();
                seekToPercent(0);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg) {
        Log.d(tag, "onCompletion");
        if (playState == 0) {
            return;
        }
        playNextByMode();
        int nextState = playState;
        // State 4 is broadcast once so listeners learn that the track ended.
        playState = 4;
        broadcastState();
        // Unless the mode left the track paused, state is set to 2 without a broadcast, while the
        // new track may still be preparing.
        playState = (nextState == 3) ? 3 : 2;
    }

    private int randomIndex() {
        int size = playList.size();
        if (size == 0) {
            return -1;
        } else {
            // The remainder lies strictly between -size and size, so its absolute value is a valid
            // index, e.g. -7 % 5 = -2 gives 2.
            return Math.abs(random.nextInt() % size);
        }
    }

    public void exit() {
        Log.e(tag, "exit()");
        // Unlike release, mediaPlayer is not set to null, so later calls reach a released player.
        playState = -2;
        if (mediaPlayer != null) {
            stopSafe();
            mediaPlayer.release();
        }
        playIndex = -1; // 默认设置为空
        abandonAudioFocus();
        // Clearing the list makes later index-based calls find nothing to play.
        playList.clear();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(tag, "onAudioFocusChange. focusChange=" + focusChange);
        // Full gain maps to 2, a duckable loss to 1 and any other loss to 0; applyAudioFocus then
        // acts on the new value.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = 2;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ?
                    1 :
                    0;
        } else {
            Log.e(tag, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        applyAudioFocus();
    }

    private void applyAudioFocus() {
        Log.d(tag, "configMediaPlayerState. mAudioFocus=" + audioFocus);
        // With no focus, playback pauses only if it is playing; with duck focus the volume drops
        // to 20%.
        if (audioFocus == 0) {
            // No audio focus and can't duck: pause if currently playing
            if (playState == 2) {
                pause();
            }
        } else if (audioFocus == 1) {
            // does not have focus, but can duck
            mediaPlayer.setVolume(0.2f, 0.2f);
        } else {
            // we have full audio focus
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(1.0f, 1.0f); //we can be loud
            }
            // Regaining full focus resumes from state 1 or 3, whatever caused the pause; from any
            // other state replay does nothing.
            replay();
        }
    }

    /**
     * Forces the value into 0..100, e.g. -5 gives 0 and 150 gives 100.
     */
    private int clampPercent(int percent) {
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        return percent;
    }
}
