package com.pelnemex.airmoreplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The help pages open from their callers on the home screen: the side menu's guide (a section
 * folds open) and feedback, and the disconnected device view's help link (the web page asked for).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    /**
     * The intent's target is checked before the screen is built from it, so a wrong destination
     * fails here.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void guideFeedbackAndLearnMoreOpenFromHome() {
        Application app = RuntimeEnvironment.getApplication();
        // No update check at start and every permission granted, so home opens without the
        // permission screen.
        AppSettings.getInstance().setAutoCheckVersionToggle(false);
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS",
                "android.permission.READ_EXTERNAL_STORAGE");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs work posted during start-up before any click.
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.tv_use_guide).performClick();
        UserGuideActivity guide = open(shadowOf(home).getNextStartedActivity(), UserGuideActivity.class);
        View detail = guide.findViewById(R.id.tv_part3_detail);
        // Part 3 starts folded, and tapping its title unfolds it.
        assertEquals(View.GONE, detail.getVisibility());
        guide.findViewById(R.id.rl_part3_title).performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());

        home.findViewById(R.id.tv_feedback).performClick();
        FeedbackActivity feedback = open(shadowOf(home).getNextStartedActivity(), FeedbackActivity.class);
        feedback.findViewById(R.id.iv_back).performClick();
        // Back on feedback finishes only that screen.
        assertTrue(feedback.isFinishing());

        // Device mode with no device connected shows the help link.
        home.findViewById(R.id.tv_title).performClick();
        // Switches home to device mode through the title popup.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.tv_seen_dev).performClick();
        LearnMoreActivity learnMore = open(shadowOf(home).getNextStartedActivity(), LearnMoreActivity.class);
        // The device-mode help link loads this address, under the conn_learn_dev title.
        assertEquals("https://help.example/a1", shadowOf((android.webkit.WebView) learnMore.findViewById(R.id.fwv_webView))
                .getLastLoadedUrl());
        assertEquals(home.getString(R.string.conn_learn_dev),
                ((TextView) learnMore.findViewById(R.id.tv_title)).getText().toString());
    }
}
