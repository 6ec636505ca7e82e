package com.pelnemex.airmoreplus.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF given as android:src (a raw resource), scaled to fit and centred. It loops
 * while shown and holds its frame while paused.
 */
public class GifView extends View {

    // Frame time used when the GIF gives no duration.
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;
    private long startTime;
    private int currentTime;
    private boolean paused;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        // The result is 0 when no src is given. The view then measures like a plain View and draws
        // nothing.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        if (resId != 0) {
            movie = Movie.decodeStream(getResources().openRawResource(resId));
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Resumes from the frame it stopped on.
            startTime = SystemClock.uptimeMillis() - currentTime;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Asks for the GIF's own size plus padding. The parent's spec may shrink it, and onDraw
        // scales to whatever size it gets.
        setMeasuredDimension(resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
        if (!paused) {
            long now = SystemClock.uptimeMillis();
            // A startTime of 0 marks playback as not yet begun, so the first drawn frame starts
            // the clock.
            if (startTime == 0) {
                startTime = now;
            }
            // Example: with a duration of 800 ms, 2100 ms after start shows the frame at 500 ms;
            // playback loops.
            currentTime = (int) ((now - startTime) % duration);
        }
        movie.setTime(currentTime);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 300x150 content area and a 100x100 GIF give scale 1.5. The GIF is drawn
        // 150x150 and shifted 75 px right to centre it.
        float scale = Math.min((float) width / movie.width(), (float) height / movie.height());
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - movie.width() * scale) / 2,
                getPaddingTop() + (height - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (!paused && getVisibility() == VISIBLE) {
            // Each frame asks for the next. The loop stops while paused or hidden, and
            // setPaused(false) starts it again.
            invalidate();
        }
    }
}
