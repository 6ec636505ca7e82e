/*
 * Runs the file screen through a FileHostActivity delegate whose device type comes from the
 * "DeviceType" intent extra and from the title bar. Clicks on the bottom bar, choices in the copy
 * dialog and transfer events all become integer codes that sendPresenterMessage passes to the
 * current fragment's handler. onStart keeps the delegate in line with the title bar's device type,
 * turning SMB_LAN into PHONE. onRangeChanged shows or hides the bottom bar based on the selection
 * count. ActivityStack membership and EventBus registration last until onDestroy.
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
import com.pelnemex.airmoreplus.ui.media.list.FileHostActivity;
import com.app.activity.ActivityStack;
import com.pelnemex.mvpframe.presenter.PresenterActivity;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 文件界面
 */
public class FileActivity extends PresenterActivity<FileHostActivity> implements PanelListener {

    /**
     * Holds this activity for the anonymous listeners, where this means the listener; it is set in
     * bindEventListener before any listener can fire.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<FileHostActivity> getDelegateClass() {
        return FileHostActivity.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        activity = this;

        //获取传过来的类型
        final DeviceType fromHome = (DeviceType) getIntent().getSerializableExtra("DeviceType");
        // The device type from the starting intent is passed through unchanged; it is null when
        // the extra is absent.
        viewDelegate.setup(getSupportFragmentManager(), fromHome);

        // Enables onTransferEvent; it is unregistered at the end of onDestroy.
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
                startActivity(new Intent(FileActivity.this, TransferActivity.class));
                overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
            }
        });

        viewDelegate.bottomBar.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 7 deletes and code 3 (below) cancels the selection, both handled by
                // the current fragment.
                sendPresenterMessage(7);
            }
        });

        viewDelegate.bottomBar.cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPresenterMessage(3);
            }
        });

        // Opens the copy dialog only when a delegate exists, using the device type that
        // viewDelegate.adjustStatusBar() returns.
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
                        // Whatever integer the dialog reports is forwarded unchanged as the
                        // message code for the current fragment.
                        sendPresenterMessage(type);
                    }
                });
            }
        });
    }

    /**
     * Unlike the other screens, both state 11 and state 0 lead to code 5 being sent after a 50 ms
     * delay through the activity's handler, instead of on the thread that posted the event.
     */
    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        int eventType = event.state;
        if (eventType == 11 ||
                eventType == 0) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPresenterMessage(5);
                }
            }, 50);
        }
    }

    /**
     * Runs on every start, including a return from TransferActivity, so the delegate follows any
     * device type change made through the title bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (viewDelegate != null && viewDelegate.titleBar != null) {
            viewDelegate.titleBar.attach(this);

            DeviceType deviceType = viewDelegate.titleBar.getDeviceType();
            // SMB_LAN is never kept here: it is replaced by PHONE and written back, so the title
            // bar and the delegate agree.
            if (DeviceType.SMB_LAN.equals(deviceType)) {
                deviceType = DeviceType.PHONE;
                viewDelegate.titleBar.setDeviceType(deviceType);
            }

            // Switches only when the types differ; for example, if the title bar reports SMB_LAN
            // and the delegate already reports PHONE, no switch happens and only updateView runs.
            if (!deviceType.equals(viewDelegate.adjustStatusBar())) {
                viewDelegate.switchType(deviceType);
            }

            viewDelegate.titleBar.updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Guards against a resume before the delegate or its title bar exists.
        if (viewDelegate != null && viewDelegate.titleBar != null) {
            viewDelegate.titleBar.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate.
        ActivityStack.getInstance().removeActivity(this);

        viewDelegate.titleBar.release();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The bottom layout stays hidden until a later onRangeChanged brings it back.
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
     * A selection count of zero hides the bar, whatever the total; any positive count shows it
     * along with the updated counts.
     */
    @Override
    public void onRangeChanged(int selectCount, int totalCount) {
        if (hasDelegate()) {
            viewDelegate.bottomBar.updateCount(selectCount, totalCount);
            viewDelegate.bottomLayout.setVisibility(selectCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null result makes sendPresenterMessage and onBackPressed skip the fragment.
     */
    private FragmentPresenter getPresenter() {
        if (hasDelegate()) {
            return viewDelegate.currentFragment;
        }

        return null;
    }

    /**
     * Codes are queued on the fragment's own handler, so they are handled after the current click
     * returns, not during it.
     */
    public void sendPresenterMessage(int code) {
        FragmentPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(code);
        }
    }

    /**
     * Closes the screen only when there is no fragment, or when the fragment does not consume the
     * back press.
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
     * Finishes first and then applies the reverse slide pair used when TransferActivity is opened.
     */
    private void exitActivity() {
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
