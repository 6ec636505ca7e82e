/*
 * Hosts a file-browsing screen whose layout and state live in a FileBaseFragment2 view delegate,
 * and turns toolbar and bottom-bar taps into integer message codes posted to the delegate's
 * presenter handler. The device type passed in the launching intent seeds the delegate, and
 * onStart later resyncs the delegate with whatever device type the toolbar holds. Selection
 * updates arrive through PanelListener and decide whether the bottom bar is shown. The activity
 * listens for EventBus transfer events from bindEventListener until onDestroy.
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
import com.pelnemex.airmoreplus.ui.media.list.FileBaseFragment2;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.app.activity.ActivityStack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OtherFileActivity extends PresenterActivity<FileBaseFragment2> implements PanelListener {

    /**
     * Holds this activity so the anonymous click listeners can hand it to CopyDialogs.show.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added to the shared stack before super.onCreate, so the activity is already tracked
        // while the framework builds it; onDestroy removes it again.
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<FileBaseFragment2> getDelegateClass() {
        return FileBaseFragment2.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        activity = this;
        //获取设备类型
        DeviceType deviceType = (DeviceType) getIntent().getSerializableExtra("DeviceType");
        // The extra may be absent, in which case the delegate is initialised with a null device
        // type.
        viewDelegate.init(getSupportFragmentManager(), deviceType);

        // Paired with the unregister at the end of onDestroy.
        EventBus.getDefault().register(this);


        //设置点击事件
        viewDelegate.toolbar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        viewDelegate.toolbar.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入传输列表
                startActivity(new Intent(OtherFileActivity.this, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });
        //删除
        viewDelegate.bottomBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes sent through sendPresenterMessage are plain handler message codes that the
                // presenter interprets; nothing is sent when there is no presenter.
                sendPresenterMessage(7);
            }
        });

        //分享
        viewDelegate.bottomBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPresenterMessage(3);
            }
        });

        //更多
        viewDelegate.bottomBar.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasDelegate()) {
                    return;
                }
                // Reads the type from the delegate rather than the intent, because onStart may
                // have switched it since creation.
                DeviceType deviceType = viewDelegate.getDeviceType();
                CopyDialogs.show(activity, deviceType, new CopyDialogs.ActionCallback() {
                    @Override
                    public void onAction(int action) {
                        // The action code chosen in the dialog is forwarded unchanged as the
                        // message code.
                        sendPresenterMessage(action);
                    }
                });
            }
        });
    }

    @Override
    public void onPanelOpen() {
        if (!hasDelegate()) {
            return;
        }
        // Opening the panel always hides the bottom bar; it reappears on the next onRangeChanged
        // with a nonzero count.
        viewDelegate.bottomLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPanelClose() {

    }

    @Override
    public void onRangeChanged(int count, int max) {
        if (!hasDelegate()) {
            return;
        }
        // For example, count 0 with max 12 updates the bar but hides the layout, while count 3
        // shows it.
        viewDelegate.bottomBar.setSelectedCount(count, max);
        viewDelegate.bottomLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

    }

    private FragmentPresenter getPresenter() {
        if (hasDelegate()) {
            // This activity talks to the delegate's presenter field; returns null when no delegate
            // is attached.
            return viewDelegate.presenter;
        }
        return null;
    }

    public void sendPresenterMessage(int msg) {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            // Sends an empty message whose code is msg, so the presenter reacts on its own
            // handler.
            presenter.getHandler().sendEmptyMessage(msg);
        }

    }

    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        if (event.state == 11) {
            // Only state 11 is acted on; the refresh code 5 is posted through the activity's
            // handler after a 50 ms delay rather than sent directly from the subscriber.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPresenterMessage(5);
                }
            }, 50);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (viewDelegate != null && viewDelegate.toolbar != null) {
            viewDelegate.toolbar.attachActivity(this);
            DeviceType deviceType = viewDelegate.toolbar.getDeviceType();
            // An SMB_LAN type on the toolbar is not kept: it is replaced by PHONE and written
            // back, so toolbar and delegate agree on PHONE.
            if (DeviceType.SMB_LAN.equals(deviceType)) {
                deviceType = DeviceType.PHONE;
                viewDelegate.toolbar.setDeviceType(deviceType);
            }
            //设置设备类型
            if (!deviceType.equals(viewDelegate.getDeviceType())) {
                // The delegate only switches when its type differs from the toolbar's, so a
                // matching type avoids reloading the list.
                viewDelegate.switchType(deviceType);
            }
            viewDelegate.toolbar.updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewDelegate != null && viewDelegate.toolbar != null) {
            viewDelegate.toolbar.resume();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        // The toolbar is released before super.onDestroy, while the delegate is still usable.
        viewDelegate.toolbar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        FragmentPresenter presenter = getPresenter();
        // The presenter gets the first chance to consume back, for example to leave a selection;
        // only if it returns false does the activity close.
        if (presenter != null && presenter.onBackPressed()) {
            return;
        }
        closeActivity();
    }

    private void closeActivity() {
        finish();
        // Must follow finish so the exit slides right, mirroring the slide used when opening the
        // transfer list.
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
