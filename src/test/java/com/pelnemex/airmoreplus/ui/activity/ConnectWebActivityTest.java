package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.airmore.plus.R;
import com.google.zxing.client.android.CaptureActivity;
import com.pelnemex.airmore.activity.AuthDialogHostActivity;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.iJetty.server.WebService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.RelayServer;

/**
 * ConnectWebActivity: Scan (the scanner stand-in hands back a code of the app's form) sends the
 * device info to the relay stand-in on 127.0.0.1, the PC's authorization with the code's token is
 * let through without the dialog, the screen shows the connected panel, and Disconnect ends it.
 * A code of another form starts no connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectWebActivityTest {

    @Test
    public void scannedCodeConnectsThroughTheRelay() throws Exception {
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
        RelayServer relay = new RelayServer().start();
        ExecutorService pc = Executors.newSingleThreadExecutor();
        try {
            assertTrue(started.await(20, TimeUnit.SECONDS));
            ConnectWebActivity activity = Robolectric.buildActivity(ConnectWebActivity.class).setup().get();

            scan(activity, "http://example.com/not-ours");
            scan(activity, "Pelnemex:127.0.0.1:" + relay.getPort() + ":token-42");
            JSONObject info = null;
            long end = System.currentTimeMillis() + 20000;
            while (info == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                info = relay.takeDeviceInfo("token-42", 50);
            }
            assertNotNull(info);
            assertEquals(Build.MODEL, info.getString("Model"));
            assertNull("the other code reached the relay", relay.takeDeviceInfo("not-ours", 0));

            assertEquals("true", await(pc.submit(authorize("token-42"))));
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                assertTrue("no authorization dialog", i.getComponent() == null
                        || !i.getComponent().getClassName().equals(AuthDialogHostActivity.class.getName()));
            }
            final View connected = activity.findViewById(R.id.ll_connected_layout);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return connected.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals("IP:127.0.0.1", ((TextView) activity.findViewById(R.id.tv_pc_ip)).getText().toString());

            activity.findViewById(R.id.btn_disconnect).performClick();
            assertEquals(View.GONE, connected.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_disconnect_layout).getVisibility());
        } finally {
            pc.shutdownNow();
            relay.stop();
            service.destroy();
        }
    }

    /** Scan: the scanner stand-in returns the code, and its result comes back to the screen. */
    private static void scan(ConnectWebActivity activity, String code) {
        activity.findViewById(R.id.btn_scan).performClick();
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(scanIntent).putExtra(CaptureActivity.SCAN_RESULT, code)).create().get();
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    private static Callable<String> authorize(final String token) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebService.port
                        + "/?Key=PhoneRequestAuthorization").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(("{\"id\":\"" + token + "\"}").getBytes("UTF-8"));
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        };
    }

    /** Waits for the PC's request while the main looper runs what the server posts to it. */
    private static String await(Future<String> future) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
