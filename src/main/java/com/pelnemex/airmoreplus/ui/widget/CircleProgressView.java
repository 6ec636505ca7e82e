package com.pelnemex.airmoreplus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress: a full ring in the background colour and, over it, an arc in the progress colour
 * running clockwise from the top.
 */
public class CircleProgressView extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private int maxProgress = 100;
    private int progress;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 2 dp stroke in pixels; a density of 3 gives a 6 px stroke.
        float strokeWidth = 2 * getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.BLUE);
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        // progress is not clamped again here; it keeps its value until the next setProgress.
        this.maxProgress = maxProgress;
        invalidate();
    }

    /**
     * Kept within 0..max.
     */
    public void setProgress(int progress) {
        // Example: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge. Insetting by half its width keeps it from
        // being cut at the view's bounds.
        float inset = bgPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        ringRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(ringRect, bgPaint);
        // With a zero max, no arc is drawn and the division is skipped. Example: 25 of 100 sweeps
        // 90 degrees from the top to three o'clock.
        if (maxProgress > 0 && progress > 0) {
            canvas.drawArc(ringRect, -90, 360f * progress / maxProgress, false, progressPaint);
        }
    }
}
