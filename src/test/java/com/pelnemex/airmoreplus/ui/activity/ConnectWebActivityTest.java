package com.pelnemex.airmoreplus.ui.activity;

import static com.pelnemex.airmoreplus.ui.activity.ConnInternetActivityTest.waitFor;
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
import com.pelnemex.airmore.iJetty.handlers.ApiTestBase;
import com.pelnemex.airmore.iJetty.server.WebService;

import java.util.concurrent.Callable;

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
        // The phone's web service must be running so the PC's authorization request below has
        // something to reach.
        ServiceController<WebService> service = ApiTestBase.startServer();
        RelayServer relay = new RelayServer().start();
        try {
            ConnectWebActivity activity = Robolectric.buildActivity(ConnectWebActivity.class).setup().get();

            // A code of another form is scanned first. Below, it must never have reached the
            // relay.
            scan(activity, "http://example.com/not-ours");
            // The code joins a prefix, the relay host and port, and the token with colons.
            scan(activity, "Pelnemex:127.0.0.1:" + relay.getPort() + ":token-42");
            JSONObject info = null;
            long end = System.currentTimeMillis() + 20000;
            // Each poll waits up to 50 ms at the relay, and the main looper runs between polls so
            // the send's callbacks proceed. The limit is 20 s.
            while (info == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                info = relay.takeDeviceInfo("token-42", 50);
            }
            assertNotNull(info);
            assertEquals(Build.MODEL, info.getString("Model"));
            // A wait of 0 only looks at what has already arrived.
            assertNull("the other code reached the relay", relay.takeDeviceInfo("not-ours", 0));

            // The id equals the scanned token, so the reply's second element must be "true".
            assertEquals("true", ApiTestBase.request("POST", "/?Key=PhoneRequestAuthorization", "application/json",
                    "{\"id\":\"token-42\"}".getBytes("UTF-8"))[1]);
            // Drains every activity started so far. None may be the authorization dialog's host.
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
            // Disconnect swaps the panels at once, so no wait is needed.
            assertEquals(View.GONE, connected.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_disconnect_layout).getVisibility());
        } finally {
            relay.stop();
            service.destroy();
        }
    }

    /** Scan: the scanner stand-in returns the code, and its result comes back to the screen. */
    private static void scan(ConnectWebActivity activity, String code) {
        activity.findViewById(R.id.btn_scan).performClick();
        // Scan must start CaptureActivity for a result. The scanner is built with the code as
        // SCAN_RESULT, and its result intent is handed back as a real scan would return it.
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(scanIntent).putExtra(CaptureActivity.SCAN_RESULT, code)).create().get();
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }
}
