package com.pelnemex.airmoreplus.ui.activity.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.ui.activity.HomeActivity;
import com.pelnemex.airmoreplus.ui.album.DevCategoryListFragment;
import com.pelnemex.airmoreplus.ui.album.MusicListFragment;
import com.pelnemex.airmoreplus.ui.browse.CategoryPresenter;
import com.pelnemex.airmoreplus.ui.browse.DevMusicPresenter;
import com.pelnemex.airmoreplus.ui.browse.DevPagerPresenter;
import com.pelnemex.airmoreplus.ui.fragment.FirstPageFragment;
import com.pelnemex.airmoreplus.ui.model.FileTypeInfo;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.samba.SmbFileInfo;
import com.pelnemex.smb.SambaHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device's Music and Files screens, opened from the home screen's tiles in device mode after
 * logging in to smbd on 127.0.0.1: each lists a file put in its folder by hand and one where a copy
 * from the phone puts it (songs in the folder itself, documents in a dated folder).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMusicAndFilesTest {
    /**
     * One smbd serves the whole class, and files put by one test stay for the other; Music and
     * File are separate folders, so counts do not mix.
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
     * Writes three bytes at a path relative to the share root, creating its folders.
     */
    private static void put(String path) throws Exception {
        File file = new File(host.shareDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
    }

    /** Runs the main looper, where background loads post their results, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Unlike the settings wait, this one fails with "timed out" as soon as 30 s pass while the
        // condition is still false.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Logs in to the device from the home screen and opens the tile at the given position. */
    private static Intent openTile(int position) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance().setAutoCheckVersionToggle(false);
        // Granted before HomeActivity is built, so they already hold when it starts.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The title's type outlives the screen (an earlier test may have left it on the phone).
        home.findViewById(R.id.tv_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_device).performClick();
        // Idled so the switch to device mode has run before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The device is handed straight to FirstPageFragment's listener, so no discovery is
        // needed.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FirstPageFragment) {
                ((FirstPageFragment) f).view.deviceSelectListener.onDeviceSelected(host.device(), false);
            }
        }
        // The detail panel becomes visible once the device is selected; the tiles are tapped only
        // after that.
        waitFor(() -> home.findViewById(R.id.ll_dev_detail).getVisibility() == View.VISIBLE);
        ((GridView) home.findViewById(R.id.gv_gridview)).performItemClick(null, position, 0);
        // The tile's intent is returned, not launched; Music is tile 2 and Files tile 3.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void musicScreenListsTheSharesSongs() throws Exception {
        // copied.mp3 sits in Music itself, where a copy from the phone puts songs.
        put("Music/tune.mp3");
        put("Music/copied.mp3");
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class, openTile(2)).setup().get();
        DevPagerPresenter pager = (DevPagerPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(DevPagerPresenter.class.getName());
        // The page and its adapter can both be null until the first load finishes, so both are
        // checked before the count.
        waitFor(() -> {
            DevMusicPresenter page = (DevMusicPresenter) pager.view.pagerAdapter.getFragmentAt(0);
            return page != null && page.view.musicAdapter != null && page.view.musicAdapter.getCount() == 2;
        });
        MusicListFragment songs = ((DevMusicPresenter) pager.view.pagerAdapter.getFragmentAt(0)).view;
        List<String> names = new ArrayList<>();
        for (Object item : songs.musicAdapter.getData()) {
            names.add(((SmbFileInfo) item).name);
        }
        // Sorted because the listing order is not what is asserted.
        Collections.sort(names);
        assertEquals("[copied.mp3, tune.mp3]", names.toString());
    }

    @Test
    public void filesScreenCountsTheSharesDocuments() throws Exception {
        put("File/notes.txt");
        // Year-month folder, then day folder, from the current time, as a copy from the phone
        // would place a document.
        put("File/" + DateFormatter.format(System.currentTimeMillis(), "yyyy-MM/dd/") + "budget.pdf");
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, openTile(3)).setup().get();
        DevCategoryListFragment categories = ((CategoryPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(CategoryPresenter.class.getName())).view;
        // count gives -1 while the adapter is null or the category is missing, so the wait goes
        // on.
        waitFor(() -> count(categories, "TXT") == 1 && count(categories, "PDF") == 1);
        // The total of 2 includes the file in the dated folder, so nested files are counted too.
        assertEquals(2, categories.adapter.getFileCount());
    }

    private static int count(DevCategoryListFragment categories, String name) {
        if (categories.adapter == null) {
            return -1;
        }
        for (Object item : categories.adapter.getItems()) {
            if (name.equals(((FileTypeInfo) item).displayName)) {
                return ((FileTypeInfo) item).count;
            }
        }
        return -1;
    }
}
