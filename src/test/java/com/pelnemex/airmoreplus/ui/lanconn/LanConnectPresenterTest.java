package com.pelnemex.airmoreplus.ui.lanconn;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.smb.NetbiosHost;
import com.pelnemex.smb.manager.ScanManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LAN list's scan (ScanManager's NetBIOS sweep of the phone's /24) finds the test host, smbd
 * and nmbd in a network namespace, by its NetBIOS name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanConnectPresenterTest {
    /**
     * One host for the whole class: building the bridge and namespaces is done once.
     */
    private static NetbiosHost host;

    @BeforeClass
    public static void startSamba() throws Exception {
        host = new NetbiosHost();
        host.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        host.stop();
    }

    @Test
    public void scanListsTheHostByItsNetbiosName() throws Exception {
        // The phone is on Wi-Fi with the address of the run's bridge.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's address is the bridge's .1, so the sweep covers the /24 where the host
        // lives.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(NetbiosHost.PHONE_IP));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The scan runs with a connected Wi-Fi network reported active.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        PrefsStore.getInstance().init(app);
        ScanManager.getInstance().init(app);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LanConnectPresenter presenter = new LanConnectPresenter();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, presenter).commitNow();
        // The list is still empty, so this is what starts the scan.
        presenter.refreshIfEmpty();
        // A whole /24 sweep may take long: up to 120 s. On timeout the loop ends and the
        // isScanning assert fails.
        for (long end = System.currentTimeMillis() + 120000; ScanManager.getInstance().isScanning() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Delivers what the scan posted as it finished.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ScanManager.getInstance().isScanning());
        ListView list = presenter.viewDelegate.deviceList;
        // .1 is the phone and nothing answers on .3 to .254, so only the host's row is listed.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(host.netbiosName, ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(host.address, ((TextView) row.findViewById(R.id.tv_device_ip)).getText().toString());
        // The centre hint is hidden once a device is listed.
        assertEquals(View.INVISIBLE, presenter.viewDelegate.centerHint.getVisibility());
    }
}
