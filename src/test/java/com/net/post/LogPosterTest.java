package com.net.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.common.date.DateFormatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogServer;

/**
 * The app's running log and its statistics posted to the log server stand-in on 127.0.0.1
 * (pointed at by the "airmore.server.url" setting); the server's {"state":"1"} counts as success.
 */
@RunWith(RobolectricTestRunner.class)
public class LogPosterTest {
    private LogServer server;

    @Before
    public void setUp() throws Exception {
        server = new LogServer(new File("target/log-server")).start();
        System.setProperty("airmore.server.url", server.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("airmore.server.url");
        server.stop();
    }

    @Test
    public void runningLogAndStatisticsReachTheServer() throws Exception {
        RuntimeEnvironment.getApplication();
        // The running log sits in a folder named by today's date under the log path.
        File log = new File(StorageUtil.logPath + File.separator + DateFormatter.today(), "running_log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.length() > 0);

        assertTrue(LogPoster.postLog("http://127.0.0.1/page", log.getPath(), true));
        assertTrue(StatisticsPoster.postStatistics(new long[]{1000, 250}));

        List<LogServer.Post> posts = server.getPosts();
        // Posts are kept in arrival order: the log upload first, then the statistics.
        assertEquals(2, posts.size());
        LogServer.Post upload = posts.get(0);
        assertEquals("http://127.0.0.1/page", upload.field("url"));
        // The true argument arrives as encrypt "1"; the log text itself travels as Base64.
        assertEquals("1", upload.field("encrypt"));
        assertEquals(text, new String(Base64.decode(upload.field("log"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // The pair is a start time and a duration: 1000 + 250 gives end_time 1250.
        assertEquals("1000", posts.get(1).field("start_time"));
        assertEquals("1250", posts.get(1).field("end_time"));
    }
}
