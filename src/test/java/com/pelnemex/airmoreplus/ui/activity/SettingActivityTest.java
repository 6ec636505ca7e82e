package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.airmore.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A settings toggle is saved: a new settings screen shows it as it was left.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void toggleSurvivesRestart() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        View toggle = first.get().findViewById(R.id.toggle_task_finish_audio);
        boolean before = toggle.isSelected();
        toggle.performClick();
        assertEquals(!before, toggle.isSelected());
        first.get().onBackPressed();
        first.pause().stop().destroy();

        SettingActivity second = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(!before, second.findViewById(R.id.toggle_task_finish_audio).isSelected());
    }
}
