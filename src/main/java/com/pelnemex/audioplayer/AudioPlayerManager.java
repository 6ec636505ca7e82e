package com.pelnemex.audioplayer;

import android.app.Notification;
import android.content.Context;

/**
 * Holds the music notification that the music service posts.
 */
public class AudioPlayerManager {

    private Context context;
    private Notification notification;

    /**
     * The holder class is loaded on first use, which makes creating the instance lazy and
     * thread-safe.
     */
    private static class SingletonHolder {
        public static final AudioPlayerManager INSTANCE = new AudioPlayerManager();
    }

    private AudioPlayerManager() {
    }

    public static AudioPlayerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Keeps the application context, so the singleton never holds on to an activity.
     */
    public AudioPlayerManager init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    /**
     * Only keeps the notification; the service posts it when asked (RemoteMusicService.release).
     */
    public AudioPlayerManager setNotification(Notification notification) {
        this.notification = notification;
        return this;
    }

    /**
     * Null until setNotification is called; release() then posts nothing.
     */
    public Notification getNotification() {
        return notification;
    }
}
