/*
 * Hosts a file list screen whose views and fragment presenter come from a FileBaseFragment3
 * delegate, and picks the starting device from the "DeviceType" intent extra. Button clicks,
 * copy-dialog choices and transfer events are all turned into integer messages on the current
 * presenter's handler through sendPresenterMessage, which drops them while no presenter exists.
 * The activity joins ActivityStack and EventBus during setup and leaves both in onDestroy. On each
 * start it re-reads the title bar's device type and maps SMB_LAN to PHONE. The delegate switches
 * device only when that type differs from the one adjustStatusBar reports.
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
import com.pelnemex.airmoreplus.ui.media.list.FileBaseFragment3;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.app.activity.ActivityStack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VideoActivity extends PresenterActivity<FileBaseFragment3> implements PanelListener {
    /**
     * Holds this activity so the anonymous click listeners can hand it to CopyDialogs.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate runs, and removed again at the start of onDestroy.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<FileBaseFragment3> getDelegateClass() {
        return FileBaseFragment3.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        activity = this;

        // If the extra is absent, deviceType is null and goes to switchDevice as is.
        DeviceType deviceType = (DeviceType) getIntent().getSerializableExtra("DeviceType");
        viewDelegate.switchDevice(getSupportFragmentManager(), deviceType);

        // Paired with the unregister in onDestroy; without it onTransferEvent receives nothing.
        EventBus.getDefault().register(this);

        viewDelegate.titleBar.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTransition();
            }
        });

        viewDelegate.titleBar.transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VideoActivity.this, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });
        viewDelegate.operationBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete sends code 7 and cancel sends code 3; what each code does is decided by
                // the presenter's handler.
                sendPresenterMessage(7);
            }
        });
        viewDelegate.operationBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPresenterMessage(3);
            }
        });
        viewDelegate.operationBar.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasDelegate()) {
                    // The type returned by adjustStatusBar is used as the current device for the
                    // copy dialog, and whatever action the dialog reports is forwarded unchanged
                    // as a presenter message.
                    DeviceType dType = viewDelegate.adjustStatusBar();
                    CopyDialogs.show(activity, dType, new CopyDialogs.ActionCallback() {
                        @Override
                        public void onAction(int action) {
                            sendPresenterMessage(action);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPanelOpen() {
        // Opening the panel hides the operation bar, and onPanelClose does not restore it, so the
        // bar comes back only when onRangeChanged reports a type above zero.
        if (hasDelegate()) {
            viewDelegate.operationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelClose() {
    }

    @Override
    public void onRangeChanged(int type,int fileNum) {
        if (hasDelegate()) {
            viewDelegate.operationBar.updateCount(type,fileNum);
            // For example, type 1 with fileNum 3 updates the count and shows the bar, while type 0
            // hides it.
            viewDelegate.operationLayout.setVisibility(type > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null while there is no delegate, which turns sendPresenterMessage into a no-op and
     * makes onBackPressed finish directly.
     */
    private FragmentPresenter currentPresenter() {
        FragmentPresenter presenter = null;
        if (hasDelegate()) {
            presenter = viewDelegate.presenter;
        }
        return presenter;
    }

    public void sendPresenterMessage(int action) {
        FragmentPresenter presenter = currentPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(action);
        }
    }

    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        // Only state 11 is handled: message 5 is sent 50 ms later on the activity handler, and the
        // presenter is looked up when the runnable runs, not when the event arrives.
        if (event.state == 11) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPresenterMessage(5);
                }
            }, 50L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (viewDelegate != null && viewDelegate.titleBar != null) {
            viewDelegate.titleBar.attach(this);
            DeviceType deviceType = viewDelegate.titleBar.getDeviceType();
            // SMB_LAN is replaced by PHONE both locally and on the title bar, so the screen leaves
            // onStart on PHONE rather than SMB_LAN.
            if(DeviceType.SMB_LAN.equals(deviceType)){
                deviceType = DeviceType.PHONE;
                viewDelegate.titleBar.setDeviceType(DeviceType.PHONE);
            }
            // Re-selecting happens only on a change, so a plain restart keeps the device already
            // shown.
            if (!deviceType.equals(viewDelegate.adjustStatusBar())) {
                viewDelegate.onDeviceTypeSelected(deviceType);
            }
            viewDelegate.titleBar.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewDelegate != null && viewDelegate.titleBar != null) {
            viewDelegate.titleBar.resume();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        // Releases the title bar attached in onStart; EventBus unregistration comes after
        // super.onDestroy.
        viewDelegate.titleBar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        FragmentPresenter presenter = currentPresenter();
        if (presenter != null) {
            // The presenter gets the back press first, and a true result means it handled the
            // press. The activity finishes only on false or when there is no presenter.
            boolean result = presenter.onBackPressed();
            if (result) {
                return;
            }
        }
        finishWithTransition();
    }

    /**
     * overridePendingTransition must follow finish() to apply to this exit; it plays the reverse
     * of the animation used when TransferActivity is opened.
     */
    private void finishWithTransition() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
