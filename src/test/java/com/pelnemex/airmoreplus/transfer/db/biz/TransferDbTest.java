package com.pelnemex.airmoreplus.transfer.db.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelnemex.airmoreplus.transfer.db.bean.DeviceInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.DownloadInfo;
import com.pelnemex.airmoreplus.transfer.db.bean.TaskInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePalApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferDbTest {

    @Before
    public void setUp() {
        // LitePal needs the application context before any Biz call opens the database, and each
        // test gets its own application, so initialization runs before every test.
        LitePalApplication.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Saves a task at state 8. createTime decides the order of queryAllTasks: 200 comes back
     * before 100, so newest is first.
     */
    private static TaskInfo task(String name, long createTime) {
        TaskInfo task = new TaskInfo();
        task.setTaskName(name);
        task.setCreateTime(createTime);
        task.setDownStatue(8);
        TaskBiz.getInstance().addTask(task);
        return task;
    }

    /**
     * Saves one file row linked to task. State 16 is what the finished queries count and 8 is not,
     * as the asserts below show.
     */
    private static void download(TaskInfo task, String file, int state) {
        DownloadInfo info = new DownloadInfo();
        info.setFileName(file);
        info.setDownState(state);
        info.setTaskInfo(task);
        DownloadBiz.getInstance().addDownload(info);
    }

    /**
     * A task's files are found by task, page and state; deleting the task deletes its files.
     */
    @Test
    public void tasksAndTheirDownloads() {
        TaskInfo older = task("old", 100);
        TaskInfo newer = task("new", 200);
        download(older, "a.jpg", 16);
        download(older, "b.jpg", 8);
        download(older, "c.jpg", 16);
        download(newer, "d.jpg", 16);

        // Only a.jpg and c.jpg count. b.jpg is at state 8, and d.jpg belongs to the other task.
        assertEquals(2, DownloadBiz.getInstance().countFinishedByTask(older.getId()));
        assertEquals(2, DownloadBiz.getInstance().queryFinishedByTask(older.getId()).size());
        // Page 0 holds all three of the task's files in insertion order, with the linked task
        // loaded.
        List<DownloadInfo> page = DownloadBiz.getInstance().queryDownloadPage(older.getId(), 0);
        assertEquals(3, page.size());
        assertEquals("a.jpg", page.get(0).getFileName());
        assertEquals("old", page.get(0).getTaskInfo().getTaskName());
        // queryByTask leaves the task link unloaded, so getTaskInfo is null, yet the row still
        // updates on its own.
        DownloadInfo lazy = DownloadBiz.getInstance().queryByTask(older.getId()).get(1);
        assertNull(lazy.getTaskInfo());
        lazy.setDownState(16);
        DownloadBiz.getInstance().updateDownload(lazy);
        assertEquals(3, DownloadBiz.getInstance().countFinishedByTask(older.getId()));

        older.setDownStatue(16);
        TaskBiz.getInstance().updateTask(older);
        List<TaskInfo> tasks = TaskBiz.getInstance().queryAllTasks();
        assertEquals("new", tasks.get(0).getTaskName());
        assertEquals(16, tasks.get(1).getDownStatue());

        // Deleting a task also removes its downloads, while the other task's file stays.
        TaskBiz.getInstance().deleteTask(older);
        assertEquals(1, TaskBiz.getInstance().queryAllTasks().size());
        assertTrue(DownloadBiz.getInstance().queryByTask(older.getId()).isEmpty());
        assertEquals(1, DownloadBiz.getInstance().queryByTask(newer.getId()).size());
    }

    /**
     * Remembered devices are found by unique id, updated in place and removed.
     */
    @Test
    public void devicesAreRemembered() {
        DeviceBiz biz = DeviceBiz.getInstance();
        DeviceInfo device = new DeviceInfo();
        device.setUniqueId("nas-1");
        device.setLoginName("guest");
        biz.saveDevice(device);
        assertTrue(biz.containsDevice(device));

        // This is a separate object carrying the same unique id. The update replaces the stored
        // row's fields instead of adding a second device.
        DeviceInfo edited = new DeviceInfo();
        edited.setUniqueId("nas-1");
        edited.setLoginName("admin");
        edited.setLoginPwd("secret");
        biz.updateDevice(edited);
        assertEquals("admin", biz.findByUniqueId("nas-1").getLoginName());
        assertEquals(1, biz.queryAllDevices().size());

        biz.deleteDevice(biz.findByUniqueId("nas-1"));
        assertNull(biz.findByUniqueId("nas-1"));
    }
}
