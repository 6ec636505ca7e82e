package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.audioplayer.service.MediaService;
import com.pelnemex.audioplayer.service.PersistDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/**
 * The music list opens the player on the first of two tracks: it plays that one, next plays the
 * second, and the mode button cycles 0, 3, 2, 0.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMusicActivityTest {

    static MusicInfo track(Application app, int id, String title) throws Exception {
        File file = new File(app.getFilesDir(), title + ".mp3");
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        MusicInfo info = new MusicInfo();
        info.id = id;
        info.title = title;
        info.artist = "x";
        info.path = file.getPath();
        info.duration = 200000;
        return info;
    }

    static void waitForTrack(int id) throws InterruptedException {
        PersistDataManager player = PersistDataManager.getInstance();
        for (int i = 0; i < 300 && !(player.getPlayState() == 2 && player.getCurrentMusic().id == id); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsNextAndCyclesModes() throws Exception {
        // The plate's endless rotation would keep the paused looper busy; scale 0 ends animators.
        ValueAnimator.setDurationScale(0f);
        Application app = RuntimeEnvironment.getApplication();
        MusicInfo first = track(app, 1, "first");
        MusicInfo second = track(app, 2, "second");
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent()));
        PersistDataManager player = PersistDataManager.getInstance();
        player.init(app);
        player.bindService();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = PlayMusicActivity.createPlayIntent(app, Arrays.asList(first, second), 1);
        PlayMusicActivity activity = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup().get();
        waitForTrack(1);
        TextView title = (TextView) activity.findViewById(R.id.tv_title);
        assertEquals("first", title.getText().toString());
        assertEquals(true, activity.findViewById(R.id.iv_play).isSelected());

        activity.findViewById(R.id.iv_next).performClick();
        waitForTrack(2);
        assertEquals(2, player.getCurrentMusic().id);
        assertEquals("second", title.getText().toString());

        assertEquals(0, player.getPlayMode());
        activity.findViewById(R.id.iv_model).performClick();
        assertEquals(3, player.getPlayMode());
        activity.findViewById(R.id.iv_model).performClick();
        assertEquals(2, player.getPlayMode());
        activity.findViewById(R.id.iv_model).performClick();
        assertEquals(0, player.getPlayMode());
    }
}
