package com.pelnemex.airmoreplus.ui.activity;

import static com.pelnemex.airmoreplus.ui.activity.ConnInternetActivityTest.startSamba;
import static com.pelnemex.airmoreplus.ui.activity.ConnInternetActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.router.api.RouterConfig;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.smb.SambaHost;
import com.pelnemex.smb.manager.ConnectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.RouterServer;

/**
 * Device Wi-Fi, opened from the settings with the storage device (smbd on 127.0.0.1) connected:
 * it logs in to the router stand-in, shows the device's Wi-Fi name, and saves a new name and
 * password there.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceWifiActivityTest {

    @Test
    public void showsAndSavesTheDeviceWifi() throws Exception {
        // Here the router accepts the first default pair, so the login succeeds on its first try.
        Pair<String, String> login = RouterConfig.getDefaultCredentials().get(0);
        final RouterServer router = new RouterServer(login.first, login.second).start();
        // Uses the same retried start as ConnInternetActivityTest.
        SambaHost samba = startSamba();
        System.setProperty("router.url", router.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            SmbDevice device = samba.device();
            device.setSmbType(SmbDevice.SmbType.DEV);
            ConnectManager.getInstance().init(app);
            ConnectManager.getInstance().saveConnection(device);

            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.rl_device_wifi).performClick();
            // Built from the intent the settings click started, so it carries whatever the
            // settings screen puts in it.
            DeviceWifiActivity activity = Robolectric.buildActivity(DeviceWifiActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            final EditText ssid = (EditText) activity.findViewById(R.id.et_ssid);
            // Waiting for the router's current name confirms the login and load have finished
            // before the field is edited.
            waitFor(() -> router.getWifiSsid().contentEquals(ssid.getText()));
            ssid.setText("Box-5G");
            ((EditText) activity.findViewById(R.id.et_password)).setText("new-pass-1");
            activity.findViewById(R.id.btn_save).performClick();
            // Save reports through a dialog titled set_success. The router's stored values are
            // checked after that.
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(app.getString(R.string.set_success),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
            assertEquals("Box-5G", router.getWifiSsid());
            assertEquals("new-pass-1", router.getWifiPassword());
        } finally {
            System.clearProperty("router.url");
            router.stop();
            samba.stop();
        }
    }
}
