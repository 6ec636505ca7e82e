package com.pelnemex.airmoreplus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Side menu under a sliding panel: the first child is the menu, the second the upper panel. The
 * panel is dragged (or opened) to the right to show the menu, shrinking as it goes, with a shadow
 * along its left edge; a tap on the panel while open closes it.
 */
public class ResideLayout extends ViewGroup {

    /**
     * How a fling of the panel to the right or left ends: AUTO follows the fling's direction.
     */
    public enum FlingType {
        AUTO
    }

    // Share of the width the panel moves when open, and its scale then.
    private static final float RANGE_RATIO = 0.6f;
    /**
     * At a width of 1080 the panel moves 648 px when open and is drawn at 0.8 of its size.
     */
    private static final float OPEN_SCALE = 0.8f;

    private final ViewDragHelper dragHelper;
    private FlingType panelRightFlingType = FlingType.AUTO;
    private int slideRange;
    private float slideOffset;
    private boolean open;
    private boolean panelMoved;
    private int upperViewTopOffset;

    private Drawable shadow;
    private int shadowWidth;
    private int shadowTopExtent;
    private int shadowBottomExtent;

    public ResideLayout(Context context) {
        this(context, null);
    }

    public ResideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    /**
     * How far the panel moves down while open, e.g. the status bar's height.
     */
    public void setUpperViewTopOffset(int offset) {
        this.upperViewTopOffset = offset;
        requestLayout();
    }

    /**
     * The shadow drawable, its width left of the panel, and how far it reaches above and below
     * the panel.
     */
    public void setShadow(int resId, int width, int topExtent, int bottomExtent) {
        this.shadow = getResources().getDrawable(resId);
        this.shadowWidth = width;
        this.shadowTopExtent = topExtent;
        this.shadowBottomExtent = bottomExtent;
        invalidate();
    }

    public void setPanelRightFlingType(FlingType type) {
        this.panelRightFlingType = type;
    }

    public boolean isOpen() {
        return open;
    }

    public void openPane() {
        open = true;
        smoothSlideTo(slideRange);
    }

    public void closePane() {
        open = false;
        smoothSlideTo(0);
    }

    private View upperView() {
        return getChildAt(1);
    }

    private void smoothSlideTo(int left) {
        View upper = upperView();
        if (upper != null && dragHelper.smoothSlideViewTo(upper, left, upper.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
        // The range follows the measured width and is recomputed on every measure.
        slideRange = (int) (width * RANGE_RATIO);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // At least one child, the menu, is required; it always fills the layout.
        getChildAt(0).layout(0, 0, width, height);
        View upper = upperView();
        if (upper != null) {
            // Layout keeps the panel at its drag position, so a relayout while it is open leaves
            // it in place.
            int left = (int) (slideOffset * slideRange);
            upper.layout(left, 0, left + width, height);
            applyTransform(upper);
        }
    }

    private void applyTransform(View upper) {
        // Shrinks linearly with the slide: an offset of 0.5 gives 0.9, and fully open gives
        // OPEN_SCALE.
        float scale = 1 - (1 - OPEN_SCALE) * slideOffset;
        // Pivot at the left edge, halfway down, so the panel shrinks toward the dragged edge and
        // stays vertically centred.
        upper.setPivotX(0);
        upper.setPivotY(upper.getHeight() / 2f);
        upper.setScaleX(scale);
        upper.setScaleY(scale);
        upper.setTranslationY(upperViewTopOffset * slideOffset);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == upperView() && shadow != null && slideOffset > 0) {
            // The shadow follows the panel's scaled bounds.
            float scaledHeight = child.getHeight() * child.getScaleY();
            // With a height of 1000 at scale 0.8, the scaled panel is 800 tall and starts 100
            // below its top, plus the translation.
            float top = child.getTop() + child.getTranslationY() + (child.getHeight() - scaledHeight) / 2;
            shadow.setBounds(child.getLeft() - shadowWidth, (int) top - shadowTopExtent,
                    child.getLeft(), (int) (top + scaledHeight) + shadowBottomExtent);
            shadow.draw(canvas);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View upper = upperView();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts as a possible tap.
            panelMoved = false;
        }
        // While open, a down on the panel is taken here so onTouchEvent sees it as a tap or a
        // drag.
        if (open && upper != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getX() >= upper.getLeft()) {
            return true;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // It counts as a tap only if the panel did not move sideways since the down and the drag
        // helper is idle.
        if (ev.getAction() == MotionEvent.ACTION_UP && open && !panelMoved
                && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            // A tap on the open panel.
            closePane();
        }
        // Always consumes the event, so the rest of the gesture arrives here.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be dragged, never the menu.
            return child == upperView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return slideRange;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the panel between closed (0) and fully open.
            return Math.max(0, Math.min(slideRange, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The panel never moves vertically while dragged.
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (dx != 0) {
                panelMoved = true;
            }
            // Before the first measure slideRange is 0, so the offset stays 0 instead of dividing
            // by zero.
            slideOffset = slideRange > 0 ? (float) left / slideRange : 0;
            applyTransform(changedView);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean toOpen;
            // A fling's direction wins: rightward velocity opens. With no velocity, the panel
            // opens only past halfway.
            if (panelRightFlingType == FlingType.AUTO && xvel != 0) {
                toOpen = xvel > 0;
            } else {
                toOpen = slideOffset > 0.5f;
            }
            // Set on release, before the settle animation ends.
            open = toOpen;
            dragHelper.settleCapturedViewAt(toOpen ? slideRange : 0, releasedChild.getTop());
            invalidate();
        }
    }
}
