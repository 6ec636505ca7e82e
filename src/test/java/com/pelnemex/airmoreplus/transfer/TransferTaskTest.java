package com.pelnemex.airmoreplus.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.media.data.model.FileEntry;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.transfer.task.TransferTaskUtil;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.SambaHost;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.SmbDevManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jcifs.smb.SmbFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePalApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The transfer queue against smbd on 127.0.0.1: copy and cut to the device, copy to the phone,
 * cancel, a second task waiting for the first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferTaskTest {
    private static SambaHost host;

    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private SmbDevice device;
    private File phoneDir;

    @BeforeClass
    public static void startSamba() throws Exception {
        host = new SambaHost().start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        host.stop();
    }

    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        states.add(event.state);
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AirMoreApp.getInstance().init(app);
        LitePalApplication.initialize(app);
        TransferManager.getInstance().init(app);
        TransferInfoManager.getInstance().init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = PathPermissions.getPrimaryStoragePath();
        ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        AppStorage.initSaveDirs(storage);
        phoneDir = Files.createTempDirectory("phone").toFile();

        device = new SmbDevice("TESTBOX", "127.0.0.1");
        device.setUniqueId("test_1");
        device.setLoginName(host.user);
        device.setLoginPassword(SambaHost.PASSWORD);
        ConnectManager.getInstance().init(app);
        ConnectManager.getInstance().saveConnection(device);
        SmbDevManager.getInstance().setDevice(device);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (File file : phoneDir.listFiles()) {
            file.delete();
        }
        phoneDir.delete();
    }

    private FileEntry phoneFile(String name, int bytes) throws Exception {
        File file = new File(phoneDir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        FileEntry entry = new FileEntry();
        entry.name = name;
        entry.path = file.getPath();
        entry.size = bytes;
        return entry;
    }

    private File devicePhoto(String name) {
        String day = DateFormatter.format(System.currentTimeMillis(), "yyyy-MM/dd/");
        return new File(host.shareDir, "Picture/My Picture/" + day + name);
    }

    private void waitTwoFileTaskDone() throws Exception {
        for (int i = 0; i < 600; i++) {
            for (TaskInfo task : TransferInfoManager.getInstance().getTaskInfos()) {
                if (task.getFileCount() == 2 && task.getDownStatue() == 16) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("two-file task not done");
    }

    private void waitFor(int state, int count) throws Exception {
        for (int i = 0; i < 600 && Collections.frequency(states, state) < count; i++) {
            Thread.sleep(50);
        }
        assertTrue("events " + states, Collections.frequency(states, state) >= count);
    }

    private void waitDone(String taskName) throws Exception {
        for (int i = 0; i < 600 && (taskNamed(taskName) == null || taskNamed(taskName).getDownStatue() != 16); i++) {
            Thread.sleep(50);
        }
        assertEquals(16, taskNamed(taskName).getDownStatue());
    }

    private TaskInfo taskNamed(String name) {
        for (TaskInfo task : TransferInfoManager.getInstance().getTaskInfos()) {
            if (name.equals(task.getTaskName())) {
                return task;
            }
        }
        return null;
    }

    @Test
    public void copyToDeviceLandsInTypeAndDateFolder() throws Exception {
        List<FileEntry> files = new ArrayList<>();
        files.add(phoneFile("a.jpg", 1000));
        files.add(phoneFile("b.jpg", 2000));
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device,
                SmbDevManager.getInstance().searchShareSmbFile2(), files, 2, false);
        waitTwoFileTaskDone();
        assertEquals(1000, devicePhoto("a.jpg").length());
        assertEquals(2000, devicePhoto("b.jpg").length());
        assertTrue(new File(files.get(0).path).exists());
    }

    @Test
    public void cutToDeviceRemovesTheSource() throws Exception {
        FileEntry file = phoneFile("cut.jpg", 500);
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device,
                SmbDevManager.getInstance().searchShareSmbFile2(), Collections.singletonList(file), 2, true);
        waitDone("cut.jpg");
        assertTrue(devicePhoto("cut.jpg").exists());
        assertFalse(new File(file.path).exists());
    }

    @Test
    public void copyToPhoneLandsInTheMusicFolderAndIsScanned() throws Exception {
        File music = new File(host.shareDir, "Music");
        music.mkdirs();
        Files.write(new File(music, "song.mp3").toPath(), new byte[]{1, 2, 3, 4});
        SmbFile share = SmbDevManager.getInstance().searchShareSmbFile2();
        SmbFileInfo item = new SmbFileInfo(new SmbFile(share, "Music/song.mp3"));
        TransferTaskUtil.startCopyToPhone(RuntimeEnvironment.getApplication(), device,
                Collections.singletonList(item), 3, false);
        waitDone("song.mp3");
        File saved = new File(AppStorage.musicDir, "song.mp3");
        assertEquals(4, saved.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void cancelStopsTheRunningTaskAndDropsThePartialFile() throws Exception {
        FileEntry big = phoneFile("big.jpg", 64 * 1024 * 1024);
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device,
                SmbDevManager.getInstance().searchShareSmbFile2(), Collections.singletonList(big), 2, false);
        TaskInfo task = null;
        for (int i = 0; i < 400 && (task == null || task.getDownLoadedSize() == 0); i++) {
            Thread.sleep(10);
            task = taskNamed("big.jpg");
        }
        task.setDownStatue(32);
        waitFor(19, 1);
        Thread.sleep(500);
        assertFalse(devicePhoto("big.jpg").exists());
    }

    @Test
    public void secondTaskWaitsForTheFirst() throws Exception {
        FileEntry first = phoneFile("first.jpg", 48 * 1024 * 1024);
        FileEntry second = phoneFile("second.jpg", 100);
        SmbFile share = SmbDevManager.getInstance().searchShareSmbFile2();
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device, share,
                Collections.singletonList(first), 2, false);
        for (int i = 0; i < 400 && taskNamed("first.jpg") == null; i++) {
            Thread.sleep(10);
        }
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device, share,
                Collections.singletonList(second), 2, false);
        for (int i = 0; i < 400 && taskNamed("second.jpg") == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(8, taskNamed("second.jpg").getDownStatue());
        assertEquals(4, taskNamed("first.jpg").getDownStatue());
        waitDone("second.jpg");
        assertTrue(devicePhoto("first.jpg").exists());
        assertTrue(devicePhoto("second.jpg").exists());
    }
}
