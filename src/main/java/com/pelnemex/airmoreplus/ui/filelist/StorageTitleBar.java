/*
 * Binds a storage screen's title bar, shows its default heading and keeps its transfer badge
 * current. The constructor registers on the default EventBus, so each TransferEvent schedules a
 * recount through DeviceTitleBar's static badge routine; release or unregisterEvents undoes this.
 * It has no device popup or refresh icon.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 存储空间页面标题栏
 * 封装视图、默认标题和传输红点
 */
public class StorageTitleBar {
    public RelativeLayout titleBar;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView titleText;
    public TextView redDot;
    /**
     * The left (back) and right (transfers) icons under the names the storage screen uses.
     */
    public ImageView backView, transferView;

    private View rootView;
    private Context context;

    public StorageTitleBar(View rootView) {
        bindViews(rootView);
        // The default heading is set right after binding; setTitle can replace it later.
        setDefaultTitle();
        // 注册 EventBus 以接收传输事件
        EventBus.getDefault().register(this);
    }

    /**
     * 注销事件监听
     */
    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 监听传输事件，实时更新红点徽标
     */
    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        int state = event.state;
        // Each event, whatever its state, schedules one delayed recount.
        refreshTransferBadge();
    }

    /**
     * 刷新传输徽标（外部也可主动调用）
     */
    public void refreshTransferBadge() {
        // Reads the same finished count and dirty flag as the device bar, so both bars show the
        // same badge.
        DeviceTitleBar.updateTransferBadge(context, redDot);
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        context = rootView.getContext();
        // The other views are looked up inside this container, so the layout must hold
        // rl_title_bar with these ids inside it.
        titleBar = ButterKnife.findById(rootView, R.id.rl_title_bar);
        leftIcon = ButterKnife.findById(titleBar, R.id.iv_left);
        rightIcon = ButterKnife.findById(titleBar, R.id.iv_right);
        // These aliases are the same objects as leftIcon and rightIcon.
        backView = leftIcon;
        transferView = rightIcon;
        titleText = ButterKnife.findById(titleBar, R.id.tv_title);
        redDot = ButterKnife.findById(titleBar, R.id.tv_red);
    }

    private void setDefaultTitle() {
        titleText.setText(R.string.storage_manager);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void refresh() {
        refreshTransferBadge();
    }

    /**
     * Needed when the screen goes away, to end the constructor's EventBus registration.
     */
    public void release() {
        unregisterEvents();
    }
}
