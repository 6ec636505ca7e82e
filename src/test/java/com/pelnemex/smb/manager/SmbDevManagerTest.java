package com.pelnemex.smb.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelnemex.base.task.CancelSignal;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.SambaHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.smb.SmbFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SMB device jobs against smbd on 127.0.0.1: login, the device photo list, opening a file on
 * the phone, deleting a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmbDevManagerTest {
    /**
     * One smbd serves every test in the class. It is started once and stopped after the last test,
     * so files written by one test stay in the share.
     */
    private static SambaHost host;

    @BeforeClass
    public static void startSamba() throws Exception {
        host = new SambaHost().start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        host.stop();
    }

    /**
     * Each call returns a fresh device for the local host with the given password, so the tests
     * differ only in the password.
     */
    private static SmbDevice device(String password) {
        SmbDevice device = host.device();
        device.setUniqueId("test_1");
        device.setLoginPassword(password);
        return device;
    }

    private static SmbFileInfo shareFile(String name, String text) throws Exception {
        Files.write(new File(host.shareDir, name).toPath(), text.getBytes());
        // The device must be set before the next line, because searchShareSmbFile resolves the
        // share through the manager's current device.
        SmbDevManager.getInstance().setDevice(device(SambaHost.PASSWORD));
        // The file is written on local disk but opened through SMB, so the item points at the same
        // bytes over the protocol.
        return new SmbFileInfo(new SmbFile(SmbDevManager.getInstance().searchShareSmbFile(), name));
    }

    @Test
    public void wrongPasswordFailsRightOneConnectsAndIsRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectManager manager = ConnectManager.getInstance();
        manager.init(app);
        manager.saveConnection(device("wrong"));
        // A failed login must leave the manager disconnected rather than keep the wrong device.
        assertFalse(manager.isConnected());

        manager.saveConnection(device(SambaHost.PASSWORD));
        assertTrue(manager.isConnected());
        // A second init reloads the saved connection, which shows that the right password was
        // stored.
        manager.init(app);
        assertEquals(SambaHost.PASSWORD, manager.getConnectedDevice().getLoginPassword());
        SmbFile[] zones = manager.loadZoneFiles(manager.getConnectedDevice());
        assertEquals(1, zones.length);
        // The host exposes one share, and jcifs names it with a trailing slash.
        assertEquals("share/", zones[0].getName());
    }

    @Test
    public void devicePhotoListShowsTheDatedPictures() throws Exception {
        SmbDevManager.getInstance().setDevice(device(SambaHost.PASSWORD));
        // This is checked before the dated folders exist.
        assertNotNull(SmbDevManager.getInstance().getAirMoreFolder("/Picture/My Picture/"));
        // The month folder "2024-03" and the day folder "05" make the group key 20240305.
        File day = new File(host.shareDir, "Picture/My Picture/2024-03/05");
        day.mkdirs();
        Files.write(new File(day, "beach.jpg").toPath(), new byte[]{1, 2, 3});

        List<SmbFileInfo> photos = SmbDevManager.getInstance().collectPhotos(SmbDevManager.getInstance().getPictureTree());
        assertEquals(1, photos.size());
        assertEquals("beach.jpg", photos.get(0).name);
        assertEquals(3, photos.get(0).size);
        assertEquals(20240305L, photos.get(0).groupKey);
    }

    @Test
    public void openCopiesTheFileToThePhone() throws Exception {
        SmbFileInfo item = shareFile("notes.txt", "hello smb");
        File target = Files.createTempDirectory("phone").toFile();
        final CountDownLatch done = new CountDownLatch(1);
        // This starts at -1, so a missing onProgress fails differently from a count of 0.
        final AtomicInteger copied = new AtomicInteger(-1);
        SmbDevManager.getInstance().startFileTask(Collections.singletonList(item), target.getPath(), true,
                new CancelSignal(false), new SmbDevManager.TransferListener() {
                    public void onStart() {
                    }

                    public void onProgress(int success) {
                        copied.set(success);
                        done.countDown();
                    }

                    public void onBytes(long current, long speed, long total) {
                    }

                    public void onResult(boolean success) {
                    }

                    public void onCancel() {
                        done.countDown();
                    }

                    public void onEnd() {
                        done.countDown();
                    }
                });
        // Callbacks may arrive through the main looper, which Robolectric does not run by itself.
        // The loop idles it and waits 50 ms at a time, for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; done.getCount() > 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, copied.get());
        assertEquals("hello smb", new String(Files.readAllBytes(new File(target, "notes.txt").toPath())));
        // The file goes first, because a directory is only deleted when it is empty.
        new File(target, "notes.txt").delete();
        target.delete();
    }

    @Test
    public void deleteRemovesTheFileFromTheShare() throws Exception {
        SmbFileInfo item = shareFile("old.txt", "bye");
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger deleted = new AtomicInteger();
        SmbDevManager.getInstance().startBatchTask(Collections.singletonList(item), new CancelSignal(false),
                new SmbDevManager.FileCallback() {
                    public void onItem(SmbFileInfo item) {
                    }

                    public void onItems(List<SmbFileInfo> items) {
                        deleted.set(items.size());
                        done.countDown();
                    }
                });
        // The 20 s bound makes a missing callback fail the test instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(1, deleted.get());
        // The deletion is checked on the local disk, not through SMB.
        assertFalse(new File(host.shareDir, "old.txt").exists());
    }
}
