/*
 * Drives the title bar of the file-list screens. It shows a title naming the chosen device type
 * and lets the user pick another type from a drop-down under the title. A refresh icon rescans the
 * device while it spins, and a badge follows finished transfers. The chosen type and the current
 * activity are static, so every bar shares them, and a new bar starts from the type last chosen on
 * any screen. The constructor binds the views, sets the title from the shared type, then registers
 * on the default EventBus, which release or unregisterEvents undoes.
 */
package com.pelnemex.airmoreplus.ui.filelist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AllDataManager;
import com.pelnemex.airmoreplus.data.FileScanManager;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.fileutil.ScreenUtils;
import com.pelnemex.airmoreplus.fileutil.HandlerUtil;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.ui.activity.HomeActivity;
import com.pelnemex.airmoreplus.ui.animation.AnimationFactory;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.smb.manager.ConnectManager;
import com.flyco.dialog.widget.popup.base.BasePopup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 设备列表标题栏
 * 封装标题栏视图和交互逻辑
 * 支持设备类型切换、刷新按钮、传输红点等功能
 */
public class DeviceTitleBar {

    public ImageView leftIcon;
    public TextView titleText;
    public TextView redDot;
    public ImageView rightIcon;
    public RelativeLayout titleBar;
    public ImageView refreshIcon;
    /**
     * The left (back) and right (transfers) icons under the names the category screens use.
     */
    public ImageView backView, backButton;
    public ImageView transferView, transferButton;

    private DeviceSelectListener typeListener;
    private DevicePopup popup;
    /**
     * Start value of the shared type, and what getPageDeviceType returns while LAN is chosen.
     */
    public static DeviceType defaultDeviceType = DeviceType.SMB_DEV;
    /**
     * Static, so it outlives each bar: a bar built on a new screen reads whatever type was last
     * set through any bar.
     */
    private static DeviceType deviceType = defaultDeviceType;
    /**
     * The activity the LAN choice may finish; static, so the last setCurrentActivity call from any
     * bar wins.
     */
    private static Activity currentActivity;

    private Context context;
    /**
     * Read whenever an arrow is drawn: false hides the refresh icon as INVISIBLE, keeping its
     * space.
     */
    private boolean refreshVisible = false;
    private View rootView;

    public DeviceTitleBar(View rootView) {
        // Views must be bound before setupViews, which writes to titleText and refreshIcon at
        // once.
        bindViews(rootView);
        setupViews();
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
        // The badge is recomputed from TransferInfoManager rather than from the event, so every
        // event leads to the same recount.
        refreshTransferBadge();
    }

    /**
     * 刷新传输徽标（外部也可主动调用）
     */
    public void refreshTransferBadge() {
        // Goes through the static routine that StorageTitleBar also calls, passing this bar's
        // context and red dot.
        updateTransferBadge(context, redDot);
    }

    /**
     * 更新传输徽标状态和数量
     * @param context  用于尺寸换算
     * @param textView 徽标视图
     */
    public static void updateTransferBadge(Context context, TextView textView) {
        // The work runs 100 ms later on HandlerUtil's handler and reads the finished count when it
        // runs. For example, a count of 3 gives a visible 14 dp badge reading "3". A count of 0
        // with the dirty flag set gives an empty 10 dp dot. A count of 0 with the flag clear hides
        // the badge.
        HandlerUtil.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null view only skips the work inside the task; the task is still posted.
                if (null == textView) {
                    return;
                }
                int downloadedCount = TransferInfoManager.getInstance().getFinishedCount();

                if (downloadedCount > 0) {
                    textView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                    layoutParams.width = ScreenUtils.dpToPx(context, 14.0F);
                    layoutParams.height = ScreenUtils.dpToPx(context, 14.0F);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(String.valueOf(downloadedCount));
                    // Once set, the flag keeps a plain dot showing after the count drops back to
                    // 0; this code never clears it.
                    AllDataManager.getInstance().dirty = true;
                } else if (AllDataManager.getInstance().dirty) {
                    textView.setVisibility(View.VISIBLE);
                    // Clears any number left from an earlier pass before the badge shrinks to a
                    // dot.
                    textView.setText("");
                    ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                    layoutParams.width = ScreenUtils.dpToPx(context, 10.0F);
                    layoutParams.height = ScreenUtils.dpToPx(context, 10.0F);
                    textView.setLayoutParams(layoutParams);
                } else {
                    // Reached only when there are no finished transfers and the dirty flag is
                    // clear; GONE gives up the badge's space.
                    textView.setVisibility(View.GONE);
                }
            }
        }, 100);
    }

    private void bindViews(View rootView) {
        this.rootView = rootView;
        context = rootView.getContext();
        // Every other lookup searches inside this container, so the layout must hold rl_title_bar
        // with these ids inside it.
        titleBar = ButterKnife.findById(rootView, R.id.rl_title_bar);
        leftIcon = ButterKnife.findById(titleBar, R.id.iv_left);
        rightIcon = ButterKnife.findById(titleBar, R.id.iv_right);
        // The aliases are the same ImageView objects, so a change made through one shows through
        // all of them.
        backView = backButton = leftIcon;
        transferView = transferButton = rightIcon;
        titleText = ButterKnife.findById(titleBar, R.id.tv_title);
        redDot = ButterKnife.findById(titleBar, R.id.tv_red);
        refreshIcon = ButterKnife.findById(titleBar, R.id.iv_refresh);
    }

    private void setupViews() {
        // 根据设备类型初始化标题
        if (DeviceType.PHONE.equals(deviceType)) {
            titleText.setText(R.string.head_phone);
            // setDeviceType returns early on the type already held, so the first two branches
            // leave the state as is. The last branch turns any type that is neither PHONE nor
            // SMB_DEV, null included, into SMB_LAN.
            setDeviceType(DeviceType.PHONE);
        } else if (DeviceType.SMB_DEV.equals(deviceType)) {
            titleText.setText(R.string.head_device);
            setDeviceType(DeviceType.SMB_DEV);
        } else {
            titleText.setText(R.string.head_lan);
            setDeviceType(DeviceType.SMB_LAN);
        }
        // 标题点击显示设备切换弹窗
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        // 默认禁用标题点击
        titleText.setEnabled(false);
        // 设备刷新按钮
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查设备是否已连接
                if (!ConnectManager.getInstance().isDeviceConnected()) {
                    // Without a connection the user only gets a toast: no scan starts and nothing
                    // spins.
                    ToastUtil.showStringToast(context, R.string.loading_page_disconnect);
                    return;
                }
                // 开始扫描同时启动刷新动画
                FileScanManager.ScanCallback scanCallback = new FileScanManager.ScanCallback() {
                    @Override
                    public void onScanStatus(String status) {
                        // Delays the result so the spin first reaches a 2000 ms boundary. A spin
                        // under 2000 ms old gets one more full 2000 ms, and 400 ms is added on
                        // top. Example: 500 ms elapsed gives 1500 + 2000 + 400 = 3900 ms. 4700 ms
                        // elapsed gives 2000 − 700 + 400 = 1700 ms.
                        Animation animation = refreshIcon.getAnimation();
                        // With no animation on the icon the delay stays 0 and the toast shows at
                        // once.
                        long duration = 0;
                        if (null != animation) {
                            long elapsedTime = AnimationUtils.currentAnimationTimeMillis() - animation.getStartTime();
                            duration = 2000 - elapsedTime % 2000;
                            if (elapsedTime <= 2000) {
                                duration += 2000;
                            }
                            duration += 400;
                        }

                        HandlerUtil.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (animation != null) {
                                    // restrictDuration(0) caps the animation's run so it stops now
                                    // instead of spinning on.
                                    animation.restrictDuration(0);
                                }
                                // Only the exact status "SCAN_SUCCESS" counts as success; any
                                // other value, null included, shows the failure toast.
                                if ("SCAN_SUCCESS".equals(status)) {
                                    ToastUtil.showToast(context, R.string.refresh_succeed);
                                } else {
                                    ToastUtil.showToast(context, R.string.refresh_fail);
                                }
                            }
                        }, duration);
                    }
                };
                // The icon spins only when startScan returns true; on false nothing spins.
                if (FileScanManager.getInstance().startScan(scanCallback)) {
                    refreshIcon.startAnimation(AnimationFactory.createRotateSet(15));
                }
            }
        });
    }

    /** 显示设备切换弹窗 */
    public void showPopup() {
        // The popup is built once on first use and then reused; its dismiss listener turns the
        // arrow back down.
        if (popup == null) {
            popup = new DevicePopup(context);
            // Opens below the title with no dimming and no show or dismiss animation.
            popup.anchorView(titleText).offset(0.0F, 0.0F).dimEnabled(false).gravity(Gravity.BOTTOM).showAnim(null).dismissAnim(null);
            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setArrowDown();
                }
            });
        }
        // show() has to come first: the row views are only assigned in onCreatePopupView, which
        // runs as the dialog is created on its first show.
        popup.show();
        popup.selectType(deviceType);
        // Besides the arrow, this enables the title and reapplies the refresh icon's visibility.
        setArrowUp();
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setTypeListener(DeviceSelectListener listener) {
        this.typeListener = listener;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * The type a page under the title starts with (also after a recreation): the current one, or
     * the default while LAN is chosen, since the pages keep a non-LAN type.
     */
    public static DeviceType getPageDeviceType() {
        // Example: with LAN chosen this returns SMB_DEV, unless defaultDeviceType was reassigned;
        // with PHONE chosen it returns PHONE.
        return DeviceType.SMB_LAN.equals(deviceType) ? defaultDeviceType : deviceType;
    }

    /**
     * Takes effect at once. resetTitle still sets the icon to GONE whatever this flag says, until
     * an arrow is drawn again.
     */
    public void setRefreshShown(boolean isShowRefresh) {
        this.refreshVisible = isShowRefresh;
        updateRefreshVisibility();
    }

    /** 设置当前 Activity 引用，用于局域网模式切换时关闭页面 */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** 设置设备类型并更新标题（由外部直接调用） */
    public void setDeviceType(DeviceType deviceType) {
        // Null and the type already held are ignored, so the title and popup change only on a real
        // switch. The comparison is with the shared static type, not a per-bar value.
        if (deviceType == null || deviceType.equals(DeviceTitleBar.deviceType)) return;
        DeviceTitleBar.deviceType = deviceType;
        updateTitle();
        // The popup rows are synced only once the popup has been built and shown.
        if (popup != null) {
            popup.selectType(DeviceTitleBar.deviceType);
        }
    }

    /** 根据当前设备类型更新标题文字 */
    public void updateTitle() {
        // Any type other than PHONE and SMB_DEV, null included, shows the LAN heading.
        if (DeviceType.PHONE.equals(deviceType)) {
            titleText.setText(R.string.head_phone);
        } else if (DeviceType.SMB_DEV.equals(deviceType)) {
            titleText.setText(R.string.head_device);
        } else {
            titleText.setText(R.string.head_lan);
        }
    }

    /** 设置标题文字（由外部调用） */
    public void setTitle(String title) {
        titleText.setText(title);
    }

    /** 设置箭头状态（由外部调用，true = 显示向下箭头，false = 隐藏箭头和刷新图标） */
    public void setArrowExpanded(boolean expanded) {
        // true draws the down arrow and makes the title tappable. false clears the arrow, disables
        // tapping and removes the refresh icon entirely.
        if (expanded) {
            setArrowDown();
        } else {
            resetTitle();
        }
    }

    /** 重置标题为无箭头无图标状态 */
    private void resetTitle() {
        titleText.setEnabled(false);
        titleText.setCompoundDrawables(null, null, null, null);
        refreshIcon.setVisibility(View.GONE);
    }

    /** 显示向上箭头（弹窗展开状态） */
    private void setArrowUp() {
        // Enabling the title is what lets a tap on it open the popup.
        titleText.setEnabled(true);
        Drawable drawable = context.getResources().getDrawable(R.mipmap.arrow_up);
        int dp6 = ScreenUtils.dpToPx(context, 6.0F);
        // The bounds are shifted right by 6 dp to leave a gap after the text. For example, a 24 px
        // arrow at 3x density spans 18 to 42 px. setCompoundDrawables uses these bounds as given.
        drawable.setBounds(dp6, 0, drawable.getMinimumWidth() + dp6, drawable.getMinimumHeight());
        titleText.setCompoundDrawables(null, null, drawable, null);
        updateRefreshVisibility();
    }

    /** 显示向下箭头（弹窗收起状态） */
    private void setArrowDown() {
        titleText.setEnabled(true);
        Drawable drawable = context.getResources().getDrawable(R.mipmap.arrow_down);
        int dp6 = ScreenUtils.dpToPx(context, 6.0F);
        drawable.setBounds(dp6, 0, drawable.getMinimumWidth() + dp6, drawable.getMinimumHeight());
        titleText.setCompoundDrawables(null, null, drawable, null);
        updateRefreshVisibility();
    }

    /** 更新刷新图标可见性（隐藏时保留占位） */
    private void updateRefreshVisibility() {
        // INVISIBLE rather than GONE keeps the icon's slot, so the title does not shift when the
        // icon appears.
        refreshIcon.setVisibility(refreshVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设备切换弹窗
     */
    class DevicePopup extends BasePopup<DevicePopup> {
        /**
         * Row views are assigned in onCreatePopupView and stay null until the popup is first
         * shown.
         */
        private TextView phoneView;
        private TextView deviceView;
        private TextView lanView;

        public DevicePopup(Context context) {
            super(context);
            // A tap outside dismisses the popup, which fires the outer dismiss listener and flips
            // the arrow down.
            this.setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Exactly one row ends up selected; any type other than PHONE and SMB_DEV, null included,
         * selects the LAN row.
         */
        public void selectType(DeviceType selectType) {
            if (DeviceType.PHONE.equals(selectType)) {
                phoneView.setSelected(true);
                deviceView.setSelected(false);
                lanView.setSelected(false);
            } else if (DeviceType.SMB_DEV.equals(selectType)) {
                phoneView.setSelected(false);
                deviceView.setSelected(true);
                lanView.setSelected(false);
            } else {
                phoneView.setSelected(false);
                deviceView.setSelected(false);
                lanView.setSelected(true);
            }
        }

        @Override
        public View onCreatePopupView() {
            View inflate = View.inflate(mContext, R.layout.popup_device, null);
            phoneView = ButterKnife.findById(inflate, R.id.tv_phone);
            deviceView = ButterKnife.findById(inflate, R.id.tv_device);
            lanView = ButterKnife.findById(inflate, R.id.tv_lan);
            return inflate;
        }

        @Override
        public void setUiBeforShow() {
            // Called before each show, so each call sets these listeners again, replacing the
            // earlier ones.
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceType selectType = DeviceType.PHONE;
                    // A row acts only when a listener is set and its type differs from the current
                    // one; otherwise it just closes the popup. The type is stored before the
                    // listener runs, so getDeviceType already returns the new value inside it.
                    if (typeListener != null && !selectType.equals(deviceType)) {//避免重复处理
                        setDeviceType(selectType);
                        typeListener.onDeviceSelected(selectType);
                    }
                    // The popup closes whichever branch ran.
                    dismiss();
                }
            });

            deviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceType selectType = DeviceType.SMB_DEV;
                    if (typeListener != null && !selectType.equals(deviceType)) {//避免重复处理
                        setDeviceType(selectType);
                        typeListener.onDeviceSelected(selectType);
                    }
                    dismiss();
                }
            });

            lanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceType selectType = DeviceType.SMB_LAN;
                    if (typeListener != null && !selectType.equals(deviceType)) {//避免重复处理
                        // The shared type becomes LAN before any page is closed, so a page
                        // recreated later gets the default type from getPageDeviceType.
                        setDeviceType(selectType);

                        // 当前页面不是 HomeActivity 时关闭当前页面，否则通知监听器
                        Activity activity = currentActivity;
                        // A live activity other than HomeActivity is finished and the listener is
                        // not called. With no activity set, a finishing one, or HomeActivity, the
                        // listener gets the choice.
                        if (activity != null && !activity.isFinishing() && !(activity instanceof HomeActivity)) {
                            activity.finish();
                            // Called right after finish, it sets the slide used for the closing
                            // transition.
                            activity.overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
                        } else {
                            typeListener.onDeviceSelected(selectType);
                        }
                    }
                    dismiss();
                }
            });
        }
    }

    /* The same calls under the names the category screens use. */

    public void attach(Activity activity) {
        // Both attach names store the activity in the shared static field, replacing any activity
        // set from another bar.
        setCurrentActivity(activity);
    }

    public void attachActivity(Activity activity) {
        setCurrentActivity(activity);
    }

    /**
     * Recomputes the heading from the shared type; any text set through setTitle is replaced.
     */
    public void updateView() {
        updateTitle();
    }

    /**
     * Both refresh and resume schedule the same delayed badge recount.
     */
    public void refresh() {
        refreshTransferBadge();
    }

    public void resume() {
        refreshTransferBadge();
    }

    public void release() {
        // Must be called when the screen goes away, since the constructor's EventBus registration
        // holds on to this bar.
        unregisterEvents();
    }

    /** HomeActivity: true on the home tab (device arrow shown), false on the server tab. */
    public void setHomeTab(boolean isHomeTab) {
        // true shows the down arrow and makes the title tappable; false clears the arrow and
        // removes the refresh icon.
        setArrowExpanded(isHomeTab);
    }

    public void showDefaultTitle() {
        updateTitle();
    }

    public void select(DeviceType deviceType) {
        // Updates the stored type and title without calling the listener or closing any activity.
        setDeviceType(deviceType);
    }
}
