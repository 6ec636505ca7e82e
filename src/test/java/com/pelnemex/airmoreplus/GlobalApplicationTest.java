package com.pelnemex.airmoreplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.ui.activity.SettingActivity;
import com.pelnemex.audioplayer.service.MediaService;
import com.pelnemex.audioplayer.service.PersistDataManager;
import com.pelnemex.common.date.DateFormatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogServer;

/**
 * The app's start: the modules come up without the catch-all in init firing, the running log
 * holds the logger's lines, the music service is bound, and a crash is written to the crash log,
 * which the next start posts to the log server only while Settings' "Send error reports" is on.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    /** The log folder is the sandbox's, not the test's: a crash log left there goes out at later starts. */
    @After
    public void tearDown() {
        new File(StorageUtil.logPath, "crash_log.txt").delete();
    }

    @Test
    public void startsModulesWithRunningLogAndBoundMusicService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the manifest's application class, so this confirms that the start
        // under test is the app's own.
        assertTrue(app instanceof GlobalApplication);
        // Runs the work that the start posted to the main thread before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The running log sits in a folder named by today's date under the log path.
        File log = new File(StorageUtil.logPath + File.separator + DateFormatter.today(), "running_log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("logPath:" + log.getPath()));
        // This is the line written by the catch-all in init. Its absence means no module threw.
        assertFalse(text, text.contains("GlobalApplication initModel ex"));

        // The host's part: Android creates the bound service and hands its binder to the connection.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // There is exactly one connection, the one to the music service.
        assertEquals(1, bound.size());
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        bound.get(0).onServiceConnected(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(app, MediaService.class)));
        assertNotNull(PersistDataManager.getInstance().musicService);
        // -1 comes from the service's player (nothing loaded); unbound, the manager answers 0.
        assertEquals(-1, PersistDataManager.getInstance().getPlayingId());
    }

    @Test
    public void crashOfAThreadIsWrittenToCrashLog() throws Exception {
        // Called only so that the application has started before the thread runs.
        RuntimeEnvironment.getApplication();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the log");
            }
        }, "crasher");
        thread.start();
        // The uncaught-exception handler runs on the dying thread, so the crash log has been
        // written once join returns.
        thread.join();

        File crashLog = new File(StorageUtil.logPath, "crash_log.txt");
        String text = new String(Files.readAllBytes(crashLog.toPath()), StandardCharsets.UTF_8);
        // "crasher" is the name given to the thread above.
        assertTrue(text, text.contains("thread: crasher"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: crash for the log"));
    }

    @Test
    public void nextStartPostsCrashLogOnlyWithErrorReportsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LogServer server = new LogServer(null).start();
        // The starts below read this. It is cleared in finally so that no later test posts to the
        // stopped server.
        System.setProperty("airmore.server.url", server.getUrl());
        try {
            File crashLog = new File(StorageUtil.logPath, "crash_log.txt");
            Files.write(crashLog.toPath(), "thread: crasher".getBytes(StandardCharsets.UTF_8));
            View toggle = Robolectric.buildActivity(SettingActivity.class).setup().get()
                    .findViewById(R.id.toggle_send_error_report);
            // The toggle may already be on, so one click brings it to off.
            if (toggle.isSelected()) {
                toggle.performClick();
            }
            // A start with reports off must post nothing.
            app.onCreate();
            toggle.performClick();
            // This start runs with reports on and must post the log once.
            app.onCreate();
            for (long end = System.currentTimeMillis() + 30000; server.getPosts().isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            // The start with the toggle off came first: a post of its own would come with this one.
            for (int i = 0; i < 20 && server.getPosts().size() < 2; i++) {
                Thread.sleep(100);
            }
            List<LogServer.Post> posts = server.getPosts();
            // Exactly one post: the start with reports off sent nothing.
            assertEquals(1, posts.size());
            // The log field is Base64 of the file written above. That shows the start with reports
            // off left the crash log in place.
            assertEquals("thread: crasher", new String(Base64.decode(posts.get(0).field("log"), Base64.DEFAULT), StandardCharsets.UTF_8));
        } finally {
            System.clearProperty("airmore.server.url");
            server.stop();
        }
    }
}
