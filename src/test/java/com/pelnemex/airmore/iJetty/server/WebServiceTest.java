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
import com.pelnemex.airmore.iJetty.handlers.ApiTestBase;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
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
        ServiceController<WebService> service = ApiTestBase.startServer();
        ExecutorService pc = Executors.newSingleThreadExecutor();
        try {
            // Before pairing, the page itself is served.
            assertTrue(ApiTestBase.request("GET", "/", null, null)[1].contains("PhoneRequestAuthorization"));
            // Without a session, API keys are answered 401.
            assertEquals("401", post("PhoneGetDeviceInfo", "")[0]);

            // The authorization request waits for the dialog's answer, so it runs on another
            // thread while this one drives the main looper.
            Future<String[]> auth = pc.submit(ApiTestBase.call("POST", "/?Key=PhoneRequestAuthorization", null, "{}".getBytes("UTF-8")));
            long end = System.currentTimeMillis() + 20000;
            Intent dialogIntent = null;
            // For up to 20 s, runs the main looper's posted work until the server asks for the
            // dialog's host activity.
            while (dialogIntent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                dialogIntent = shadowOf(app).getNextStartedActivity();
                Thread.sleep(10);
            }
            assertNotNull(dialogIntent);
            // Robolectric only records the start, so the activity is built from that intent to
            // show its dialog.
            Robolectric.buildActivity(AuthDialogHostActivity.class, dialogIntent).setup();
            ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
            // The pending request answers "true" once accept is clicked.
            assertEquals("true", ApiTestBase.await(auth)[1]);

            // The same key that was refused above now succeeds because pairing opened a session.
            JSONObject info = new JSONObject(post("PhoneGetDeviceInfo", "")[1]);
            assertEquals(Build.MODEL, info.getString("Model"));
            assertEquals(Build.VERSION.SDK_INT, info.getInt("SDKVersionID"));

            final BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocketClientFactory factory = new WebSocketClientFactory();
            // The factory has to be started before it can open clients.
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
                    }).get(30, TimeUnit.SECONDS);
            channel.sendMessage("{\"Key\":\"HeartBeat\"}");
            // poll gives null after 30 s, which fails the assertion.
            assertEquals("{\"Key\":\"ResponseHeartBeat\"}", received.poll(30, TimeUnit.SECONDS));
            channel.close();
            factory.stop();
        } finally {
            // Interrupts a still-pending authorization call and stops the service, even after a
            // failure.
            pc.shutdownNow();
            service.destroy();
        }
    }

    /** POST /?Key=key with a body, as the page sends it before pairing; gives {status, body}. */
    private static String[] post(String key, String body) throws Exception {
        return ApiTestBase.request("POST", "/?Key=" + key, null, body.getBytes("UTF-8"));
    }
}
