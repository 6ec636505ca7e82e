package com.pelnemex.audioplayer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.pelnemex.audioplayer.AudioPlayerManager;
import com.pelnemex.audioplayer.aidl.RemoteMusicService;
import com.pelnemex.audioplayer.model.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound music service: runs a PlaybackController and takes the music notification's
 * next/previous/pause/exit broadcasts.
 */
public class MediaService extends Service {

    // The notification slot shared with the web service's foreground notification.
    public static final int NOTIFY_ID = 19999;

    private PlaybackController controller;

    /**
     * Built before onCreate, but handed out only from onBind, which runs after onCreate has set
     * the controller.
     */
    private final RemoteMusicService.RemoteMusicServiceStub binder = new RemoteMusicService.RemoteMusicServiceStub() {
        @Override
        public void setMusicList(List<MusicInfo> list) {
            controller.setPlaylist(list);
        }

        @Override
        public void getMusicList(List<MusicInfo> out) {
            out.addAll(controller.getPlayList());
        }

        @Override
        public boolean playById(int id) {
            return controller.playById(id);
        }

        @Override
        public boolean skipToNext() {
            return controller.skipToNext();
        }

        @Override
        public boolean skipToPrevious() {
            return controller.skipToPrevious();
        }

        @Override
        public void playPrevious() {
            controller.restartOrPrevious();
        }

        @Override
        public boolean replay() {
            return controller.replay();
        }

        @Override
        public boolean pause() {
            return controller.pause();
        }

        @Override
        public boolean seekTo(int percent) {
            return controller.seekToPercent(percent);
        }

        @Override
        public void setStartRightNow(boolean startRightNow) {
            controller.setStartRightNow(startRightNow);
        }

        @Override
        public void playNextByMode() {
            controller.playNextByMode();
        }

        @Override
        public boolean removeMusic(int position) {
            List<MusicInfo> list = controller.getPlayList();
            // An out-of-range position returns false and leaves both the list and the controller
            // untouched.
            if (position < 0 || position >= list.size()) {
                return false;
            }
            list.remove(position);
            // Called only after the entry is gone from the list.
            controller.onTrackRemoved(position);
            return true;
        }

        @Override
        public void setPlayMode(int mode) {
            controller.setPlayMode(mode);
        }

        @Override
        public int getPlayMode() {
            return controller.getPlayMode();
        }

        @Override
        public int getPlayIndex() {
            return controller.getPlayIndex();
        }

        @Override
        public int getPlayState() {
            return controller.getPlayState();
        }

        @Override
        public int getPosition() {
            return controller.getPosition();
        }

        @Override
        public int getDuration() {
            return controller.getDuration();
        }

        @Override
        public int getPlayingId() {
            return controller.getPlayingId();
        }

        @Override
        public MusicInfo getCurrentMusic() {
            return controller.getCurrentMusic();
        }

        @Override
        public void sendBroadcast() {
            controller.broadcastState();
        }

        /**
         * Ends this queue; the player is released, so a new controller takes the next one.
         */
        @Override
        public void exit() {
            controller.exit();
            // Later calls through the binder go to the new controller.
            controller = new PlaybackController(MediaService.this);
        }

        @Override
        public void release() {
            Notification notification = AudioPlayerManager.getInstance().getNotification();
            // Nothing is posted until AudioPlayerManager has a notification.
            if (notification != null) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(NOTIFY_ID, notification);
            }
        }
    };

    /**
     * The notification's buttons. Exit empties the queue, which broadcasts state -1; the
     * listeners of that state then end playback (MusicNotificationManager calls exit).
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only matches intents that carry one of these actions, so getAction is
            // never null here.
            switch (intent.getAction()) {
                case "com.pelnemex.music.next.broadcast":
                    controller.skipToNext();
                    break;
                case "com.pelnemex.music.pre.broadcast":
                    controller.skipToPrevious();
                    break;
                case "com.pelnemex.music.pause.broadcast":
                    // State 2 pauses; any other state resumes, so the one button toggles.
                    if (controller.getPlayState() == 2) {
                        controller.pause();
                    } else {
                        controller.replay();
                    }
                    break;
                case "com.pelnemex.music.exit.broadcast":
                    // Exit empties the queue and does not stop the service.
                    controller.setPlaylist(new ArrayList<MusicInfo>());
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The controller exists before the receiver is registered, so no broadcast finds it null.
        controller = new PlaybackController(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnemex.music.next.broadcast");
        filter.addAction("com.pelnemex.music.pre.broadcast");
        filter.addAction("com.pelnemex.music.pause.broadcast");
        filter.addAction("com.pelnemex.music.exit.broadcast");
        // The notification's intents are the app's own, so the receiver need not be exported.
        if (Build.VERSION.SDK_INT >= 33) {
            // The flag argument exists only from API 33.
            registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late button press away from a released controller.
        unregisterReceiver(controlReceiver);
        controller.release();
        super.onDestroy();
    }
}
