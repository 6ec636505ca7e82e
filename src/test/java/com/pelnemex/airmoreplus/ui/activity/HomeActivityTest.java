package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.airmoreplus.ui.fragment.FirstPageFragment;
import com.pelnemex.airmoreplus.ui.fragment.SecondPageFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen: both pages, the tabs and the title, a category tile, the side menu, back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No update check against the update server, no permission screen.
        AppSettings.getInstance().setAutoCheckVersionToggle(false);
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
    }

    private HomeActivity start() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
        assertTrue(pages.toString(), pages.contains(FirstPageFragment.class) && pages.contains(SecondPageFragment.class));
    }

    @Test
    public void switchingTabChangesTitle() {
        HomeActivity activity = start();
        String deviceTitle = title(activity);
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
        assertEquals("Contact is hidden in device mode", 5, grid.getAdapter().getCount());

        activity.findViewById(R.id.tv_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.head_phone), title(activity));

        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DeviceType.PHONE, intent.getSerializableExtra("DeviceType"));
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
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // exitApp ends the process half a second later; the test keeps its process.
        GlobalApplication.getInstance().mainHandler.removeCallbacksAndMessages(null);
    }
}
