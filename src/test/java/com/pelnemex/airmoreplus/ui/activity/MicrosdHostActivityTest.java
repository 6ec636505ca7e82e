package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.airmore.plus.R;
import com.pelnemex.common.storage.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SD-card write grant: the guide dialog's confirm opens the system's folder picker
 * (ACTION_OPEN_DOCUMENT_TREE); the card's root tree handed back is kept and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrosdHostActivityTest {

    /**
     * Starts the grant screen as GlobalApplication does, confirms the guide dialog, and hands the
     * folder picker's answer back as Android would; the screen is then stopped and destroyed.
     */
    private MicrosdHostActivity grant(Intent answer) {
        ActivityController<MicrosdHostActivity> controller = Robolectric.buildActivity(MicrosdHostActivity.class,
                new Intent().putExtra("Bundle_Key", 1)).setup();
        MicrosdHostActivity activity = controller.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The confirm must have launched the folder picker for a result, so it is the next started
        // activity.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Delivered to the activity's result handling as the picker would deliver it.
        shadow.receiveResult(picker, Activity.RESULT_OK, answer);
        // The screen closes itself once the answer is handled.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        return activity;
    }

    @Test
    public void sdCardTreeIsSaved() {
        // "%3A" is an encoded colon, so the tree is the volume root "1A2B-3C4D:". It is a card,
        // not a folder inside one.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
        MicrosdHostActivity activity = grant(new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(MicrosdHostActivity.AuthResult.YES, MicrosdHostActivity.authState);
        assertEquals(tree.toString(), activity.getSharedPreferences("sd_card_access", Context.MODE_PRIVATE)
                .getString("tree_uri", null));
        assertTrue(PermissionHelper.hasSdCardAccess());
    }

    @Test
    public void internalStorageIsRefused() {
        // The internal "primary" volume is refused: the state is NO and no tree_uri is saved.
        Uri primary = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        MicrosdHostActivity activity = grant(new Intent().setData(primary));
        assertEquals(MicrosdHostActivity.AuthResult.NO, MicrosdHostActivity.authState);
        assertFalse(activity.getSharedPreferences("sd_card_access", Context.MODE_PRIVATE).contains("tree_uri"));
    }
}
