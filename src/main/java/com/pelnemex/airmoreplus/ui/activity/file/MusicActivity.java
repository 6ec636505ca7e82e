/*
 * Runs the music screen through a MusicFileFragment delegate that gets its starting device type
 * from the "DeviceType" intent extra. Bottom-bar clicks, copy-dialog choices for the delegate's
 * current device type, and transfer events with state 11 become message codes for the current
 * fragment's handler. onStart keeps the delegate in line with the toolbar's device type, replacing
 * SMB_LAN with PHONE and calling onDeviceTypeSelected when the two differ. Membership in
 * ActivityStack and EventBus lasts until onDestroy.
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
import com.pelnemex.airmoreplus.ui.media.list.MusicFileFragment;
import com.app.activity.ActivityStack;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 音乐界面
 */
public class MusicActivity extends PresenterActivity<MusicFileFragment> implements PanelListener {

    /**
     * Gives the anonymous listeners a reference to the activity; it is assigned before any
     * listener is attached.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<MusicFileFragment> getDelegateClass() {
        return MusicFileFragment.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        activity = this;

        //获取传过来的类型
        final DeviceType fromHome = (DeviceType) getIntent().getSerializableExtra("DeviceType");
        // The intent's device type goes straight to the delegate, as null if the extra was not
        // supplied.
        viewDelegate.setup(getSupportFragmentManager(), fromHome);

        // Makes onTransferEvent receive posted TransferEvents until onDestroy unregisters.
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
                startActivity(new Intent(MusicActivity.this, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });

        viewDelegate.bottomBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 7 deletes the selection; code 3 below is the list's select action.
                sendPresenterMessage(7);
            }
        });

        viewDelegate.bottomBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPresenterMessage(3);
            }
        });

        // Opens the copy dialog for the device type returned by viewDelegate.adjustStatusBar(), so
        // the choices follow the type currently shown.
        viewDelegate.bottomBar.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasDelegate()) {
                    return;
                }

                DeviceType deviceType = viewDelegate.adjustStatusBar();

                CopyDialogs.show(activity, deviceType, new CopyDialogs.ActionCallback() {
                    @Override
                    public void onAction(int type) {
                        // The integer picked in the dialog becomes the fragment's message code
                        // unchanged.
                        sendPresenterMessage(type);
                    }
                });
            }
        });
    }

    /**
     * Only state 11 matters; code 5 goes to the current fragment 50 ms later through the
     * activity's handler.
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

    /**
     * Runs on every start, so a device type changed through the toolbar while the screen was
     * stopped is applied on return.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (viewDelegate != null && viewDelegate.toolbar != null) {
            viewDelegate.toolbar.attach(this);

            DeviceType deviceType = viewDelegate.toolbar.getDeviceType();
            // SMB_LAN is not kept on this screen: it becomes PHONE and is stored back into the
            // toolbar.
            if (DeviceType.SMB_LAN.equals(deviceType)) {
                deviceType = DeviceType.PHONE;
                viewDelegate.toolbar.setDeviceType(deviceType);
            }

            // The delegate is updated only when its type differs; for example, a toolbar type of
            // PHONE against a delegate type of PHONE skips straight to updateView.
            if (!deviceType.equals(viewDelegate.adjustStatusBar())) {
                viewDelegate.onDeviceTypeSelected(deviceType);
            }

            viewDelegate.toolbar.updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Guards against a resume before the delegate or its toolbar exists.
        if (viewDelegate != null && viewDelegate.toolbar != null) {
            viewDelegate.toolbar.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);

        // The toolbar is released before the base class's own onDestroy.
        viewDelegate.toolbar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hides the bottom layout; it comes back only through onRangeChanged.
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
     * A count of zero hides the bottom layout; for example, 4 of 9 selected shows it with both
     * numbers.
     */
    @Override
    public void onRangeChanged(int selectCount, int totalCount) {
        if (hasDelegate()) {
            viewDelegate.bottomBar.updateCount(selectCount, totalCount);
            viewDelegate.bottomLayout.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null when no delegate exists, which turns message sends and back handling for the fragment
     * into no-ops.
     */
    private FragmentPresenter getPresenter() {
        if (hasDelegate()) {
            return viewDelegate.currentFragment;
        }

        return null;
    }

    /**
     * The message goes onto the fragment's handler queue instead of being handled inside the
     * calling click.
     */
    public void sendPresenterMessage(int code) {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(code);
        }
    }

    /**
     * The fragment decides first; a false result or a missing fragment closes the screen.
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
     * Applies the reverse slide pair after finish, so the screen slides out the opposite way from
     * how TransferActivity enters.
     */
    private void exitActivity() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
