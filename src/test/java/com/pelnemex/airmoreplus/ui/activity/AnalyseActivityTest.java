package com.pelnemex.airmoreplus.ui.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.widget.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's storage screen, opened as the home dial opens it, shows the primary storage's
 * total, free and used share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyseActivityTest {

    @Test
    public void showsPhoneTotalFreeAndUsedShare() throws Exception {
        // Mounted state and block counts are set before the activity starts, since its load reads
        // them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // 1000 blocks of 4096 bytes, 250 of them free: 75 % used.
        ShadowStatFs.registerStats(storage, 1000, 250, 250);

        // The "DeviceType" extra PHONE selects the phone's own storage, as the home dial sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyseActivity.class)
                .putExtra("DeviceType", DeviceType.PHONE);
        AnalyseActivity activity = Robolectric.buildActivity(AnalyseActivity.class, intent).setup().get();
        TextView total = (TextView) activity.findViewById(R.id.tv_total);
        TextView free = (TextView) activity.findViewById(R.id.tv_free);
        ArcProgress arc = (ArcProgress) activity.findViewById(R.id.arcProgress);

        // Expected text goes through the same formatter and strings as the screen, so unit names
        // follow the test's locale.
        String expectedTotal = activity.getString(R.string.space_total, Formatter.formatFileSize(activity, 1000L * 4096));
        String expectedFree = activity.getString(R.string.space_free, Formatter.formatFileSize(activity, 250L * 4096));
        // The load starts 500 ms after start-up on a worker thread and posts its result back.
        for (long end = System.currentTimeMillis() + 30000; !expectedTotal.equals(total.getText().toString()) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // One more second of looper time lets updates posted after the total, the free text and
        // the dial, land before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(expectedTotal, total.getText().toString());
        assertEquals(expectedFree, free.getText().toString());
        // 250 of 1000 blocks free leaves 750 used, so 750 / 1000 gives 75.
        assertEquals(75, arc.getProgress());
    }
}
