package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A settings toggle is saved: a new settings screen shows it as it was left. Clear cache empties
 * the cache folder; desktop notification opens the system's notification access settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void toggleSurvivesRestart() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        View toggle = first.get().findViewById(R.id.toggle_task_finish_audio);
        // Compared with the starting state rather than a fixed value, because the stored toggle
        // can be either way when the test starts.
        boolean before = toggle.isSelected();
        toggle.performClick();
        assertEquals(!before, toggle.isSelected());
        // Back and the full teardown run before the second screen is built, so whatever saving
        // happens on leaving or in the lifecycle has already run.
        first.get().onBackPressed();
        first.pause().stop().destroy();

        SettingActivity second = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!before, second.findViewById(R.id.toggle_task_finish_audio).isSelected());
    }

    @Test
    public void clearCacheAndNotificationSettings() throws Exception {
        // 4096 bytes make the shown size differ from the formatted zero.
        File cached = new File(StorageUtil.cachePath, "thumb.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = (TextView) activity.findViewById(R.id.tv_cache_size);
        // Zero is formatted the same way the screen formats it, so the check does not depend on
        // locale wording.
        String empty = Formatter.formatShortFileSize(activity, 0);
        // The size is computed on a worker thread; the first wait holds until a nonzero size is
        // shown.
        waitFor(() -> size.getText().length() > 0 && !empty.contentEquals(size.getText()));
        activity.findViewById(R.id.rl_clear_cache).performClick();
        waitFor(() -> !cached.exists() && empty.contentEquals(size.getText()));

        activity.findViewById(R.id.rl_desktop_notification).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Runs the main looper, where the size lands from the worker thread, until done; 30 s at most. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Stops when done holds or after 30000 ms; a timeout surfaces as the failing assert below.
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // idleFor also moves the clock 100 ms, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }
}
