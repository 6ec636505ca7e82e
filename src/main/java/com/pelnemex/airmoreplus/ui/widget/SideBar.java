package com.pelnemex.airmoreplus.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.airmore.plus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Index bar of letters, one under another in equal slots. Touching or sliding over it reports the
 * letter under the finger, once each time it changes; that letter is drawn highlighted meanwhile.
 */
public class SideBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> letters = new ArrayList<>();
    private int touchedIndex = -1;
    private OnTouchingLetterChangedListener listener;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    public void setList(List<String> list) {
        letters.clear();
        letters.addAll(list);
        // Clears any highlight left from the old list.
        touchedIndex = -1;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.isEmpty()) {
            return;
        }
        // Equal slots: a height of 520 with 26 letters gives 20 px each.
        float slot = (float) getHeight() / letters.size();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this centres the glyphs vertically within each slot.
        float baseline = slot / 2 - (metrics.ascent + metrics.descent) / 2;
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(getResources().getColor(i == touchedIndex ? R.color.text_dominantColor : R.color.text_grey_color));
            canvas.drawText(letters.get(i), getWidth() / 2f, slot * i + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            // With no letters, the bar does not take the gesture.
            return false;
        }
        int index = (int) (event.getY() / getHeight() * letters.size());
        // The finger can leave the bar above or below, so the index is clamped to the first or
        // last letter.
        index = Math.max(0, Math.min(letters.size() - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                invalidate();
                break;
            default:
                // Reports only on change; the first touch always reports, since touchedIndex
                // starts at -1.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    invalidate();
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letters.get(index));
                    }
                }
                break;
        }
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }
}
