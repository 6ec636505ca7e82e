package com.pelnemex.airmore.iJetty.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.airmore.plus.R;
import com.pelnemex.airmore.activity.AuthDialogHostActivity;
import com.pelnemex.airmore.clipboard.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The PC side over 127.0.0.1: the web page served, refused without a session, paired through the
 * dialog's accept button, device info read, heartbeat answered on /channel.do.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Test
    public void pairsThroughDialogThenReadsDeviceInfoAndHeartbeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final CountDownLatch started = new CountDownLatch(1);
        EventDispatcher.getInstance().addListener(new EventDispatcher.Listener<Object>() {
            @Override
            public void onEvent(String taskId, Object data) {
                if ("SERVER_STARTED".equals(taskId) && Boolean.TRUE.equals(data)) {
                    started.countDown();
                }
            }
        });
        ServiceController<WebService> service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        assertTrue(started.await(20, TimeUnit.SECONDS));
        ExecutorService pc = Executors.newSingleThreadExecutor();
        try {
            assertTrue(await(pc.submit(request("GET", "/", null)))[1].contains("PhoneRequestAuthorization"));
            assertEquals("401", await(pc.submit(post("PhoneGetDeviceInfo", "")))[0]);

            Future<String[]> auth = pc.submit(post("PhoneRequestAuthorization", "{}"));
            long end = System.currentTimeMillis() + 20000;
            Intent dialogIntent = null;
            while (dialogIntent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                dialogIntent = shadowOf(app).getNextStartedActivity();
                Thread.sleep(10);
            }
            assertNotNull(dialogIntent);
            Robolectric.buildActivity(AuthDialogHostActivity.class, dialogIntent).setup();
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            assertEquals("true", await(auth)[1]);

            JSONObject info = new JSONObject(await(pc.submit(post("PhoneGetDeviceInfo", "")))[1]);
            assertEquals(Build.MODEL, info.getString("Model"));
            assertEquals(Build.VERSION.SDK_INT, info.getInt("SDKVersionID"));

            final BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocketClientFactory factory = new WebSocketClientFactory();
            factory.start();
            WebSocket.Connection channel = factory.newWebSocketClient().open(
                    new URI("ws://127.0.0.1:" + WebService.port + "/channel.do"), new WebSocket.OnTextMessage() {
                        @Override
                        public void onMessage(String data) {
                            received.add(data);
                        }

                        @Override
                        public void onOpen(Connection connection) {
                        }

                        @Override
                        public void onClose(int closeCode, String message) {
                        }
                    }).get(10, TimeUnit.SECONDS);
            channel.sendMessage("{\"Key\":\"HeartBeat\"}");
            assertEquals("{\"Key\":\"ResponseHeartBeat\"}", received.poll(10, TimeUnit.SECONDS));
            channel.close();
            factory.stop();
        } finally {
            pc.shutdownNow();
            service.destroy();
        }
    }

    /** Waits for the PC's request while the main looper runs what the server posts to it. */
    private static String[] await(Future<String[]> future) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /** POST /?Key=key with a JSON body; gives {status, body}. */
    private static Callable<String[]> post(String key, String body) {
        return request("POST", "/?Key=" + key, body);
    }

    private static Callable<String[]> request(final String method, final String path, final String body) {
        return new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebService.port + path).openConnection();
                c.setRequestMethod(method);
                c.setReadTimeout(60000);
                if (body != null) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body.getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String[]{String.valueOf(code), out.toString("UTF-8")};
            }
        };
    }
}
