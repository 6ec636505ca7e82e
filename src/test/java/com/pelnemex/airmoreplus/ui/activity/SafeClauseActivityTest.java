package com.pelnemex.airmoreplus.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.binding.SafeClauseDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * SafeClauseActivity started as Android starts it: PresenterActivity runs the delegate's create,
 * its view hook and then the activity's event binding, in that order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SafeClauseActivityTest {
    /**
     * Static because Robolectric creates the activity and delegate itself; cleared at the start of
     * each test.
     */
    static final List<String> calls = new ArrayList<>();

    public static class TracedDelegate extends SafeClauseDelegate {
        @Override
        public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            super.onCreateView(inflater, container, state);
            // Recorded after super, so an entry marks a finished hook.
            calls.add("create");
        }

        @Override
        public void initViews() {
            super.initViews();
            calls.add("initViews");
        }
    }

    public static class TracedActivity extends SafeClauseActivity {
        @Override
        protected Class getDelegateClass() {
            // Swaps in the tracing delegate while keeping the rest of SafeClauseActivity.
            return TracedDelegate.class;
        }

        @Override
        protected void bindEventListener() {
            super.bindEventListener();
            calls.add("bindEventListener");
        }
    }

    @Test
    public void hooksRunInOrderAndBackClosesTheScreen() {
        calls.clear();
        TracedActivity activity = Robolectric.buildActivity(TracedActivity.class).setup().get();

        // Create, then the view hook, then event binding; any other order fails.
        assertEquals(Arrays.asList("create", "initViews", "bindEventListener"), calls);
        View back = activity.findViewById(R.id.iv_back);
        // The back listener is set up by the event binding the test lets run through super.
        assertTrue(back.hasOnClickListeners());
        back.performClick();
        assertTrue(activity.isFinishing());
    }
}
