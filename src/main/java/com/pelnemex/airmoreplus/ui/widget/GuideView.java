package com.pelnemex.airmoreplus.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Coach mark laid over the whole activity: a dimmed layer with a clear shape around a target view,
 * and a custom view (the hint) placed next to the target. A tap anywhere but on the hint's
 * clickable views hides it.
 */
public class GuideView extends FrameLayout {

    /**
     * Where the hint goes, seen from the target.
     */
    public enum Direction {
        BOTTOM
    }

    /**
     * The clear shape around the target.
     */
    public enum Shape {
        ELLIPSE
    }

    public interface GuideListener {
        /**
         * Called when the guide is hidden.
         */
        void onGuideEvent();
    }

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF shapeRect = new RectF();
    private View targetView;
    private View customView;
    private Direction direction = Direction.BOTTOM;
    private Shape shape = Shape.ELLIPSE;
    private int offsetX;
    private int offsetY;
    private int shapeOffsetX;
    private int shapeOffsetY;
    private GuideListener listener;

    /**
     * Private, so only Builder makes a guide.
     */
    private GuideView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and the dimmed layer is drawn there.
        setWillNotDraw(false);
        // The guide stays hidden until show().
        setVisibility(GONE);
    }

    /**
     * Adds the guide, still hidden, on top of the activity's window content.
     */
    public void attach() {
        // A second attach does nothing while the guide is still in a parent.
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        requestLayout();
    }

    public void hide() {
        setVisibility(GONE);
        // Hiding removes the guide from the decor view, so showing it again needs attach() first.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // The listener runs on every hide, including the tap that closes the guide.
        if (listener != null) {
            listener.onGuideEvent();
        }
    }

    /**
     * The target's bounds in this view's coordinates.
     */
    private void targetRect(RectF rect) {
        int[] self = new int[2];
        int[] target = new int[2];
        // Both positions are in window coordinates, so their difference is relative to this view.
        // Example: guide at (0,0) and a 100x50 target at (40,300) give the rect 40,300,140,350.
        getLocationInWindow(self);
        targetView.getLocationInWindow(target);
        rect.set(target[0] - self[0], target[1] - self[1],
                target[0] - self[0] + targetView.getWidth(), target[1] - self[1] + targetView.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (targetView == null) {
            return;
        }
        // The target's place is read at each layout; a target that moves without the guide being
        // laid out again leaves the shape where it was.
        targetRect(shapeRect);
        if (customView != null && direction == Direction.BOTTOM) {
            // Below the target, centred on it, then moved by the offset.
            int x = (int) (shapeRect.centerX() - customView.getMeasuredWidth() / 2f) + offsetX;
            int y = (int) shapeRect.bottom + offsetY;
            customView.layout(x, y, x + customView.getMeasuredWidth(), y + customView.getMeasuredHeight());
        }
        // Applied after the hint is placed, so the offset moves only the clear shape, not the
        // hint.
        shapeRect.offset(shapeOffsetX, shapeOffsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // With EVEN_ODD the oval inside the full rect becomes a hole, so the target shows through
        // undimmed.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (targetView != null && shape == Shape.ELLIPSE) {
            path.addOval(shapeRect, Path.Direction.CW);
        }
        // Without setBgColor the paint keeps its default opaque black, so everything but the hole
        // is covered.
        canvas.drawPath(path, bgPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so views under the guide get none. Clickable views in the hint
        // take theirs first. The guide closes on release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    public static class Builder {
        private final GuideView guideView;

        private Builder(Context context) {
            guideView = new GuideView(context);
        }

        /**
         * The context must be the activity the guide is shown over.
         */
        public static Builder newInstance(Context context) {
            return new Builder(context);
        }

        public Builder setTargetView(View view) {
            guideView.targetView = view;
            return this;
        }

        public Builder setCustomView(View view) {
            guideView.customView = view;
            return this;
        }

        public Builder setDirection(Direction direction) {
            guideView.direction = direction;
            return this;
        }

        public Builder setShape(Shape shape) {
            guideView.shape = shape;
            return this;
        }

        /**
         * Moves the custom view from its place next to the target.
         */
        public Builder setOffset(int x, int y) {
            guideView.offsetX = x;
            guideView.offsetY = y;
            return this;
        }

        /**
         * Moves the clear shape from the target's bounds.
         */
        public Builder setShapeOffset(int x, int y) {
            guideView.shapeOffsetX = x;
            guideView.shapeOffsetY = y;
            return this;
        }

        public Builder setBgColor(int color) {
            guideView.bgPaint.setColor(color);
            return this;
        }

        public Builder setListener(GuideListener listener) {
            guideView.listener = listener;
            return this;
        }

        /**
         * Call build once; a second call would add the hint again while it already has a parent.
         */
        public GuideView build() {
            if (guideView.customView != null) {
                // WRAP_CONTENT gives the hint its own measured size, which onLayout uses to place
                // it.
                guideView.addView(guideView.customView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            return guideView;
        }
    }
}
