/*
 * Runs the LAN storage screen through a LanStoragePresenter delegate, whose presenter field
 * receives every action code. Bottom-bar clicks, copy-dialog choices fixed to DeviceType.SMB_LAN,
 * and transfer events with state 11 all reach that presenter's handler through
 * sendPresenterMessage. onRangeChanged shows or hides the bottom bar from the selection count. On
 * destruction the activity leaves ActivityStack, releases the ConnectionManager singleton and the
 * title bar, and unregisters from EventBus.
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
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.album.LanStoragePresenter;
import com.pelnemex.airmoreplus.ui.listener.PanelListener;
import com.app.activity.ActivityStack;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 局域网存储界面
 */
public class LanStorageActivity extends PresenterActivity<LanStoragePresenter> implements PanelListener {

    /**
     * Assigned in bindEventListener so the anonymous listeners can pass the activity as a Context.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<LanStoragePresenter> getDelegateClass() {
        return LanStoragePresenter.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        activity = this;
        // Unlike the file and music screens, the delegate is set up without a device type, because
        // this screen always works with SMB_LAN.
        viewDelegate.setup(getSupportFragmentManager());

        // Required for onTransferEvent to be called; onDestroy unregisters.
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
                startActivity(new Intent(activity, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });

        viewDelegate.bottomBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 7 deletes the selection; code 3 below cancels it.
                sendPresenterMessage(7);
            }
        });

        viewDelegate.bottomBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPresenterMessage(3);
            }
        });

        // The copy dialog always opens for SMB_LAN, whatever device type the title bar shows, and
        // only once a delegate exists.
        viewDelegate.bottomBar.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasDelegate()) {
                    return;
                }

                CopyDialogs.show(activity, DeviceType.SMB_LAN, new CopyDialogs.ActionCallback() {
                    @Override
                    public void onAction(int type) {
                        // The dialog's chosen type is sent as-is as the presenter's message code.
                        sendPresenterMessage(type);
                    }
                });
            }
        });
    }

    /**
     * Hides the bottom layout; it only returns through onRangeChanged.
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
     * For example, 2 selected out of 5 shows the bar with both counts, while 0 out of 5 hides it.
     */
    @Override
    public void onRangeChanged(int selectCount, int totalCount) {
        if (hasDelegate()) {
            viewDelegate.bottomBar.updateCount(selectCount, totalCount);
            viewDelegate.bottomLayout.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the delegate's presenter field rather than a current fragment; it is null when no
     * delegate exists.
     */
    private FragmentPresenter getPresenter() {
        if (hasDelegate()) {
            return viewDelegate.presenter;
        }

        return null;
    }

    /**
     * With no delegate or presenter, the code is dropped without error.
     */
    public void sendPresenterMessage(int code) {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(code);
        }
    }

    /**
     * Only state 11 triggers code 5, posted 50 ms later on the activity's handler so that it
     * leaves the EventBus posting thread.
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

        // Null checks cover a resume before the delegate or its title bar is built.
        if (viewDelegate != null && viewDelegate.titleBar != null) {
            viewDelegate.titleBar.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);

        // The shared ConnectionManager is released when this screen is destroyed, before the title
        // bar and before the base class's own teardown.
        ConnectionManager.getInstance().release();
        viewDelegate.titleBar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The presenter may consume the back press; only if it does not does the screen close.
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
     * Public, unlike in the file and music screens, so code holding this activity can close it
     * with the matching exit animation.
     */
    public void exitActivity() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
