/*
 * Builds and updates the app's notifications: a plain foreground notification for the running
 * service, and a custom music-control notification with previous, play/pause, next and close
 * buttons. startForeground stores its result in notificationState, which the receiver later
 * re-posts when playback exits. register must run before broadcasts arrive, because it sets
 * notificationManager and attaches MusicBroadcastReceiver to the local broadcast manager;
 * unregister detaches it again. When a broadcast reports play state 2 or 3, the receiver waits one
 * second, rebuilds the music notification on a worker thread and hands it to the audio player.
 */
package com.pelnemex.airmore.bridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.airmore.plus.R;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.airmoreplus.fileutil.ImageUtil;
import com.pelnemex.airmoreplus.fileutil.HandlerUtil;
import com.pelnemex.airmoreplus.ui.activity.HistoryPlayMusicActivity;
import com.pelnemex.airmoreplus.ui.activity.PlayMusicActivity;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.MediaService;
import com.pelnemex.audioplayer.service.PersistDataManager;

import java.util.List;

/**
 * Webservice 通知栏管理（播放中通知、音乐控制、前台通知）。
 */
public class MusicNotificationManager {

    private final String TAG = "WebServiceNotification";
    private NotificationManager notificationManager;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationState notificationState = null;
    private MusicBroadcastReceiver musicReceiver = new MusicBroadcastReceiver();
    /**
     * Counts consecutive playback failures (state 0); a state 1 broadcast resets it to zero.
     */
    private int failCount = 0;
    /**
     * Cap on automatic skips: once failCount reaches 5, further failures no longer skip tracks.
     */
    private final int TOTAL_COUNT = 5;

    private MusicNotificationManager() {
    }

    private static class SingletonHolder {
        public static final MusicNotificationManager INSTANCE = new MusicNotificationManager();
    }

    public static MusicNotificationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 构建 webservice 的前台通知。
     */
    public NotificationState startForeground(Context context) {
        // A new state object replaces any earlier one, so the receiver's exit handling re-posts
        // the most recently built foreground notification.
        notificationState = new NotificationState();
        notificationState.notifyId = MediaService.NOTIFY_ID;
        // If building fails the exception is only logged, so the returned state can carry the id
        // with a null notification.
        buildForegroundNotification(context);
        return notificationState;
    }

    private void buildForegroundNotification(Context context) {
        try {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = createBroadcastIntent(context, "com.pelnemex.app.enter.broadcast");
            // FLAG_UPDATE_CURRENT lets a later build replace the extras of an existing
            // PendingIntent with the same action and request code, so old extras are not kept.
            PendingIntent enterIntent = PendingIntent.getBroadcast(context, 19999, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.mipmap.logo_am);
            // The large icon is set only on Lollipop and later; older versions show just the small
            // icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bitmap largeIcon = BitmapUtil.drawableToBitmap(context.getResources().getDrawable(R.mipmap.logo_am));
                mBuilder.setLargeIcon(largeIcon);
            }
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            mBuilder.setContentText(context.getString(R.string.notification_message));
            mBuilder.setContentIntent(enterIntent);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setAutoCancel(false);
            notificationState.notification = mBuilder.build();
            notificationState.notification.icon = R.mipmap.logo_am;
        } catch (Exception ex) {
            Logger.error(ex, "startForegroundNotification fail");
        }
    }

    /**
     * Builds synchronously from the persisted current track, so artwork loading runs on the
     * caller's thread; postMusicNotification is the asynchronous path.
     */
    public Notification getMusicNotification(Context context) {
        MusicInfo currentMusic = PersistDataManager.getInstance().getCurrentMusic();
        Bitmap bitmap = ImageUtil.getArtwork(currentMusic, false);
        return buildMusicNotification(context, currentMusic, bitmap);
    }

    public void register(Context context) {
        // notificationManager is assigned only here, so the receiver's exit branch depends on
        // register having run first.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter musicIntentFilter = new IntentFilter("com.pelnemex.music.broadcast");
        musicIntentFilter.addAction("com.pelnemex.music.broadcast");
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(musicReceiver, musicIntentFilter);
    }

    public void unregister(Context context) {
        localBroadcastManager.unregisterReceiver(musicReceiver);
    }

    /**
     * A null track is ignored. Otherwise artwork loading and building happen on a TaskExecutor
     * thread, and the result goes to the audio player instead of being posted here.
     */
    private void postMusicNotification(final Context context, final MusicInfo info) {
        if (info == null) {
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = ImageUtil.getArtwork(info, true);
                Notification notification = buildMusicNotification(context, info, bitmap);
                com.pelnemex.audioplayer.AudioPlayerManager.getInstance().setNotification(notification);
                PersistDataManager.getInstance().release();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private Notification buildMusicNotification(Context context, MusicInfo musicInfo, Bitmap bitmap) {
        Notification notification = null;
        try {
            // All four button PendingIntents share request code 19999; they stay distinct because
            // their intents differ by action, which PendingIntent matching compares.
            int id = 19999;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_music_notify);
            RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.layout_music_big_notify);
            Intent tempIntent = createBroadcastIntent(context, "com.pelnemex.music.next.broadcast");
            PendingIntent nextPending = PendingIntent.getBroadcast(context, id, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            tempIntent = createBroadcastIntent(context, "com.pelnemex.music.pre.broadcast");
            PendingIntent prePending = PendingIntent.getBroadcast(context, id, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            tempIntent = createBroadcastIntent(context, "com.pelnemex.music.pause.broadcast");
            PendingIntent pausePending = PendingIntent.getBroadcast(context, id, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            tempIntent = createBroadcastIntent(context, "com.pelnemex.music.exit.broadcast");
            PendingIntent exitPending = PendingIntent.getBroadcast(context, id, tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.iv_next, nextPending);
            view.setOnClickPendingIntent(R.id.iv_pre, prePending);
            view.setOnClickPendingIntent(R.id.iv_play, pausePending);
            view.setOnClickPendingIntent(R.id.iv_cancel, exitPending);
            // Play state 2 shows the pause icon and any other state shows the play icon, in both
            // the compact and the expanded view.
            if (PersistDataManager.getInstance().getPlayState() == 2) {
                view.setImageViewResource(R.id.iv_play, android.R.drawable.ic_media_pause);
                bigView.setImageViewResource(R.id.iv_play, android.R.drawable.ic_media_pause);
            } else {
                view.setImageViewResource(R.id.iv_play, android.R.drawable.ic_media_play);
                bigView.setImageViewResource(R.id.iv_play, android.R.drawable.ic_media_play);
            }
            bigView.setOnClickPendingIntent(R.id.iv_next, nextPending);
            bigView.setOnClickPendingIntent(R.id.iv_pre, prePending);
            bigView.setOnClickPendingIntent(R.id.iv_play, pausePending);
            bigView.setOnClickPendingIntent(R.id.iv_cancel, exitPending);
            mBuilder.setStyle(new android.support.v7.app.NotificationCompat.DecoratedCustomViewStyle());
            // 1 is NotificationCompat.VISIBILITY_PUBLIC, so the full content shows on the lock
            // screen; the 2 passed to setPriority below is PRIORITY_MAX.
            mBuilder.setVisibility(1);
            mBuilder.setShowWhen(false);
            mBuilder.setColor(context.getResources().getColor(R.color.transparent));
            mBuilder.setOngoing(false);
            mBuilder.setCustomContentView(view);
            mBuilder.setCustomBigContentView(bigView);

            mBuilder.setAutoCancel(false);
            mBuilder.setPriority(2);

            // Without a track, the views keep the text and artwork their layouts define and no tap
            // target is set; only the buttons are wired.
            if (musicInfo != null) {
                Log.d(TAG, "musicInfo:" + musicInfo.toString());
                String title = "";
                if (!TextUtils.isEmpty(musicInfo.title)) {
                    title = musicInfo.title.trim();
                }
                // A missing or "<unknown>" artist is replaced on the passed MusicInfo itself, so
                // the caller's object keeps the localized fallback afterwards.
                if (TextUtils.isEmpty(musicInfo.artist) || "<unknown>".equals(musicInfo.artist)) {
                    musicInfo.artist = context.getString(R.string.unknown_singer);
                }
                view.setTextViewText(R.id.tv_music_name, title);
                view.setTextViewText(R.id.tv_singer, musicInfo.artist);

                bigView.setTextViewText(R.id.tv_music_name, title);
                bigView.setTextViewText(R.id.tv_singer, musicInfo.artist);

                if (bitmap == null) {
                    view.setImageViewResource(R.id.iv_icon, R.mipmap.music_df);
                    bigView.setImageViewResource(R.id.iv_icon, R.mipmap.music_df);
                } else {
                    view.setImageViewBitmap(R.id.iv_icon, bitmap);
                    bigView.setImageViewBitmap(R.id.iv_icon, bitmap);
                }

                Intent musicEnterIntent;
                // nFrom 6 opens the history player for this one track; every other value opens the
                // regular player with the whole persisted list, positioned on this track's id.
                if (musicInfo.nFrom == 6) {
                    musicEnterIntent = HistoryPlayMusicActivity.createIntent(context, musicInfo);
                } else {
                    musicEnterIntent = PlayMusicActivity.createPlayIntent(context, PersistDataManager.getInstance().getMusicList(), musicInfo.id);
                }
                // NEW_TASK is needed because the activity is started from a notification, outside
                // any activity; SINGLE_TOP reuses the player if it is already on top.
                musicEnterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(context, id, musicEnterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }
            notification = mBuilder.build();
            notification.icon = R.mipmap.logo_am;
        } catch (Exception ex) {
            // Any failure is logged and null is returned, so callers may receive a null
            // notification.
            Logger.error(ex, "startForegroundNotification fail");
        }
        return notification;
    }

    private class MusicBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The broadcast carries the track in a bundle under "music" and the state under
            // PLAY_STATE_NAME. A missing bundle yields an empty MusicInfo, and a missing state
            // defaults to -1, which is handled as exit.
            if (intent.getAction().equals("com.pelnemex.music.broadcast")) {
                Bundle bundle = intent.getBundleExtra("music");
                MusicInfo musicInfo;
                if (bundle != null) {
                    musicInfo = bundle.getParcelable("music");
                } else {
                    musicInfo = new MusicInfo();
                }
                int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);
                Log.d(TAG, "onReceive playState: " + playState);
                switch (playState) {
                    // Exit: calls exit on PersistDataManager and puts the plain foreground
                    // notification back under the same id, replacing the music controls.
                    case -1:
                        PersistDataManager.getInstance().exit();
                        if (notificationState != null && notificationState.notification != null) {
                            notificationManager.notify(MediaService.NOTIFY_ID, notificationState.notification);
                        }
                        break;
                    case 0:
                        // Tracks with nFrom 6 fail silently; other tracks show a toast and step
                        // back one track while the list has more than one entry. Example: with
                        // failCount starting at 0, failures one to five each skip, because counts
                        // 0 to 4 are under 5; the sixth failure sees 5 and stops skipping.
                        if (musicInfo.nFrom != 6) {
                            ToastUtil.showToast(context, R.string.music_error_cannot_play);
                            List<MusicInfo> list = PersistDataManager.getInstance().getMusicList();
                            PersistDataManager.getInstance().getDuration();
                            if (list.size() > 1 && failCount < TOTAL_COUNT) {
                                PersistDataManager.getInstance().skipToPrevious();
                            }
                        }
                        ++failCount;
                        break;
                    case 1:
                        // A state 1 broadcast ends a failure streak, so the skip budget starts
                        // over.
                        failCount = 0;
                        break;
                    case 2:
                    case 3:
                        final MusicInfo musicInfo1 = musicInfo;
                        // The one-second delay runs on HandlerUtil's handler before the rebuild is
                        // queued to a worker thread; each state 2 or 3 broadcast schedules its own
                        // rebuild.
                        HandlerUtil.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                postMusicNotification(context, musicInfo1);
                            }
                        }, 1000L);
                }
            }
        }
    }

    /**
     * Setting the package limits delivery of the broadcast to receivers in this app.
     */
    private Intent createBroadcastIntent(Context context, String action) {
        Intent tempIntent = new Intent(action);
        tempIntent.setPackage(context.getPackageName());
        return tempIntent;
    }
}
