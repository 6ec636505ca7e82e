package com.pelnemex.airmoreplus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One-line text that, once initScroll has measured it, scrolls right to left in a loop while
 * started and stands still while stopped. Text that fits is drawn as a plain TextView.
 */
public class MarqueeTextView extends TextView {

    private String text = "";
    private float textWidth;
    // Width used until the view has been laid out: the screen's.
    private int screenWidth;
    private float offset;
    private boolean scrolling;
    private boolean initialized;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures the current text and puts it back at its start; call after each setText.
     */
    public void initScroll(WindowManager windowManager) {
        text = getText().toString();
        textWidth = getPaint().measureText(text);
        if (windowManager != null) {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
        }
        offset = 0;
        initialized = true;
        invalidate();
    }

    public void startScroll() {
        scrolling = true;
        invalidate();
    }

    public void stopScroll() {
        scrolling = false;
        invalidate();
    }

    private int viewWidth() {
        int width = getWidth() > 0 ? getWidth() : screenWidth;
        return width - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = viewWidth();
        // Until initScroll has run, or while the text fits the padded width, TextView draws it as
        // usual.
        if (!initialized || textWidth <= width) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Before the first layout there is no baseline, so the text size is used as y.
        float y = getLayout() != null ? getBaseline() : getTextSize();
        canvas.save();
        // Clip to the padded content area so the shifted text never spills over the padding.
        canvas.clipRect(getPaddingLeft(), 0, getPaddingLeft() + width, getHeight());
        canvas.drawText(text, getPaddingLeft() - offset, y, paint);
        canvas.restore();
        if (scrolling) {
            // Half a dp a frame; once the text has left on the left it comes back in on the right.
            offset += getResources().getDisplayMetrics().density / 2;
            if (offset > textWidth) {
                // With text 500 px wide in a 300 px view, the offset runs from 0 to 500, then
                // restarts at -300 so the text comes in at the right edge.
                offset = -width;
            }
            // Each frame asks for the next, so scrolling runs until stopScroll clears the flag.
            invalidate();
        }
    }
}
