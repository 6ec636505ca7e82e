package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.router.api.RouterConfig;
import com.pelnemex.airmoreplus.router.model.WifiScanItem;
import com.pelnemex.airmoreplus.ui.adapter.ItemListAdapter;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.SambaHost;
import com.pelnemex.smb.manager.ConnectManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.RouterServer;

/**
 * ConnInternetActivity against the router stand-in on 127.0.0.1, with the storage device (smbd on
 * 127.0.0.1) connected: the first default pair is refused and the second logs in, the scan is
 * listed, a protected network is joined with its key and marked when the screen
 * opens again, and turning the list off leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnInternetActivityTest {

    @Test
    public void listsConnectsAndDisconnectsTheUplink() throws Exception {
        // The router accepts only the second default pair, so the login has to move past a refused
        // first pair.
        Pair<String, String> second = RouterConfig.getDefaultCredentials().get(1);
        RouterServer router = new RouterServer(second.first, second.second)
                .addNetwork("Home", "WPA2PSK", "home-key").addNetwork("Cafe", "NONE", "").start();
        SambaHost samba = startSamba();
        // The app reads the router address from this property. It is cleared in finally so later
        // tests do not inherit it.
        System.setProperty("router.url", router.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // PrefsStore is initialized before AppSettings stores the toggle that shows the Wi-Fi
            // list.
            PrefsStore.getInstance().init(app);
            AppSettings.getInstance().setInternetToggle(true);
            SmbDevice device = samba.device();
            // The device is saved as connected, with type DEV, before the screen is built, because
            // the screen works through that connection.
            device.setSmbType(SmbDevice.SmbType.DEV);
            ConnectManager.getInstance().init(app);
            ConnectManager.getInstance().saveConnection(device);

            ConnInternetActivity activity = Robolectric.buildActivity(ConnInternetActivity.class).setup().get();
            final ItemListAdapter list = (ItemListAdapter) ((ListView) activity.findViewById(R.id.lv_wifi_list)).getAdapter();
            // The list fills asynchronously from the router's scan.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getCount() == 2;
                }
            });
            List<String> ssids = new ArrayList<>();
            for (WifiScanItem item : list.getItems()) {
                ssids.add(item.ssid);
            }
            assertEquals("[Home, Cafe]", ssids.toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifi_frame).getVisibility());

            ListView wifiList = (ListView) activity.findViewById(R.id.lv_wifi_list);
            // Tapping the protected Home row asks for its key in a dialog.
            wifiList.performItemClick(null, 0, 0);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_pwd)).setText("home-key");
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "Home".equals(router.getUplink());
                }
            });

            // Opened again, the screen reads the uplink back and shows it apart from the list.
            final ConnInternetActivity again = Robolectric.buildActivity(ConnInternetActivity.class).setup().get();
            final ItemListAdapter list2 = (ItemListAdapter) ((ListView) again.findViewById(R.id.lv_wifi_list)).getAdapter();
            // The second screen shows Home in its own row and drops it from the list, leaving only
            // Cafe (count 1).
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "Home".contentEquals(((TextView) again.findViewById(R.id.tv_ssid)).getText()) && list2.getCount() == 1;
                }
            });
            assertEquals(View.VISIBLE, again.findViewById(R.id.rl_connected_wifi).getVisibility());
            assertEquals(View.VISIBLE, again.findViewById(R.id.ll_wifi_frame).getVisibility());

            // Switching the list off disconnects the uplink at the router, which then reports an
            // empty uplink.
            again.findViewById(R.id.toggle_wifi_list).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return router.getUplink().isEmpty();
                }
            });
        } finally {
            System.clearProperty("router.url");
            router.stop();
            samba.stop();
        }
    }

    /** smbd now and then fails to start its session under the test runner; a new try starts it. */
    static SambaHost startSamba() throws Exception {
        // Three tries at most (i = 0, 1, 2). The third IllegalStateException is rethrown, and any
        // other exception is not retried.
        for (int i = 0; ; i++) {
            try {
                return new SambaHost().start();
            } catch (IllegalStateException e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    /** Runs the main looper (where the HTTP callbacks land) until the condition holds, 30 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // This fails the test on timeout. idle() runs only what is already due and does not move
        // the looper clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
