package com.pelnemex.airmoreplus.ui.album;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.browse.DevPhotoMyPresenter;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.SambaHost;
import com.pelnemex.smb.manager.SmbDevManager;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo screen opened for the SMB device (DeviceType SMB_DEV) lists the pictures of the
 * device's "Picture/My Picture" folder, served by smbd on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevicePhotoListTest {
    private SambaHost host;

    @Before
    public void startSamba() throws Exception {
        // Each test gets its own smbd with a fresh temporary share.
        host = new SambaHost().start();
    }

    @After
    public void stopSamba() throws Exception {
        host.stop();
    }

    /**
     * Depth-first through nested fragments, looking inside a fragment only once it is added.
     * Returns null when none is found.
     */
    private static DevPhotoMyPresenter findPhotoList(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DevPhotoMyPresenter) {
                return (DevPhotoMyPresenter) f;
            }
            DevPhotoMyPresenter inner = f.isAdded() ? findPhotoList(f.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void showsTheSharesPictures() throws Exception {
        // A year-month folder, then a day folder: the tree the device's photo list reads.
        File day = new File(host.shareDir, "Picture/My Picture/2024-03/05");
        day.mkdirs();
        Files.write(new File(day, "beach.jpg").toPath(), new byte[]{1, 2, 3});
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // Logs in as the host's Unix user with its smbpasswd password.
        SmbDevManager.getInstance().setDevice(host.device());
        // Connected first, as after the login dialog: jcifs reports an error that an earlier test's
        // host left on its cached transport to 127.0.0.1 once, on the next use.
        SmbDevManager.getInstance().isConnected();
        // Only this second call's result is asserted.
        assertTrue(SmbDevManager.getInstance().isConnected());

        Intent intent = new Intent(app, PhotoActivity.class).putExtra("DeviceType", DeviceType.SMB_DEV);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        DevPhotoMyPresenter presenter = null;
        // The grid loads on a worker thread and hands its result to the main thread.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            // idleFor also advances the clock, so delayed posts run too. On timeout the loop just
            // ends and the asserts below fail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            presenter = findPhotoList(activity.getSupportFragmentManager());
            // The presenter can exist before its delegate or adapter, so each step is
            // null-checked.
            if (presenter != null && presenter.viewDelegate != null && presenter.viewDelegate.adapter != null
                    && presenter.viewDelegate.adapter.getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }

        assertNotNull(presenter);
        AllPhotoGridFragment grid = presenter.viewDelegate;
        // The share holds only beach.jpg.
        assertEquals(1, grid.adapter.getCount());
        assertEquals("beach.jpg", ((SmbFileInfo) grid.adapter.getItem(0)).name);
    }
}
