/*
 * Runs the contact screen by wiring the title bar and bottom bar of a ContactHostActivity delegate
 * to whichever fragment the delegate currently shows. Button clicks and transfer events become
 * integer message codes, which sendPresenterMessage delivers to that fragment's handler. The
 * selection counts the fragment reports through onRangeChanged decide whether the bottom bar is
 * visible. From creation to destruction the activity is kept in ActivityStack, and from
 * bindEventListener to onDestroy it is registered with EventBus.
 */
package com.pelnemex.airmoreplus.ui.activity.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.activity.TransferActivity;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.media.list.ContactHostActivity;
import com.app.activity.ActivityStack;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 联系人界面
 */
public class ContactActivity extends PresenterActivity<ContactHostActivity> implements PanelListener {

    /**
     * Registers in the shared ActivityStack before the base class runs its own creation; onDestroy
     * removes it again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Tells the base class which delegate type to build, matching the generic argument that
     * viewDelegate is typed with.
     */
    @Override
    protected Class<ContactHostActivity> getDelegateClass() {
        return ContactHostActivity.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();

        //获取传过来的类型
        final DeviceType fromHome = (DeviceType) getIntent().getSerializableExtra("DeviceType");
        // Lets the delegate create and manage its fragments through the support fragment manager;
        // currentFragment, used by getPresenter, comes from here.
        viewDelegate.setup(getSupportFragmentManager());

        // Needed so that onTransferEvent receives posted TransferEvents; EventBus refuses to
        // register a class with no @Subscribe method, and onDestroy undoes the registration.
        EventBus.getDefault().register(this);

        viewDelegate.titleBar.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        viewDelegate.titleBar.transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ContactActivity.this, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });

        viewDelegate.bottomBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 7 is the delete request handled by the current fragment's handler.
                sendPresenterMessage(7);
            }
        });

        viewDelegate.bottomBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 3 selects all.
                sendPresenterMessage(3);
            }
        });

        // INVISIBLE rather than GONE keeps the text's space in the bottom bar's layout, but no
        // click listener is set on it here.
        viewDelegate.bottomBar.operateText.setVisibility(View.INVISIBLE);

    }

    /**
     * Hides the bottom layout while a panel is open; it stays hidden until a later onRangeChanged
     * reports a selection.
     */
    @Override
    public void onPanelOpen() {
        if (hasDelegate()) {
            viewDelegate.bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With 0 of 12 items selected the bar is gone; with 3 of 12 it shows "3/12"-style counts and
     * becomes visible.
     */
    @Override
    public void onRangeChanged(int selectCount, int totalCount) {
        if (hasDelegate()) {
            viewDelegate.bottomBar.updateCount(selectCount, totalCount);
            viewDelegate.bottomLayout.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPanelClose() {
    }

    /**
     * Returns null when no delegate exists, so callers must handle a missing fragment.
     */
    private FragmentPresenter getPresenter() {
        if (hasDelegate()) {
            return viewDelegate.currentFragment;
        }

        return null;
    }

    /**
     * Quietly drops the code when there is no delegate or current fragment, so clicks made before
     * setup or after teardown do nothing.
     */
    public void sendPresenterMessage(int code) {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(code);
        }
    }


    /**
     * EventBus's default thread mode runs this on the posting thread; posting to the activity's
     * handler moves the refresh there, and only state 11 sends code 5 after 50 ms.
     */
    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        int eventType = event.state;
        if (eventType == 11) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPresenterMessage(5);
                }
            }, 50);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both checks guard against a resume before the delegate or its title bar exists.
        if (viewDelegate != null && viewDelegate.titleBar != null) {
            viewDelegate.titleBar.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);

        // The title bar is released while the activity is still alive, before the base class tears
        // down the delegate.
        viewDelegate.titleBar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The current fragment gets first refusal: returning true consumes the back press, otherwise
     * the screen closes.
     */
    @Override
    public void onBackPressed() {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            if (presenter.onBackPressed()) {
                return;
            }
        }

        exitActivity();
    }

    /**
     * The slide pair is the reverse of the one used when opening TransferActivity, so leaving
     * animates the opposite way.
     */
    private void exitActivity() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
