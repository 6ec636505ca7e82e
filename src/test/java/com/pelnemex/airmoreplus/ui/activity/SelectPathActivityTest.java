package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.airmore.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The save-path picker of the settings: open a folder, make a new one in it, and save: the result
 * carries the new folder's path.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectPathActivityTest {

    @Test
    public void choosesAndCreatesFolder() {
        // Storage is marked mounted before the activity is built, so the picker starts on a
        // mounted external root that holds the Music folder made below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "Music");
        music.mkdirs();
        SelectPathActivity activity = Robolectric.buildActivity(SelectPathActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_dir_list);
        // Stays -1 when no row is named Music, and the click below then fails instead of opening
        // some other folder.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is bound fresh with no view to reuse, so the view clicked below is the one
            // bound to that position.
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_item_name);
            if ("Music".equals(name.getText().toString())) {
                row = i;
            }
        }
        list.getAdapter().getView(row, null, list).findViewById(R.id.rl_item_content).performClick();
        assertEquals("Music", ((TextView) activity.findViewById(R.id.tv_back)).getText().toString());

        activity.findViewById(R.id.iv_add_dir).performClick();
        // The new-folder dialog is shown through the main looper, so it is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Saved");
        dialog.findViewById(R.id.tv_yes).performClick();
        File saved = new File(music, "Saved");
        assertTrue(saved.isDirectory());

        activity.findViewById(R.id.btn_save).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // 1 is RESULT_FIRST_USER, not RESULT_OK (which is -1).
        assertEquals(1, shadow.getResultCode());
        assertEquals(saved.getAbsolutePath(), shadow.getResultIntent().getStringExtra("path"));
    }
}
