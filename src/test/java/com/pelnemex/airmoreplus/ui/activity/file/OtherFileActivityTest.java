package com.pelnemex.airmoreplus.ui.activity.file;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.airmore.plus.R;
import com.media.data.model.FileEntry;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.fileutil.StorageUtil;
import com.pelnemex.airmoreplus.ui.files.OtherFileFragmentPresenter;
import com.pelnemex.airmoreplus.ui.media.list.FileListFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * OtherFileActivity on the phone: the received files in the save folder that are not photos,
 * music, videos or documents, sorted by name, one deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherFileActivityTest {

    /**
     * Writes size zero bytes straight into the save folder, with no MediaStore row.
     */
    static File saved(String name, int size) throws Exception {
        File f = new File(StorageUtil.savePath, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void listsSortsAndDeletesOtherFiles() throws Exception {
        File b = saved("b.apk", 20);
        File a = saved("a.zip", 10);
        // A photo in the same folder, which this screen must leave out; hence two rows, not three.
        saved("photo.jpg", 5);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherFileActivity.class)
                .putExtra("DeviceType", DeviceType.PHONE);
        OtherFileActivity activity = Robolectric.buildActivity(OtherFileActivity.class, intent).setup().get();
        final OtherFileFragmentPresenter presenter = (OtherFileFragmentPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(OtherFileFragmentPresenter.class.getName());
        // The folder is read in the background; the list is used once both other files are in.
        idleUntil(() -> presenter.viewDelegate.adapter.getCount() == 2);
        final FileListFragment2 files = presenter.viewDelegate;
        assertEquals(2, files.adapter.getCount());

        files.sortMenu.sortIcon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name).performClick();
        // Sorting by name puts a.zip before b.apk.
        assertEquals("a.zip", ((FileEntry) files.adapter.getItem(0)).name);
        assertEquals("b.apk", ((FileEntry) files.adapter.getItem(1)).name);

        // Select mode first, so the click on row 0 selects a.zip instead of opening it.
        files.titleBar.selectText.performClick();
        files.listView.performItemClick(null, 0, 0);
        activity.findViewById(R.id.iv_delete).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> files.adapter.getCount() == 1);
        assertEquals("b.apk", ((FileEntry) files.adapter.getItem(0)).name);
        // The delete removes the file from the save folder, not only from the list.
        assertFalse(a.exists());
    }
}
