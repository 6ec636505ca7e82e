package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import standin.UpdateServer;

/**
 * The update check of the about screen (in-app for zh_CN) against the update server stand-in:
 * a newer version (1.3.8 or 1.3.10 over the app's 1.3.7) is offered and its download writes the
 * APK; the same version is not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Captured at construction so tearDown can restore the default that check switches to zh_CN.
     */
    private final Locale locale = Locale.getDefault();
    private UpdateServer server;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // server is set only by check, and every test here calls it.
        server.stop();
    }

    /**
     * Starts the stand-in with serverVersion and a 4-byte APK, and points "update.url" at it.
     */
    static UpdateServer startServer(String serverVersion) throws Exception {
        // The file is exactly 4 bytes, and the download test waits for upgrade.apk to reach that
        // length.
        File apk = File.createTempFile("airmore", ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[]{'P', 'K', 3, 4});
        out.close();
        UpdateServer server = new UpdateServer(serverVersion, apk).start();
        // The app takes its update address from this property. It is never cleared here, and each
        // start overwrites it.
        System.setProperty("update.url", server.getUrl());
        return server;
    }

    private void check(String serverVersion) throws Exception {
        server = startServer(serverVersion);
        // Set before the activity is built, since only zh_CN takes the in-app update path.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Cleared after setup, so only dialogs and toasts raised by the click are seen.
        ShadowDialog.reset();
        ShadowToast.reset();
        activity.findViewById(R.id.rl_update).performClick();
    }

    /**
     * Polls for up to 30 s, advancing the main looper 100 ms per round. It returns the final check
     * instead of failing, so a caller can assert that something never happened.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return done.call();
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        check("1.3.8");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString().contains("(v1.3.8)"));
        dialog.findViewById(R.id.tv_yes).performClick();
        final File downloaded = new File(StorageUtil.cachePath, "upgrade.apk");
        assertTrue(waitFor(() -> downloaded.length() == 4));
    }

    @Test
    public void twoDigitLastPartIsComparedAsANumber() throws Exception {
        // Compared as text, "10" sorts below "7". Only a numeric comparison (10 > 7) offers this
        // version.
        check("1.3.10");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString().contains("(v1.3.10)"));
    }

    @Test
    public void sameVersionIsNotOffered() throws Exception {
        check("1.3.7");
        String newest = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.update_version_newest);
        assertTrue(waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast())));
        // The same version gives only the "newest" toast, with no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
