package com.pelnemex.airmoreplus.ui.activity.file;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.airmore.plus.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnemex.airmoreplus.ui.album.StorageFragment;
import com.pelnemex.airmoreplus.ui.browse.DevFilePresenter;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.SambaHost;
import com.pelnemex.smb.manager.ConnectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LAN share screen (SMB_LAN) on the connected LAN device, smbd on 127.0.0.1: the root lists
 * the device's shares, a tap opens a share and then one of its folders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanStorageActivityTest {
    /**
     * A fresh host per test, started and stopped around each one.
     */
    private SambaHost host;

    @Before
    public void startSamba() throws Exception {
        host = new SambaHost().start();
    }

    @After
    public void stopSamba() throws Exception {
        host.stop();
    }

    /** Taps row i and waits until the list shows the new folder. */
    private static List<String> open(StorageFragment list, int i) throws Exception {
        ListView listView = (ListView) list.getRootView().findViewById(R.id.lv_list);
        // The click goes to the row's content view, the same as a tap on it.
        list.fileAdapter.getView(i, null, listView).findViewById(R.id.rl_item_content).performClick();
        return names(list);
    }

    private static List<String> names(StorageFragment list) throws Exception {
        // Waits while a load is running, for 30 s at most; a stuck load shows up as wrong names
        // rather than as a timeout.
        for (long end = System.currentTimeMillis() + 30000; list.isLoading && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        List<String> names = new ArrayList<>();
        for (Object item : list.fileAdapter.getItems()) {
            names.add(((SmbFileInfo) item).name);
        }
        return names;
    }

    @Test
    public void browsesTheSharesFolders() throws Exception {
        // Holiday holds one folder and one file, so its listing has two entries.
        new File(host.shareDir, "Holiday/Beach").mkdirs();
        Files.write(new File(host.shareDir, "Holiday/map.txt").toPath(), "x".getBytes());
        Application app = RuntimeEnvironment.getApplication();
        // The test runs with a plain Application, so these singletons are set up by hand before
        // the screen needs them.
        PrefsStore.getInstance().init(app);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        SmbDevice device = host.device();
        // The id and LAN type are set before saving, so the screen finds the saved connection as a
        // LAN device.
        device.setUniqueId("lan_1");
        device.setSmbType(SmbDevice.SmbType.LAN);
        ConnectManager.getInstance().init(app);
        ConnectManager.getInstance().saveConnection(device);

        LanStorageActivity activity = Robolectric.buildActivity(LanStorageActivity.class).setup().get();
        DevFilePresenter presenter = (DevFilePresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(DevFilePresenter.class.getName());
        StorageFragment list = presenter.viewDelegate;

        List<String> shares = names(list);
        // The names go into the failure message.
        assertEquals(shares.toString(), 1, shares.size());
        assertEquals("share", shares.get(0));
        List<String> folders = open(list, 0);
        assertEquals("Holiday", folders.get(0));
        // Row 0 again, now Holiday inside the share.
        List<String> inner = open(list, 0);
        assertEquals(2, inner.size());
        assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.lv_list).getVisibility());
    }
}
