package com.pelnemex.airmoreplus.ui.activity.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.airmore.plus.R;
import com.media.data.model.FileEntry;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.adapter2.SimpleListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * VideoActivity started from the home screen on the phone: lists the MediaStore videos whose files
 * exist, sorts them by name and deletes the selected one.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Writes size zero bytes, so the file's length matches the "_size" given to its MediaStore
     * row. An existing file of that name is overwritten.
     */
    static File file(String dir, String name, int size) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), dir);
        d.mkdirs();
        File f = new File(d, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    /**
     * May throw. An NPE from a view or adapter not yet built counts as "not met".
     */
    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper (background loads post back to it) until the condition holds, 30 s at most. */
    public static void idleUntil(Condition condition) throws Exception {
        // Checks every 10 ms. When the 30 s run out it returns without failing, and the caller's
        // asserts report the timeout.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.met()) {
                    break;
                }
            } catch (NullPointerException e) {
                // not built yet
            }
        }
        // Runs anything the last check or the last load posted, so the caller sees a settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForCount(final ListView list, final int count) throws Exception {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    @Test
    public void listsSortsAndDeletesVideos() throws Exception {
        MediaHost media = MediaHost.install();
        // b.mp4 gets the later date_modified (20 against 10), so before any sort it is expected
        // first.
        File b = file("Movies", "b.mp4", 30);
        File a = file("Movies", "a.mp4", 10);
        media.insertRow("files", "media_type", 3, "_display_name", "b.mp4", "_data", b.getPath(), "_size", 30,
                "date_modified", 20, "duration", 5000, "bucket_id", "9", "bucket_display_name", "Movies");
        media.insertRow("files", "media_type", 3, "_display_name", "a.mp4", "_data", a.getPath(), "_size", 10,
                "date_modified", 10, "duration", 3000, "bucket_id", "9", "bucket_display_name", "Movies");
        // Its path does not exist, so this row must be left out: three rows, two listed.
        media.insertRow("files", "media_type", 3, "_display_name", "gone.mp4", "_data", "/nowhere/gone.mp4", "_size", 1,
                "date_modified", 5, "bucket_id", "9", "bucket_display_name", "Movies");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("DeviceType", DeviceType.PHONE);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ListView list = waitForList(activity);
        waitForCount(list, 2);
        SimpleListAdapter adapter = (SimpleListAdapter) list.getAdapter();
        assertEquals("b.mp4", ((FileEntry) adapter.getItem(0)).name);

        // Sort by name through the sort popup.
        activity.findViewById(R.id.iv_sort).performClick();
        // The sort popup is a dialog, so its option is reached through the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_name).performClick();
        assertEquals("a.mp4", ((FileEntry) adapter.getItem(0)).name);

        // Select the first row and delete it with the bottom bar's delete icon, confirming.
        activity.findViewById(R.id.tv_select).performClick();
        // Unlike the photo test, the click gets a real row view built for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.iv_delete).performClick();
        // Lets the confirm dialog be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        waitForCount(list, 1);
        assertEquals(1, adapter.getCount());
        // After sorting by name, row 0 was a.mp4. It is the one deleted, on disk too, and b.mp4
        // remains.
        assertEquals("b.mp4", ((FileEntry) adapter.getItem(0)).name);
        assertFalse(a.exists());
    }

    static ListView waitForList(final android.app.Activity activity) throws Exception {
        // The list view may only exist once the screen's fragment is attached.
        idleUntil(() -> activity.findViewById(R.id.lv_list) != null);
        return (ListView) activity.findViewById(R.id.lv_list);
    }
}
