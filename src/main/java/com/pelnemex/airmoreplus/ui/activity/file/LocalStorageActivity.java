/*
 * Runs the local storage screen through a FileBaseFragment delegate that exposes a toolbar, a
 * bottom bar and a current fragment. Toolbar and bottom-bar clicks, copy-dialog choices fixed to
 * DeviceType.PHONE, and transfer events with state 11 become integer codes that
 * sendPresenterMessage queues on the current fragment's handler. onRangeChanged shows the bottom
 * bar only while something is selected. The activity stays in ActivityStack and on EventBus from
 * setup until onDestroy.
 */
package com.pelnemex.airmoreplus.ui.activity.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.action.CopyDialogs;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.activity.TransferActivity;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.pelnemex.airmoreplus.ui.media.list.FileBaseFragment;
import com.app.activity.ActivityStack;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 本地存储界面
 */
public class LocalStorageActivity extends PresenterActivity<FileBaseFragment> implements PanelListener {

    /**
     * Set in bindEventListener so the anonymous listeners can start activities and show dialogs
     * with this activity as the Context.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<FileBaseFragment> getDelegateClass() {
        return FileBaseFragment.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();

        activity = this;
        // The delegate is set up with the support fragment manager only; no device type is read
        // from the intent.
        viewDelegate.setup(getSupportFragmentManager());

        // Without this registration, onTransferEvent would never be called; onDestroy removes it.
        EventBus.getDefault().register(this);

        viewDelegate.toolbar.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        viewDelegate.toolbar.transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });

        viewDelegate.bottomBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 7 deletes the selection; code 3 below selects all.
                sendPresenterMessage(7);
            }
        });

        viewDelegate.bottomBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPresenterMessage(3);
            }
        });

        // The copy dialog always opens for DeviceType.PHONE, and nothing happens if the delegate
        // is not ready.
        viewDelegate.bottomBar.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasDelegate()) {
                    return;
                }

                CopyDialogs.show(activity, DeviceType.PHONE, new CopyDialogs.ActionCallback() {
                    @Override
                    public void onAction(int type) {
                        // The callback's type is reused directly as the message code for the
                        // current fragment.
                        sendPresenterMessage(type);
                    }
                });
            }
        });
    }

    /**
     * The bottom layout is hidden while a panel is open, and onPanelClose does not restore it.
     */
    @Override
    public void onPanelOpen() {
        if (hasDelegate()) {
            viewDelegate.bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelClose() {
    }

    /**
     * The bar is visible exactly when selectCount > 0; for example, 1 of 40 shows it and 0 of 40
     * hides it.
     */
    @Override
    public void onRangeChanged(int selectCount, int totalCount) {
        if (hasDelegate()) {
            viewDelegate.bottomBar.updateCount(selectCount, totalCount);
            viewDelegate.bottomLayout.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the delegate's current fragment, or null before the delegate exists.
     */
    private FragmentPresenter getPresenter() {
        if (hasDelegate()) {
            return viewDelegate.currentFragment;
        }

        return null;
    }

    /**
     * The code is ignored when there is no fragment to receive it.
     */
    public void sendPresenterMessage(int code) {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(code);
        }
    }

    /**
     * Runs on the thread that posted the event; only state 11 leads to code 5, sent through the
     * activity's handler after 50 ms.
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

        // Checks the toolbar here because this delegate exposes a toolbar instead of a title bar.
        if (viewDelegate != null && viewDelegate.toolbar != null) {
            viewDelegate.toolbar.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);

        // The toolbar is released before the base class's onDestroy runs, and EventBus is
        // unregistered after it.
        viewDelegate.toolbar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The current fragment can consume the back press; otherwise the screen exits with the slide
     * animation.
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
     * Reverses the slide pair used when TransferActivity is opened.
     */
    public void exitActivity() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
