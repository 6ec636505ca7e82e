package com.pelnemex.airmoreplus.ui.activity.file;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.file;
import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.ListView;

import com.airmore.plus.R;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.files.FolderPresenter;
import com.pelnemex.airmoreplus.ui.files.PagerPresenter;
import com.pelnemex.airmoreplus.ui.files.PhotoAllFragmentPresenter;
import com.pelnemex.airmoreplus.ui.media.list.PhotoGridFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * PhotoActivity on the phone: the grid of all photos, the albums, an album's grid grouped by year
 * or by day, and deleting a photo from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    @Test
    public void showsAlbumsGroupsByYearOrDayAndDeletes() throws Exception {
        MediaHost media = MediaHost.install();
        // a.jpg and b.jpg share bucket "1" and s.png has bucket "2", so the all-photos tab expects
        // three items and the albums tab two.
        File a = file("DCIM/Camera", "a.jpg", 10);
        File b = file("DCIM/Camera", "b.jpg", 20);
        File s = file("Pictures/Shots", "s.png", 5);
        // 2021-03-01 and 2021-06-01 (UTC): one year, two days.
        media.insertRow("files", "media_type", 1, "_display_name", "a.jpg", "_data", a.getPath(), "_size", 10,
                "date_modified", 1614556800L, "date_added", 1614556800L, "bucket_id", "1", "bucket_display_name", "Camera");
        media.insertRow("files", "media_type", 1, "_display_name", "b.jpg", "_data", b.getPath(), "_size", 20,
                "date_modified", 1622505600L, "date_added", 1622505600L, "bucket_id", "1", "bucket_display_name", "Camera");
        media.insertRow("files", "media_type", 1, "_display_name", "s.png", "_data", s.getPath(), "_size", 5,
                "date_modified", 1600000000L, "date_added", 1600000000L, "bucket_id", "2", "bucket_display_name", "Shots");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("DeviceType", DeviceType.PHONE);
        final PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        final PagerPresenter pager = (PagerPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(PagerPresenter.class.getName());
        // The casts below take page 0 as the all-photos tab and page 1 as the albums tab.
        idleUntil(() -> pager.viewDelegate.pagerAdapter.getExistingFragment(1) != null);
        final PhotoAllFragmentPresenter all = (PhotoAllFragmentPresenter) pager.viewDelegate.pagerAdapter.getExistingFragment(0);
        final FolderPresenter albums = (FolderPresenter) pager.viewDelegate.pagerAdapter.getExistingFragment(1);
        // The load is asynchronous. Waiting only for a non-null adapter could read the count
        // before the rows arrive.
        idleUntil(() -> all.viewDelegate.adapter != null && all.viewDelegate.adapter.getCount() == 3);
        assertEquals(3, all.viewDelegate.adapter.getCount());
        idleUntil(() -> albums.delegate.albumAdapter != null && albums.delegate.albumAdapter.getCount() == 2);
        assertEquals(2, albums.delegate.albumAdapter.getCount());

        // Open the Camera album from the albums tab.
        pager.viewDelegate.pager.setCurrentItem(1);
        ListView albumList = (ListView) albums.delegate.getRootView().findViewById(R.id.lv_list);
        // Row 0 must be the Camera album, since the grid then waits for exactly its two photos.
        albumList.performItemClick(null, 0, 0);
        final PhotoGridFragment2 grid = albums.delegate.detailFragment.viewDelegate;
        idleUntil(() -> grid.adapter.getCount() == 2);
        grid.sortBar.yearTab.performClick();
        // Both photos fall in one year, so grouped by year they share a header id. Grouped by day
        // they must not.
        assertEquals(grid.adapter.getHeaderId(0), grid.adapter.getHeaderId(1));
        grid.sortBar.dayTab.performClick();
        assertNotEquals(grid.adapter.getHeaderId(0), grid.adapter.getHeaderId(1));

        // Select a.jpg (the older one, listed last) and delete it with the bottom bar.
        grid.backBar.selectText.performClick();
        // The bottom bar's select action comes first, so toggling marks the row for the delete
        // that follows.
        grid.adapter.toggleItem((com.media.data.model.FileEntry) grid.adapter.getItem(1));
        activity.findViewById(R.id.iv_delete).performClick();
        // The confirm dialog only appears after the looper runs, so it is awaited before its
        // button is clicked.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> grid.adapter.getCount() == 1);
        assertEquals(1, grid.adapter.getCount());
        // The file must be gone from the disk as well as from the grid.
        assertFalse(a.exists());
    }
}
