package com.pelnemex.airmoreplus.ui.files;

import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.pelnemex.airmoreplus.ui.listener.PanelListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * StoragePresenter attached in an activity: FragmentPresenter builds its delegate, runs its init
 * hook, and routes the handler's messages to handleMessage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoragePresenterTest {

    /** The host's part: the storage screen's delegate reports to a PanelListener activity. */
    public static class Host extends AppCompatActivity implements PanelListener {
        /**
         * No-ops. The test only needs the host to be a PanelListener.
         */
        @Override
        public void onPanelOpen() {
        }

        @Override
        public void onPanelClose() {
        }

        @Override
        public void onRangeChanged(int startIndex, int endIndex) {
        }
    }

    /**
     * Calls super first, so the hooks keep their behaviour and the list only records their order.
     */
    public static class TracedPresenter extends StoragePresenter {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void bindEventListener() {
            super.bindEventListener();
            calls.add("init");
        }

        @Override
        protected void handleMessage(Message message) {
            super.handleMessage(message);
            calls.add("message " + message.what);
        }
    }

    @Test
    public void attachedPresenterGetsInitAndMessageHooks() {
        // Set before the presenter attaches, so the storage screen is built with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        TracedPresenter presenter = new TracedPresenter();
        // commitNow attaches synchronously, so the asserts below see the presenter already
        // initialised.
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, presenter).commitNow();

        assertTrue(presenter.isViewAttached());
        assertSame(presenter.viewDelegate.getRootView(), presenter.getView());
        assertTrue(EventBus.getDefault().isRegistered(presenter));

        // Handled only once the main looper runs. 5 is just a recognisable "what".
        presenter.getHandler().sendEmptyMessage(5);
        shadowOf(Looper.getMainLooper()).idle();
        // The init hook runs exactly once and before any message.
        assertEquals(Arrays.asList("init", "message 5"), presenter.calls);

        // Destroying the host must detach the view and unregister the presenter from EventBus.
        controller.destroy();
        assertFalse(presenter.isViewAttached());
        assertFalse(EventBus.getDefault().isRegistered(presenter));
    }
}
