package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.dialog.UpdateDialog;
import com.pelnemex.airmoreplus.ui.fragment.FirstPageFragment;
import com.pelnemex.airmoreplus.ui.fragment.SecondPageFragment;
import com.pelnemex.common.PermissionUtils;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.permission.ui.PermissionsActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.UpdateServer;

/**
 * The home screen: both pages, the tabs and the title, a category tile, the side menu, back, the
 * permission screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Kept in request order, because assertArrayEquals below compares the requested list element
     * by element.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.READ_CONTACTS",
            "android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS", "android.permission.READ_EXTERNAL_STORAGE"};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No update check against the update server, no permission screen.
        AppSettings.getInstance().setAutoCheckVersionToggle(false);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    private HomeActivity start() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs work posted during start-up so the pages, title and grid are set before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String title(HomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void startsWithBothPages() {
        HomeActivity activity = start();
        List<Class> pages = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            pages.add(f.getClass());
        }
        // Both fragments must exist after start, whichever page is shown.
        assertTrue(pages.toString(), pages.contains(FirstPageFragment.class) && pages.contains(SecondPageFragment.class));
    }

    @Test
    public void switchingTabChangesTitle() {
        HomeActivity activity = start();
        String deviceTitle = title(activity);
        // The server tab sets its own title, and the home tab restores whatever device-mode title
        // was shown before.
        activity.findViewById(R.id.rl_tab_server).performClick();
        assertEquals(activity.getString(R.string.tab_server), title(activity));
        activity.findViewById(R.id.rl_tab_home).performClick();
        assertEquals(deviceTitle, title(activity));
    }

    @Test
    public void phoneTileStartsItsScreenWithTheDeviceType() {
        HomeActivity activity = start();
        GridView grid = (GridView) activity.findViewById(R.id.gv_gridview);
        activity.findViewById(R.id.tv_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Device mode hides the contact tile, leaving 5 tiles. Phone mode shows all 6.
        assertEquals("Contact is hidden in device mode", 5, grid.getAdapter().getCount());

        activity.findViewById(R.id.tv_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.head_phone), title(activity));

        // In phone mode, tile 0 opens PhotoActivity and passes DeviceType PHONE along.
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DeviceType.PHONE, intent.getSerializableExtra("DeviceType"));
    }

    /** Picks a type in the title popup, as a user taps it. */
    private void choose(HomeActivity activity, int row) {
        activity.findViewById(R.id.tv_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone dial shows the phone's own storage, the figures of the storage screen it opens. */
    @Test
    public void phoneDialShowsTheFiguresOfItsStorageScreen() throws Exception {
        // Stats are registered before start so the dial reads them: 2000 blocks of 4096 bytes, 500
        // free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        ShadowStatFs.registerStats(storage, 2000, 500, 500);
        HomeActivity activity = start();
        choose(activity, R.id.tv_device);
        choose(activity, R.id.tv_phone);
        String dialFree = ((TextView) activity.findViewById(R.id.tv_phone_free)).getText().toString();
        String dialTotal = ((TextView) activity.findViewById(R.id.tv_phone_total)).getText().toString();

        // Opens the storage screen with the exact intent the dial sent.
        activity.findViewById(R.id.ll_phone_detail).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AnalyseActivity analyse = Robolectric.buildActivity(AnalyseActivity.class, intent).setup().get();
        TextView total = (TextView) analyse.findViewById(R.id.tv_total);
        TextView free = (TextView) analyse.findViewById(R.id.tv_free);
        // 2000 × 4096 = 8,192,000 bytes, formatted as the screen formats it.
        String expected = analyse.getString(R.string.space_total, Formatter.formatFileSize(analyse, 2000L * 4096));
        // The screen shows 0 B, then loads its figures on a worker thread and posts them back.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!expected.equals(total.getText().toString()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(expected, total.getText().toString());
        // The dial shows the same total text as the screen. For free space the dial shows the bare
        // size, which the screen wraps in space_free.
        assertEquals(total.getText().toString(), dialTotal);
        assertEquals(free.getText().toString(), analyse.getString(R.string.space_free, dialFree));
    }

    /** Recreated in phone mode (a rotation), the page stays in phone mode under its "Phone" title. */
    @Test
    public void phoneModeSurvivesRecreation() {
        // The controller is kept so the same activity can be recreated from its saved state.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        choose(controller.get(), R.id.tv_device);
        choose(controller.get(), R.id.tv_phone);
        // recreate destroys and rebuilds the activity with its saved state, as a rotation does.
        // Phone mode, its title, its 6 tiles and the phone detail must come back.
        HomeActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.head_phone), title(activity));
        assertEquals(6, ((GridView) activity.findViewById(R.id.gv_gridview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_phone_detail).getVisibility());
    }

    @Test
    public void menuOpensSettings() {
        HomeActivity activity = start();
        activity.findViewById(R.id.tv_setting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceFinishes() {
        HomeActivity activity = start();
        // The first back does not finish the activity; only a second one does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // exitApp ends the process half a second later; the test keeps its process.
        GlobalApplication.getInstance().mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Missing permissions open the permission screen, which asks for them; refused, it explains in
     * the pinned strings; granted, it closes.
     */
    @Test
    public void missingPermissionsAreAskedFor() throws Exception {
        // Overrides the grant made in setUp for this test only.
        shadowOf(app).denyPermissions(PERMISSIONS);
        start();
        Intent intent = null;
        // Polls for up to 30 s without running the looper, skipping any other started activity,
        // until the permission screen's intent turns up.
        for (long end = System.currentTimeMillis() + 30000; intent == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PermissionsActivity.class.getName().equals(next.getComponent().getClassName())) {
                intent = next;
            }
        }
        assertNotNull("no permission screen", intent);
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Two screens are built from the same intent: one is refused and one is granted, so each
        // answer starts from a fresh request.
        PermissionsActivity refused = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.permission_title), refused.getTitle().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        // The screen asks for the full list, in the same order.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // All denied brings up the help dialog with settings and quit buttons, in the app's own
        // strings.
        refused.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog helpShadow = shadowOf(help);
        assertEquals(app.getString(R.string.help_title), helpShadow.getTitle().toString());
        assertEquals(app.getString(R.string.help_text), helpShadow.getMessage().toString());
        assertEquals(app.getString(R.string.settings), help.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.quit), help.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        PermissionsActivity granted = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        request = shadowOf(granted).getLastRequestedPermission();
        // The system dialog's answer, as Android hands it back.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(granted.isFinishing());
        // After the grant, the app's own helper must no longer see any permission as denied.
        assertFalse(PermissionUtils.isPermissionDenied(app, PERMISSIONS));
    }

    /**
     * The periodic check: with no stored check time a start offers the newer version and keeps the
     * time; a second start within 6 hours asks the server nothing (time unchanged, no offer).
     */
    @Test
    public void autoCheckOffersUpdateOnlyOncePerSixHours() throws Exception {
        // The server offers 1.3.8 against the app's 1.3.7, so a check that reaches it always
        // produces an offer.
        UpdateServer server = AboutActivityTest.startServer("1.3.8");
        try {
            AppSettings.getInstance().setAutoCheckVersionToggle(true);
            ShadowDialog.reset();
            start();
            // Only an UpdateDialog counts, so any other dialog shown at start is ignored.
            assertTrue(AboutActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
            TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title);
            assertTrue(offer.getText().toString(), offer.getText().toString().contains("(v1.3.8)"));
            // Read from prefs "base_info" with a default of 0. A non-zero value shows the check
            // time was stored.
            long checked = PrefsStore.getInstance().get("base_info", "LAST_CHECK_TIME_KEY", 0L);
            assertNotEquals(0L, checked);

            ShadowDialog.reset();
            // The second start comes right after the first, well within 6 hours.
            start();
            // waitFor must run its full 30 s and return false here, so this test takes at least
            // that long.
            assertFalse(AboutActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
            // An unchanged time shows this start never asked the server.
            assertEquals(checked, PrefsStore.getInstance().get("base_info", "LAST_CHECK_TIME_KEY", 0L));
        } finally {
            server.stop();
        }
    }
}
