package com.pelnemex.airmoreplus.ui.activity.file;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.file;
import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.airmore.plus.R;
import com.media.data.model.DocumentItem;
import com.pelnemex.airmoreplus.ui.files.StoragePresenter;
import com.pelnemex.airmoreplus.ui.media.list.StorageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * LocalStorageActivity: starts at the storage volumes, opens a folder, sorts it by name and
 * deletes a file.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageActivityTest {

    @Test
    public void browsesSortsAndDeletes() throws Exception {
        // Mounted so the volume list at the root is not empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // b is created first and is larger, so the name sort reverses creation order.
        final File b = file("Docs", "b.txt", 20);
        final File a = file("Docs", "a.txt", 10);

        LocalStorageActivity activity = Robolectric.buildActivity(LocalStorageActivity.class).setup().get();
        final StoragePresenter presenter = (StoragePresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(StoragePresenter.class.getName());
        // The root shows volumes, whose number varies, so only a nonempty list is waited for.
        idleUntil(() -> presenter.viewDelegate.fileAdapter.getCount() > 0);
        final StorageFragment storage = presenter.viewDelegate;
        assertTrue(storage.fileAdapter.getCount() > 0);

        // Jumps straight to Docs instead of tapping through the volumes.
        storage.navigateTo(b.getParent());
        idleUntil(() -> storage.fileAdapter.getCount() == 2);
        storage.sortController.sortIcon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name).performClick();
        assertEquals("a.txt", ((DocumentItem) storage.fileAdapter.getItem(0)).name);
        assertEquals("b.txt", ((DocumentItem) storage.fileAdapter.getItem(1)).name);

        storage.pathBar.selectButton.performClick();
        // With select mode on, this selects row 0, a.txt.
        storage.fileAdapter.toggleSelection(0);
        activity.findViewById(R.id.iv_delete).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> storage.fileAdapter.getCount() == 1);
        assertEquals("b.txt", ((DocumentItem) storage.fileAdapter.getItem(0)).name);
        // The delete reaches the disk.
        assertFalse(a.exists());
    }
}
