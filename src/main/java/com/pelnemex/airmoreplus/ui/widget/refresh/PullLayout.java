/*
 * Lets the user drag a list down to reveal a refresh header, then animates the header back.
 * Children are taken by index: 0 is the header, 1 is the list and 2 is an optional floating bar.
 * dispatchTouchEvent grows pullDistance as the finger moves and steps through the pull, release
 * and refresh states. onLayout shifts the children by pullDistance. A Timer task posts to
 * scrollHandler every 5 ms to shrink pullDistance until it rests at zero, at the bar height, or at
 * the threshold while refreshing.
 */
package com.pelnemex.airmoreplus.ui.widget.refresh;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.util.ViewUtils;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PullLayout extends RelativeLayout implements View.OnTouchListener {
    /**
     * Height of the floating bar, 48dp in pixels; also the touch zone at the top that floating
     * mode passes straight to the children.
     */
    private final int headerHeight;
    private float downY;
    private float lastY;
    public float scrollSpeed;
    /**
     * Pixels the list is pushed down; ACTION_MOVE keeps it between 0 and the measured height of
     * this layout.
     */
    public float pullDistance;
    /**
     * Offset recorded at ACTION_UP, so the rebound can tell that it started above the bar height.
     */
    public float lastPullDistance;
    /**
     * Starts at 200 px but is replaced in onLayout from the header's measured height.
     */
    private float refreshThreshold;
    /**
     * Divisor applied to finger movement; it grows with pullDistance, so the drag feels stiffer
     * the further it goes.
     */
    private float damping;
    private PullRefreshListener refreshListener;
    private View listView;
    private View contentView;
    private View footerView;
    private Timer timer;
    private PullTimerTask timerTask;
    /**
     * Updated by onTouch as events reach the list; dragging and offset layout only happen while
     * this is true.
     */
    private boolean atTop;
    private boolean initialized;
    /**
     * Set when the user drags during a refresh; it stops the rebound from pinning the header at
     * the threshold.
     */
    private boolean pullWhileRefreshing;
    private View pullIcon;
    private TextView stateText;
    private View refreshingIcon;
    private View stateIcon;
    private RotateAnimation reverseAnimation;
    private RotateAnimation rotateAnimation;
    // 定义下拉刷新的状态
    private static final int PULLING_DOWN = 1; // 下拉刷新
    private static final int RELEASING = 2; // 放开刷新
    private static final int REFRESHING = 3; // 正在刷新
    /**
     * Only used with pullType 2; onLayout then collapses the header and shows only the bar.
     */
    private static final int FLOATING = 5; // 浮动状态
    private int state = PULLING_DOWN;// 记录当前状态

    // 1: 普通下拉, 2: 下拉悬浮
    private int pullType = 2;
    /**
     * When false, touches pass straight through and the layout is reset.
     */
    private boolean scrollEnabled;

    /**
     * All three constructors set identical defaults, so a changed default must be changed in each.
     */
    public PullLayout(Context context) {
        super(context);
        headerHeight = ViewUtils.dpToPx(getContext(), 48);

        pullDistance = 0.0F;
        lastPullDistance = 0.0F;
        refreshThreshold = 200.0F;
        scrollSpeed = 8.0F;
        initialized = false;
        atTop = true;

        pullWhileRefreshing = false;
        damping = 2.0F;

        scrollEnabled = true;
        this.initAnimations(context);
    }

    public PullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = ViewUtils.dpToPx(getContext(), 48);

        pullDistance = 0.0F;
        lastPullDistance = 0.0F;
        refreshThreshold = 200.0F;
        scrollSpeed = 8.0F;
        initialized = false;
        atTop = true;

        pullWhileRefreshing = false;
        damping = 2.0F;

        scrollEnabled = true;
        this.initAnimations(context);
    }

    public PullLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        headerHeight = ViewUtils.dpToPx(getContext(), 48);

        pullDistance = 0.0F;
        lastPullDistance = 0.0F;
        refreshThreshold = 200.0F;
        scrollSpeed = 8.0F;
        initialized = false;
        atTop = true;

        pullWhileRefreshing = false;
        damping = 2.0F;

        scrollEnabled = true;
        this.initAnimations(context);
    }

    /**
     * Created without an explicit looper, so messages posted from the Timer thread are handled on
     * the thread that built this view.
     */
    private Handler scrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Rebound speed per 5 ms tick is 8 + 5·tan(π/2 · pullDistance / height): 8 px at rest,
            // 13 px at half height, and steeper near the bottom.
            scrollSpeed = (float) (8.0D + 5.0D * Math
                    .tan(1.5707963267948966D / getMeasuredHeight() * pullDistance));
            // While refreshing, the rebound stops at the threshold so the spinner stays visible,
            // unless the user dragged during the refresh.
            if ((state == REFRESHING) && (pullDistance <= refreshThreshold)
                    && (!pullWhileRefreshing)) {
                pullDistance = refreshThreshold;
                setState(REFRESHING);
                timerTask.cancel();
            }
            // pullDistance only shrinks while the list is at its top.
            if (atTop) {
                pullDistance -= scrollSpeed;
            }
            // In floating mode, a rebound that began above the bar stops once it reaches the bar
            // height, leaving the bar showing. For example, with a release at 300 px and a bar of
            // 144 px, the ticks step down until the offset is at or below 144, then clamp to it.
            if (pullType == 2
                    && footerView != null && pullDistance <= headerHeight && lastPullDistance > headerHeight) {
                pullDistance = headerHeight;
                pullIcon.clearAnimation();
                if (state != REFRESHING) {
                    setState(PULLING_DOWN);
                }
                timerTask.cancel();

            } else if (pullDistance <= 0.0F) {
                // Reaching zero ends the rebound; floating mode then switches to FLOATING so the
                // header is collapsed.
                pullDistance = 0.0F;
                pullIcon.clearAnimation();
                if (state != REFRESHING) {
                    setState(PULLING_DOWN);
                }
                if (pullType == 2) {
                    state = FLOATING;
                }
                timerTask.cancel();
            }
            // Triggers onLayout, which repositions the children at the new offset.
            requestLayout();
        }

    };

    /**
     * 1 is plain pull-down and 2 is floating; the state resets to match the chosen mode.
     */
    public void setPullDownType(int type) {
        this.pullType = type;

        if (pullType == 2) {
            this.state = FLOATING;
        } else {
            this.state = PULLING_DOWN;
        }
    }

    public void setOnRefreshListener(PullRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * The initial task is never scheduled here; scheduleScroll always replaces it.
     */
    private void initAnimations(Context context) {
        timer = new Timer();
        timerTask = new PullTimerTask(scrollHandler);
        reverseAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                context, R.anim.reverse_anim);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                context, R.anim.rotating);

        LinearInterpolator lir = new LinearInterpolator();
        reverseAnimation.setInterpolator(lir);
        rotateAnimation.setInterpolator(lir);
    }

    /**
     * 3 is REFRESHING. The rebound tick sees a zero offset below the threshold, jumps it to the
     * threshold and stops. The listener is not called.
     */
    public void startRefreshing() {
        state = 3;
        scheduleScroll();
    }

    //开启一个定时任务用来实现回弹
    private void scheduleScroll() {
        // A cancelled TimerTask cannot be scheduled again, so each rebound needs a new task, run
        // every 5 ms.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new PullTimerTask(scrollHandler);
        timer.schedule(timerTask, 0L, 5);
    }

    public void setScroll(boolean isScroll) {
        this.scrollEnabled = isScroll;
        if (!isScroll) {
            reset();
        }
    }

    /**
     * Clearing atTop makes onLayout collapse the header and bar and put the list at the origin
     * until onTouch sees the list at its top again.
     */
    public void reset() {
        atTop = false;
        pullDistance = 0.0F;
        lastPullDistance = 0.0F;
        requestLayout();
        if (pullType == 2) {
            state = FLOATING;
        } else {
            state = PULLING_DOWN;
        }
    }

    // result: 0 成功, 1 失败
    public void finishRefresh(int result) {
        // The header views are only found on the first layout, so an earlier call does nothing.
        if (refreshingIcon == null) {
            return;
        }
        refreshingIcon.clearAnimation();
        refreshingIcon.setVisibility(View.GONE);
        // Results other than 0 and 1 hide the spinner but show no message.
        switch (result) {
            case 0:
                stateIcon.setVisibility(View.VISIBLE);
                stateText.setText(R.string.refresh_succeed);
                stateIcon.setBackgroundResource(R.mipmap.refresh_ok);
                break;
            case 1:
                stateIcon.setVisibility(View.VISIBLE);
                stateText.setText(R.string.refresh_fail);
                stateIcon.setBackgroundResource(R.mipmap.refresh_ok);
                break;
        }
        // After one second the refresh state is dropped and the rebound is restarted, which now
        // retracts fully because the state is no longer REFRESHING.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (pullType == 2) {
                    state = FLOATING;
                } else {
                    state = PULLING_DOWN;
                }
                if (scrollEnabled) {
                    scheduleScroll();
                }
            }

        }.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Stores the state, then updates the header views; FLOATING and other values are only stored.
     */
    private void setState(int status) {
        switch (state = status) {
            case PULLING_DOWN:
                stateIcon.setVisibility(View.GONE);
                stateText.setText(R.string.pull_to_refresh);
                pullIcon.clearAnimation();
                pullIcon.setVisibility(View.VISIBLE);
                refreshingIcon.setVisibility(View.INVISIBLE);
                break;
            case RELEASING:
                stateText.setText(R.string.release_to_refresh);
                pullIcon.startAnimation(reverseAnimation);
                break;
            case REFRESHING:
                if (pullIcon != null) {
                    pullIcon.clearAnimation();
                    pullIcon.setVisibility(View.INVISIBLE);
                }
                if (refreshingIcon != null) {
                    refreshingIcon.setVisibility(View.VISIBLE);
                }
                if (stateText != null) {
                    stateText.setText(R.string.refreshing);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;

                // Stopping the rebound lets the finger take over at the current offset.
                if (timerTask != null) {
                    timerTask.cancel();
                }

                // In floating mode, a press in the bar zone goes straight to the children without
                // touch tracking.
                if (pullType == 2
                        && state == PULLING_DOWN && downY > 0 && downY < headerHeight) {
                    return super.dispatchTouchEvent(ev);
                }

                //触摸点在已拉出的头部区域内时直接消费事件
                if (ev.getY() < pullDistance) {
                    return true;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (atTop) {

                    // The finger delta is divided by damping. For example, a 40 px move at damping
                    // 2 adds 20 px.
                    pullDistance += ((ev.getY() - lastY) / damping);
                    if (pullDistance < 0.0F) {
                        pullDistance = 0.0F;
                    }
                    if (pullDistance > getMeasuredHeight()) {
                        pullDistance = getMeasuredHeight();
                    }
                    // Marks a drag during a refresh; it is cleared on a release past the
                    // threshold.
                    if (state == REFRESHING) {
                        pullWhileRefreshing = true;
                    }
                }
                // Updated even when not at the top, so a drag that reaches the top starts from the
                // current finger position.
                lastY = ev.getY();

                //这玩意是拖拽的粘性
                damping = ((float) (2.0D + 2.0D * Math
                        .tan(Math.PI / 2D / getMeasuredHeight() * pullDistance)));
                // The damping above is 2 + 2·tan(π/2 · pullDistance / height): 2 at rest and 4 at
                // half height.
                requestLayout();
                // Crossing the threshold swaps between the "pull" and "release" prompts in either
                // direction.
                if ((pullDistance <= refreshThreshold)
                        && (state == RELEASING)) {
                    setState(PULLING_DOWN);

                }

                if ((pullDistance >= refreshThreshold)
                        && (state == PULLING_DOWN)) {
                    setState(RELEASING);
                }
                //只有pullDistance大于tough的时候才认为是拖动而不是点击
                if (this.pullDistance > 8.0F) {
                    cancelListPress();
                }

                // Moves are consumed while the header is open, so the list does not scroll at the
                // same time.
                if (pullDistance > 0.0F) {
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                // In floating mode, a short tap in the bar zone (moving less than half the bar
                // height) is passed on without starting a rebound.
                if (pullType == 2
                        && state == PULLING_DOWN && downY > 0 && downY < headerHeight && Math.abs(ev.getY() - downY) < headerHeight / 2) {
                    return super.dispatchTouchEvent(ev);
                }
                lastPullDistance = pullDistance;
                if (pullDistance > refreshThreshold) {
                    pullWhileRefreshing = false;
                }
                // A release past the threshold starts the refresh and notifies the listener once
                // for that release.
                if (state == RELEASING) {
                    setState(REFRESHING);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                // Every tracked release starts the rebound; the tick decides where it stops.
                scheduleScroll();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reads private AbsListView fields by reflection to remove the pending long-press callback and
     * set the touch mode to -1. It also resets the selector state so the pressed highlight goes
     * away. Any failure is only logged.
     */
    private void cancelListPress() {

        try {
            Field[] fs = AbsListView.class.getDeclaredFields();
            for (int i = 0; i < fs.length; i++) {
                if (listView instanceof AbsListView) {
                    if (fs[i].getName().equals("mPendingCheckForLongPress")) {
                        fs[i].setAccessible(true);
                        listView.getHandler().removeCallbacks(
                                (Runnable) fs[i].get(listView));
                    } else if (fs[i].getName().equals("mTouchMode")) {
                        fs[i].setAccessible(true);
                        fs[i].set(listView, -1);
                    }

                    AbsListView absListView = (AbsListView) listView;
                    absListView.getSelector().setState(new int[]{0});
                } else if (listView instanceof StickyListHeadersListView) {
                    // For the sticky-header list, the fields are read from its wrapped ListView.
                    ListView stickyListView = ((StickyListHeadersListView) listView).getWrappedList();
                    if (fs[i].getName().equals("mPendingCheckForLongPress")) {
                        fs[i].setAccessible(true);
                        stickyListView.getHandler().removeCallbacks(
                                (Runnable) fs[i].get(stickyListView));
                    } else if (fs[i].getName().equals("mTouchMode")) {
                        fs[i].setAccessible(true);
                        fs[i].set(stickyListView, -1);
                    }
                    stickyListView.getSelector().setState(new int[]{0});
                }
            }
        } catch (Exception e) {
            Log.d("PullLayout", "error : " + e.toString());
        }
    }


    /**
     * Header views are looked up inside child 0 on the first layout.
     */
    private void initViews() {
        pullIcon = contentView.findViewById(R.id.pull_icon);
        stateText = (TextView) contentView.findViewById(R.id.state_tv);
        refreshingIcon = contentView.findViewById(R.id.refreshing_icon);
        stateIcon = contentView.findViewById(R.id.state_iv);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int s) {
        // The children are read by index only once, on the first layout.
        if (!initialized) {
            contentView = getChildAt(0);
            if (getChildCount() > 1) {
                listView = getChildAt(1);
            }

            if (getChildCount() > 2) {
                footerView = getChildAt(2);
            }

            // The list reports its scroll position back through onTouch.
            listView.setOnTouchListener(this);

            initialized = true;
            initViews();
            // The threshold is the measured height of the header's first child.
            refreshThreshold = ((ViewGroup) contentView).getChildAt(0).getMeasuredHeight();

            //悬浮模式下阈值需加上悬浮栏的高度
            if (footerView != null && pullType == 2) {
                // In floating mode with a bar, the bar height is added to the threshold.
                refreshThreshold = refreshThreshold + headerHeight;
            }
        }

        if (atTop) {

            //普通下拉或者没有悬浮栏

            if (footerView == null || pullType == 1) {
                // The header's bottom edge sits at pullDistance with the list just below it. For
                // example, at 100 px with a 300 px header, the header spans -200 to 100 and the
                // list starts at 100.
                contentView.layout(0, (int) pullDistance - contentView.getMeasuredHeight(), contentView.getMeasuredWidth(), (int) pullDistance);

                if (listView != null) {
                    listView.layout(0, (int) pullDistance, listView.getMeasuredWidth(), (int) pullDistance + listView.getMeasuredHeight());
                }

            } else {

                //下拉悬浮
                if (state == FLOATING) {
                    // Floating: the header collapses to zero size, the bar's bottom sits at
                    // pullDistance and the threshold becomes the bar height.
                    refreshThreshold = headerHeight;
                    contentView.layout(0, 0, 0, 0);
                    if (footerView != null) {
                        footerView.layout(0, (int) pullDistance - headerHeight,
                                footerView.getMeasuredWidth(), (int) pullDistance);
                    }
                    if (listView != null) {
                        listView.layout(0, (int) pullDistance, listView.getMeasuredWidth(), (int) pullDistance + listView.getMeasuredHeight());
                    }
                } else {
                    // Stack from top to bottom: header, then bar, then list, all ending at
                    // pullDistance.
                    refreshThreshold = headerHeight + contentView.getMeasuredHeight();
                    contentView.layout(0,
                            (int) pullDistance - contentView.getMeasuredHeight() - headerHeight,
                            contentView.getMeasuredWidth(), (int) pullDistance - headerHeight);

                    if (footerView != null) {
                        footerView.layout(0, (int) pullDistance - headerHeight,
                                footerView.getMeasuredWidth(), (int) pullDistance);
                    }
                    if (listView != null) {
                        listView.layout(0, (int) pullDistance, listView.getMeasuredWidth(), (int) pullDistance + listView.getMeasuredHeight());
                    }
                }
            }
        } else {

            // Away from the top, the header and bar collapse and the list sits at the origin.
            contentView.layout(0, 0, 0, 0);
            if (footerView != null) {
                footerView.layout(0, 0, 0, 0);
            }
            if (listView != null) {
                listView.layout(0, 0, listView.getMeasuredWidth(), listView.getMeasuredHeight());
            }
        }
    }

    /**
     * The list is at its top when it is empty, or when item 0 is visible with its top not above
     * the list. Returning false lets the list handle the event normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AbsListView absListView = null;
        if (v instanceof StickyListHeadersListView) {
            absListView = ((StickyListHeadersListView) v).getWrappedList();
        } else if (v instanceof AbsListView) {
            try {
                absListView = (AbsListView) v;
            } catch (Exception e) {
                Log.d("PullLayout", e.getMessage());
                return false;
            }
        }

        if (absListView.getCount() == 0) {
            atTop = true;
        } else if ((absListView.getFirstVisiblePosition() == 0)
                && ((absListView.getChildAt(0) == null) || (absListView
                .getChildAt(0).getTop() >= 0))) {
            atTop = true;
        } else {
            atTop = false;
        }

        return false;
    }

    /**
     * Runs on the Timer thread and only posts a message; all offset and state work happens in the
     * handler.
     */
    private class PullTimerTask extends TimerTask {

        private Handler handler;

        public PullTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Called from ACTION_UP when the user releases past the threshold.
     */
    public interface PullRefreshListener {
        void onRefresh();
    }


}
