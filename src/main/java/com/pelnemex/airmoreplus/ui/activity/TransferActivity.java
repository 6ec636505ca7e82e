/*
 * Shows the transfer history list through a TransferAdapter and keeps it current from
 * TransferEvent posts on EventBus. bindEventListener creates the adapter and registers for events,
 * and onDestroy unregisters and releases the ConnectionManager singleton. onPause clears
 * AllDataManager's dirty flag, and onResume refreshes the clear control's visibility.
 */
package com.pelnemex.airmoreplus.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.airmore.plus.R;
import com.app.activity.ActivityStack;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.db.bean.DeviceInfo;
import com.pelnemex.airmoreplus.transfer.db.biz.DeviceBiz;
import com.pelnemex.airmoreplus.ui.adapter.TransferAdapter;
import com.pelnemex.airmoreplus.ui.adapter3.ConnectionManager;
import com.pelnemex.airmoreplus.ui.binding.TransferPage;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 传输历史
 */
public class TransferActivity extends PresenterActivity<TransferPage> {
    private TransferAdapter adapter;
    private final String TAG = "TransferActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated each time the screen returns, since the history may have changed while it
        // was away.
        viewDelegate.updateClearVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared whenever this screen leaves the foreground.
        AllDataManager.getInstance().dirty = false;
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        // Unregistered before super.onDestroy so no further event reaches a destroyed screen.
        EventBus.getDefault().unregister(this);
        ConnectionManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected Class<TransferPage> getDelegateClass() {
        return TransferPage.class;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        adapter = new TransferAdapter(this);
        viewDelegate.setHistoryAdapter(adapter);
        viewDelegate.backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithAnimation();
            }
        });

        // Registered after the adapter exists; onTransferEvent still checks for a null adapter.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onTransferEvent(TransferEvent transferEvent){
        Log.d(TAG, "onTransferEvent");
        if (adapter != null){
            // With EventBus's default thread mode the event arrives on the posting thread, so the
            // list refresh is posted to the main handler and runs 50 ms later.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 50);
        }

        if (transferEvent.state == 1){
            if (transferEvent.task != null && !TextUtils.isEmpty(transferEvent.task.getUniqueId())){
                DeviceInfo deviceInfo = DeviceBiz.getInstance().findByUniqueId(transferEvent.task.getUniqueId());
                if (deviceInfo != null){
                    String deviceName = deviceInfo.getDeviceName();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithAnimation();
    }

    private void finishWithAnimation(){
        finish();
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
    }
}
