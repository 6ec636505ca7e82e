package com.pelnemex.airmoreplus.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airmore.plus.R;
import com.media.data.model.FileEntry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.action.CopyLogic;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DownloadBiz;
import com.pelnemex.airmoreplus.transfer.db.biz.TaskBiz;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.transfer.task.TransferTaskUtil;
import com.pelnemex.airmoreplus.ui.activity.TransferActivity;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.album.AllPhotoGridFragment;
import com.pelnemex.airmoreplus.ui.browse.DevPhotoMyPresenter;
import com.pelnemex.airmoreplus.ui.browse.DevTabPresenter;
import com.pelnemex.airmoreplus.ui.filelist.SelectBar;
import com.pelnemex.airmoreplus.ui.files.FolderPresenter;
import com.pelnemex.airmoreplus.ui.files.PagerPresenter;
import com.pelnemex.airmoreplus.ui.files.PhotoAllFragmentPresenter;
import com.pelnemex.airmoreplus.ui.media.list.PhotoGridFragment;
import com.pelnemex.airmoreplus.ui.model.ItemGroup;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.storage.PathPermissions;
import com.pelnemex.samba.SmbDevice;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.SambaHost;
import com.pelnemex.smb.manager.ConnectManager;
import com.pelnemex.smb.manager.SmbDevManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The transfer queue against smbd on 127.0.0.1: copy and cut to the device, copy to the phone,
 * cancel, a second task waiting for the first; the same started from the photo screens' copy
 * sheet; the transfer list (TransferActivity) and a task that outlives a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        restart(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = PathPermissions.getPrimaryStoragePath();
        ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        AppStorage.initSaveDirs(storage);
        phoneDir = Files.createTempDirectory("phone").toFile();

        device = host.device();
        device.setUniqueId("test_1");
        ConnectManager.getInstance().init(app);
        ConnectManager.getInstance().saveConnection(device);
        SmbDevManager.getInstance().setDevice(device);
        EventBus.getDefault().register(this);
    }

    /**
     * What a start of the app does for the queue (GlobalApplication): the list is built anew from
     * the stored tasks. A marker row tells when the background load is done.
     */
    private void restart(Application app) throws Exception {
        TransferInfoManager.getInstance().getTaskInfos().clear();
        TaskInfo marker = new TaskInfo();
        marker.setTaskName("marker");
        TaskBiz.getInstance().addTask(marker);
        TransferManager.getInstance().init(app).registerWifiReceiver();
        for (long end = System.currentTimeMillis() + 30000; taskNamed("marker") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        TransferInfoManager.getInstance().removeTask(taskNamed("marker"));
    }

    /** Idles the main looper (results post back to it) until the condition holds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(condition.call());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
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
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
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
        for (long end = System.currentTimeMillis() + 30000; Collections.frequency(states, state) < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue("events " + states, Collections.frequency(states, state) >= count);
    }

    private void waitDone(String taskName) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; (taskNamed(taskName) == null || taskNamed(taskName).getDownStatue() != 16) && System.currentTimeMillis() < end; ) {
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
                SmbDevManager.getInstance().searchShareSmbFile(), files, 2, false);
        waitTwoFileTaskDone();
        assertEquals(1000, devicePhoto("a.jpg").length());
        assertEquals(2000, devicePhoto("b.jpg").length());
        assertTrue(new File(files.get(0).path).exists());
    }

    @Test
    public void cutToDeviceRemovesTheSource() throws Exception {
        FileEntry file = phoneFile("cut.jpg", 500);
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device,
                SmbDevManager.getInstance().searchShareSmbFile(), Collections.singletonList(file), 2, true);
        waitDone("cut.jpg");
        assertTrue(devicePhoto("cut.jpg").exists());
        assertFalse(new File(file.path).exists());
    }

    @Test
    public void copyToPhoneLandsInTheMusicFolderAndIsScanned() throws Exception {
        File music = new File(host.shareDir, "Music");
        music.mkdirs();
        Files.write(new File(music, "song.mp3").toPath(), new byte[]{1, 2, 3, 4});
        SmbFile share = SmbDevManager.getInstance().searchShareSmbFile();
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
                SmbDevManager.getInstance().searchShareSmbFile(), Collections.singletonList(big), 2, false);
        TaskInfo task = null;
        for (long end = System.currentTimeMillis() + 30000; (task == null || task.getDownLoadedSize() == 0) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            task = taskNamed("big.jpg");
        }
        task.setDownStatue(32);
        waitFor(19, 1);
        for (long end = System.currentTimeMillis() + 30000; devicePhoto("big.jpg").exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertFalse(devicePhoto("big.jpg").exists());
    }

    @Test
    public void secondTaskWaitsForTheFirst() throws Exception {
        FileEntry first = phoneFile("first.jpg", 48 * 1024 * 1024);
        FileEntry second = phoneFile("second.jpg", 100);
        SmbFile share = SmbDevManager.getInstance().searchShareSmbFile();
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device, share,
                Collections.singletonList(first), 2, false);
        for (long end = System.currentTimeMillis() + 30000; taskNamed("first.jpg") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        TransferTaskUtil.startCopyToDisc(RuntimeEnvironment.getApplication(), device, share,
                Collections.singletonList(second), 2, false);
        for (long end = System.currentTimeMillis() + 30000; taskNamed("second.jpg") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(8, taskNamed("second.jpg").getDownStatue());
        assertEquals(4, taskNamed("first.jpg").getDownStatue());
        waitDone("second.jpg");
        assertTrue(devicePhoto("first.jpg").exists());
        assertTrue(devicePhoto("second.jpg").exists());
    }

    /** Selects the grid's first item (its radio), then picks 0 (copy) or 1 (cut) on the copy sheet. */
    private static void chooseFromCopySheet(Activity activity, SelectBar bar, View grid, int choice) {
        bar.selectText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewById(R.id.iv_radio).performClick();
        assertTrue(activity.findViewById(R.id.rl_bottom_bar).isShown());
        activity.findViewById(R.id.tv_operate).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(sheet, ListView.class).performItemClick(null, choice, 0);
    }

    /** Screens a test opened; each is closed after it, so its lists hear no later test's transfers. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private PhotoActivity openPhotoScreen(DeviceType source) {
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(app, PhotoActivity.class).putExtra("DeviceType", source)).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The phone's photo screen: select a photo, then the sheet's "copy to device"; it lands there. */
    @Test
    public void copyFromThePhotoScreenLandsOnTheDevice() throws Exception {
        SmbDevManager.getInstance().searchShareSmbFile();
        FileEntry photo = phoneFile("screen.jpg", 3000);
        MediaHost.install();
        ContentValues row = new ContentValues();
        row.put("media_type", 1);
        row.put("_data", photo.path);
        row.put("_display_name", photo.name);
        row.put("_size", photo.size);
        row.put("date_modified", 1600000000L);
        row.put("bucket_id", "1");
        row.put("bucket_display_name", "Camera");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        PhotoActivity activity = openPhotoScreen(DeviceType.PHONE);
        final PagerPresenter pager = (PagerPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(PagerPresenter.class.getName());
        idleUntil(() -> pager.viewDelegate.pagerAdapter.getExistingFragment(0) != null);
        final PhotoGridFragment grid =
                ((PhotoAllFragmentPresenter) pager.viewDelegate.pagerAdapter.getExistingFragment(0)).viewDelegate;
        idleUntil(() -> grid.adapter != null && grid.adapter.getCount() == 1);
        chooseFromCopySheet(activity, grid.titleBar, grid.gridView, 0);
        idleUntil(() -> taskNamed("screen.jpg") != null && taskNamed("screen.jpg").getDownStatue() == 16);
        assertEquals(3000, devicePhoto("screen.jpg").length());
        assertEquals(0, grid.adapter.countSelected());
        assertFalse(activity.findViewById(R.id.rl_bottom_bar).isShown());
    }

    /** The device's photo screen: select a picture, then "cut to phone"; it moves to the Photo folder. */
    @Test
    public void cutFromTheDevicePhotoScreenLandsOnThePhone() throws Exception {
        File picture = devicePhoto("beach.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        SmbDevManager.getInstance().searchShareSmbFile();

        PhotoActivity activity = openPhotoScreen(DeviceType.SMB_DEV);
        final DevTabPresenter tabs = (DevTabPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(DevTabPresenter.class.getName());
        idleUntil(() -> tabs.viewDelegate.pagerAdapter.getFragmentAt(0) != null);
        final AllPhotoGridFragment grid =
                ((DevPhotoMyPresenter) tabs.viewDelegate.pagerAdapter.getFragmentAt(0)).viewDelegate;
        idleUntil(() -> grid.adapter != null && grid.adapter.getCount() == 1);
        chooseFromCopySheet(activity, grid.selectBar, grid.gridView, 1);
        idleUntil(() -> taskNamed("beach.jpg") != null && taskNamed("beach.jpg").getDownStatue() == 16);
        assertEquals(3, new File(AppStorage.photoDir, "beach.jpg").length());
        assertFalse(picture.exists());
        assertEquals(0, grid.adapter.getCount());
    }

    /** The albums tab: select one of two albums, then "cut to device"; only that album leaves the list. */
    @Test
    public void cutAnAlbumFromThePhoneLeavesTheOtherListed() throws Exception {
        SmbDevManager.getInstance().searchShareSmbFile();
        MediaHost media = MediaHost.install();
        for (String name : new String[]{"Camera", "Shots"}) {
            FileEntry photo = phoneFile(name + ".jpg", 100);
            media.insertRow("files", "media_type", 1, "_display_name", photo.name, "_data", photo.path,
                    "_size", 100, "date_modified", 1600000000L, "bucket_id", name, "bucket_display_name", name);
        }
        PhotoActivity activity = openPhotoScreen(DeviceType.PHONE);
        final PagerPresenter pager = (PagerPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(PagerPresenter.class.getName());
        idleUntil(() -> pager.viewDelegate.pagerAdapter.getExistingFragment(1) != null);
        final FolderPresenter albums = (FolderPresenter) pager.viewDelegate.pagerAdapter.getExistingFragment(1);
        idleUntil(() -> albums.delegate.albumAdapter != null && albums.delegate.albumAdapter.getCount() == 2);
        pager.viewDelegate.pager.setCurrentItem(1);
        View root = albums.delegate.getRootView();
        root.findViewById(R.id.tv_select).performClick();
        ((ListView) root.findViewById(R.id.lv_list)).performItemClick(null, 0, 0);
        final String moved = ((ItemGroup) albums.delegate.albumAdapter.getItem(0)).items.get(0).name;
        activity.findViewById(R.id.tv_operate).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
        idleUntil(() -> taskNamed(moved) != null && taskNamed(moved).getDownStatue() == 16);
        idleUntil(() -> albums.delegate.albumAdapter.getCount() == 1);
        assertFalse(((ItemGroup) albums.delegate.albumAdapter.getItem(0)).items.get(0).name.equals(moved));
    }

    /** A copy refused by its checks (no room on the device) gets no result from a later copy's end. */
    @Test
    public void refusedCopyIsNotAnsweredByTheNextCopy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmbDevManager.getInstance().searchShareSmbFile();
        final List<String> results = new CopyOnWriteArrayList<>();
        FileEntry huge = phoneFile("huge.jpg", 10);
        huge.size = 1L << 50;
        CopyLogic refused = new CopyLogic(activity);
        refused.setCallback(result -> results.add("refused"));
        refused.copyToDevice(Collections.singletonList(huge), 2, false);
        waitFor(3, 1);
        CopyLogic copy = new CopyLogic(activity);
        copy.setCallback(result -> results.add("copy"));
        copy.copyToDevice(Collections.singletonList(phoneFile("small.jpg", 10)), 2, false);
        idleUntil(() -> results.contains("copy"));
        assertEquals(Collections.singletonList("copy"), results);
    }

    /** The transfer list shows each finished task; "clear" and the dialog's right button empty it. */
    @Test
    public void transferListShowsFinishedTasksAndClearsHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmbFile share = SmbDevManager.getInstance().searchShareSmbFile();
        TransferTaskUtil.startCopyToDisc(app, device, share,
                Collections.singletonList(phoneFile("one.jpg", 1000)), 2, false);
        waitDone("one.jpg");
        TransferTaskUtil.startCopyToDisc(app, device, share,
                Collections.singletonList(phoneFile("two.jpg", 2000)), 2, true);
        waitDone("two.jpg");
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_history);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_finish_text)).getText());
        }
        assertTrue(rows.toString(), rows.contains("one.jpg Copied to device")
                && rows.contains("two.jpg Moved to device"));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/transfer-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.tv_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_empty_layout).getVisibility());
        assertTrue(TaskBiz.getInstance().queryAllTasks().isEmpty());
    }

    private static void storeDownload(TaskInfo task, FileEntry file, int state) {
        DownloadInfo info = new DownloadInfo();
        info.setDeviceIp("127.0.0.1");
        info.setDownLoadPath(file.path);
        info.setFileName(file.name);
        info.setFileSize(file.size);
        info.setFileType(2);
        info.setDownState(state);
        info.setTaskInfo(task);
        DownloadBiz.getInstance().addDownload(info);
    }

    /**
     * Rows as the app leaves them when it ends during a two-file copy (the first file done): after a
     * restart the task is listed as failed, and its retry button copies the file still missing.
     */
    @Test
    public void unfinishedTaskSurvivesARestart() throws Exception {
        SmbDevManager.getInstance().searchShareSmbFile();
        TaskInfo task = new TaskInfo();
        task.setTaskId("left-1");
        task.setTaskName("left");
        task.setUniqueId("test_1");
        task.setFileType(2);
        task.setCreateTime(System.currentTimeMillis());
        task.setFileCount(2);
        task.setDownLoadedCount(1);
        task.setTotalSize(2500);
        task.setDownLoadedSize(1000);
        task.setDownStatue(4);
        TaskBiz.getInstance().addTask(task);
        storeDownload(task, phoneFile("done.jpg", 1000), 16);
        storeDownload(task, phoneFile("left.jpg", 1500), 8);
        restart(RuntimeEnvironment.getApplication());
        assertEquals(32, taskNamed("left").getDownStatue());

        TransferActivity activity = Robolectric.buildActivity(TransferActivity.class).setup().get();
        View row = ((ListView) activity.findViewById(R.id.lv_history)).getChildAt(0);
        assertEquals("Transfer failed", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(4000, ((ProgressBar) row.findViewById(R.id.pb_progressbar)).getSecondaryProgress());
        row.findViewById(R.id.iv_transfer_again).performClick();
        waitDone("left");
        assertEquals(1500, devicePhoto("left.jpg").length());
        assertFalse(devicePhoto("done.jpg").exists());
    }
}
