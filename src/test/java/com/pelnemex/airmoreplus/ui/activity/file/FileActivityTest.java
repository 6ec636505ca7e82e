package com.pelnemex.airmoreplus.ui.activity.file;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.file;
import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import com.airmore.plus.R;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.FileEntry;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.files.DocumentPresenter;
import com.pelnemex.airmoreplus.ui.media.list.CategoryListFragment;
import com.pelnemex.airmoreplus.ui.media.list.FileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * FileActivity on the phone: document categories with their counts, the PDF category's files
 * sorted by name, and one of them deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    @Test
    public void opensCategorySortsAndDeletes() throws Exception {
        MediaHost media = MediaHost.install();
        // Created on disk with sizes 20, 10 and 5, matching the _size values of the rows below.
        File y = file("Download", "y.pdf", 20);
        File x = file("Download", "x.pdf", 10);
        File w = file("Download", "w.docx", 5);
        // Each MediaStore row points at the real file through _data; date_modified equals the
        // size, so y is both the largest and the newest.
        media.insertRow("files", "_data", y.getPath(), "_size", 20, "date_modified", 20);
        media.insertRow("files", "_data", x.getPath(), "_size", 10, "date_modified", 10);
        media.insertRow("files", "_data", w.getPath(), "_size", 5, "date_modified", 5);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class)
                .putExtra("DeviceType", DeviceType.PHONE);
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        final DocumentPresenter documents = (DocumentPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(DocumentPresenter.class.getName());
        // Categories load in the background; the list is read only once it has rows.
        idleUntil(() -> documents.delegate.categoryAdapter.getCount() > 0);
        CategoryListFragment categories = documents.delegate;
        int pdf = -1;
        for (int i = 0; i < categories.categoryAdapter.getCount(); i++) {
            DocumentAlbum album = (DocumentAlbum) categories.categoryAdapter.getItem(i);
            if ("PDF".equals(album.displayName)) {
                pdf = i;
                // Two PDFs, x and y; the docx is counted elsewhere.
                assertEquals(2, album.count);
            }
        }

        ((ListView) categories.getRootView().findViewById(R.id.lv_list)).performItemClick(null, pdf, 0);
        final FileListFragment files = categories.detailFragment.delegate;
        idleUntil(() -> files.adapter.getCount() == 2);
        // y.pdf has the larger size and the later date_modified, so it leads in the default order.
        assertEquals("y.pdf", ((FileEntry) files.adapter.getItem(0)).name);
        files.refreshHelper.sortIcon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name).performClick();
        // Sorting by name puts x.pdf first.
        assertEquals("x.pdf", ((FileEntry) files.adapter.getItem(0)).name);

        // After select mode is on, the click on row 0 selects x.pdf instead of opening it.
        files.titleBar.selectText.performClick();
        files.listView.performItemClick(null, 0, 0);
        activity.findViewById(R.id.iv_delete).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> files.adapter.getCount() == 1);
        assertEquals("y.pdf", ((FileEntry) files.adapter.getItem(0)).name);
        // Deleting removes the file from disk, not only from the list.
        assertFalse(x.exists());
    }
}
