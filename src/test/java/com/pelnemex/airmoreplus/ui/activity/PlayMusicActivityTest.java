package com.pelnemex.airmoreplus.ui.activity;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airmore.plus.R;
import com.c.d.contacts.AudioProvider;
import com.pelnemex.airmore.bridge.MusicNotificationManager;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.data.LoveSongManager;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.MusicActivity;
import com.pelnemex.airmoreplus.ui.files.MusicLoveFragment;
import com.pelnemex.airmoreplus.ui.files.ViewPagerFragmentPresenter;
import com.pelnemex.airmoreplus.ui.filelist.MusicControlBar;
import com.pelnemex.airmoreplus.ui.media.list.MusicListFragment;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.MediaService;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.common.thread.TaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The music list opens the player on the first of two tracks (each put into the media store and
 * read back as the list reads it): it plays that one, next plays the second, the mode button
 * cycles 0, 3, 2, 0, the seek bar and the favourite button act on the service, and so does the
 * notification's next button. The history player plays one track once (mode 4). The favourites
 * tab of the music screen shows the playing track in its control bar, whose button pauses and resumes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMusicActivityTest {

    private Application app;
    private PersistDataManager player;

    /**
     * An empty file is enough because ShadowMediaPlayer plays it from the registered info. Reading
     * the row back as the list does gives the MusicInfo the media store's id.
     */
    static MusicInfo track(Application app, String title) throws Exception {
        File file = new File(app.getFilesDir(), title + ".mp3");
        file.createNewFile();
        // A 200 000 ms (200 s) duration, ready without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ContentValues values = new ContentValues();
        // Marked as audio, MediaStore's media type 2.
        values.put("media_type", 2);
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", "x");
        values.put("duration", 200000);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return new MusicListFragment().toMusicInfo(new AudioProvider(app, false).queryByPath(file.getPath()));
    }

    /**
     * Waits, for at most 30 s, until state 2 (playing) is reached on the track with this id. The
     * last idle lets the screen catch up.
     */
    static void waitForTrack(int id) throws InterruptedException {
        PersistDataManager player = PersistDataManager.getInstance();
        for (long end = System.currentTimeMillis() + 30000; !(player.getPlayState() == 2 && player.getCurrentMusic().id == id) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void bindPlayer() throws Exception {
        // Earlier tests' music notifications are still being built on the app's five shared
        // workers, each setting the player's list to its then queue: all five take a task of this
        // test's only when that work is done.
        final CountDownLatch workers = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            TaskExecutor.getInstance().execute(() -> {
                workers.countDown();
                try {
                    // Each worker is held here, so no worker can take two of the five tasks. The
                    // latch reaches zero only when five different workers run at once.
                    workers.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Fails the setup if the workers do not all free up within 30 s.
        assertTrue(workers.await(30, TimeUnit.SECONDS));
        // The plate's endless rotation would keep the paused looper busy; scale 0 ends animators.
        ValueAnimator.setDurationScale(0f);
        app = RuntimeEnvironment.getApplication();
        MediaHost.install();
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // Binding to MediaService hands back the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent()));
        player = PersistDataManager.getInstance();
        player.init(app);
        player.bindService();
        // Lets the bind connect before any test starts playback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlayMusicActivity openPlayer(MusicInfo first, MusicInfo second) throws Exception {
        Intent intent = PlayMusicActivity.createPlayIntent(app, Arrays.asList(first, second), first.id);
        PlayMusicActivity activity = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup().get();
        waitForTrack(first.id);
        return activity;
    }

    @Test
    public void playsNextAndCyclesModes() throws Exception {
        MusicInfo first = track(app, "first");
        MusicInfo second = track(app, "second");
        PlayMusicActivity activity = openPlayer(first, second);
        TextView title = (TextView) activity.findViewById(R.id.tv_title);
        assertEquals("first", title.getText().toString());
        assertEquals(true, activity.findViewById(R.id.iv_play).isSelected());

        activity.findViewById(R.id.iv_next).performClick();
        waitForTrack(second.id);
        assertEquals(second.id, player.getCurrentMusic().id);
        assertEquals("second", title.getText().toString());

        // The mode button cycles 0 → 3 → 2 → 0 and then repeats.
        assertEquals(0, player.getPlayMode());
        activity.findViewById(R.id.iv_model).performClick();
        assertEquals(3, player.getPlayMode());
        activity.findViewById(R.id.iv_model).performClick();
        assertEquals(2, player.getPlayMode());
        activity.findViewById(R.id.iv_model).performClick();
        assertEquals(0, player.getPlayMode());
    }

    @Test
    public void seekFavouriteAndNotificationNext() throws Exception {
        MusicInfo first = track(app, "first");
        MusicInfo second = track(app, "second");
        PlayMusicActivity activity = openPlayer(first, second);

        // Dragging the bar to 50 % of a 200 s track moves the player to 100 s.
        SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, player.getPosition() / 1000);
        // Seeking keeps the track playing (state 2).
        assertEquals(2, player.getPlayState());
        // 100 s is shown as minutes and seconds.
        assertEquals("01:40", ((TextView) activity.findViewById(R.id.tv_start_time)).getText().toString());

        View love = activity.findViewById(R.id.iv_love);
        love.performClick();
        assertTrue(LoveSongManager.getInstance().getLoveSongIds().contains(String.valueOf(first.id)));
        assertTrue(love.isSelected());

        // The notification's next button, pressed as the system would press it.
        MusicNotificationManager.getInstance().getMusicNotification(app);
        Intent next = new Intent("com.pelnemex.music.next.broadcast").setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns only a pending intent that already exists. The request code and
        // action must match the notification's, or this returns null and send fails.
        PendingIntent.getBroadcast(app, 19999, next, PendingIntent.FLAG_NO_CREATE).send();
        waitForTrack(second.id);
        assertEquals(second.id, player.getCurrentMusic().id);
        assertEquals("second", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void historyPlaysOneTrackOnce() throws Exception {
        MusicInfo info = track(app, "once");
        HistoryPlayMusicActivity activity = Robolectric.buildActivity(HistoryPlayMusicActivity.class,
                HistoryPlayMusicActivity.createIntent(app, info)).setup().get();
        // The history player's one track is current under id -99, not its media-store id.
        waitForTrack(-99);
        assertEquals(4, player.getPlayMode());
        assertEquals(1, player.getMusicList().size());
        assertEquals("once", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.iv_play).isSelected());

        // At the end of the track nothing follows: the screen closes and empties the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertTrue(activity.isFinishing());
        // The queue is emptied off the main thread, so this polls the state without idling the
        // looper.
        for (long end = System.currentTimeMillis() + 30000; player.getPlayState() != -1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(0, player.getMusicList().size());
    }

    @Test
    public void favouritesBarPausesAndResumes() throws Exception {
        MusicInfo first = track(app, "first");
        // The track is a favourite before the music screen opens, so the favourites tab lists it.
        LoveSongManager.getInstance().addLoveSong(String.valueOf(first.id));
        openPlayer(first, track(app, "second"));
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class).putExtra("DeviceType", DeviceType.PHONE)).setup().get();
        final ViewPagerFragmentPresenter pager = (ViewPagerFragmentPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(ViewPagerFragmentPresenter.class.getName());
        // Tab 1 is favourites. Its list loads asynchronously, so the test waits for the one row.
        pager.viewDelegate.viewPager.setCurrentItem(1);
        idleUntil(() -> ((MusicLoveFragment) pager.viewDelegate.pagerAdapter.getFragmentAt(1)).viewDelegate.adapter.getCount() == 1);
        MusicControlBar bar = ((MusicLoveFragment) pager.viewDelegate.pagerAdapter.getFragmentAt(1)).viewDelegate.playControl;
        final View play = bar.playButton;
        assertTrue(bar.musicName.isShown());
        assertEquals("first", bar.musicName.getText().toString());
        assertTrue(play.isSelected());

        // The state changes on the service's thread; the bar follows on its broadcast.
        play.performClick();
        // State 3 is paused; the bar's button deselects once the broadcast arrives.
        idleUntil(() -> player.getPlayState() == 3 && !play.isSelected());
        assertEquals(3, player.getPlayState());
        assertFalse(play.isSelected());
        play.performClick();
        idleUntil(() -> player.getPlayState() == 2 && play.isSelected());
        assertEquals(2, player.getPlayState());
        assertTrue(play.isSelected());
    }
}
