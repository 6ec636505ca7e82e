package com.pelnemex.mobiletransfer.imageviewtouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnemex.mobiletransfer.imageviewtouch.drawable.BitmapHolderDrawable;
import com.pelnemex.mobiletransfer.imageviewtouch.easing.CubicEasing;
import com.pelnemex.mobiletransfer.imageviewtouch.easing.EasingFunction;

/**
 * ImageView that draws its picture through a base matrix, which places it in the view, and a
 * zoom matrix, which holds the user's zoom and pan. Zoom runs from 1 (picture as placed) to
 * MAX_SCALE, and the picture is kept centred or against the view's edges.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** Shown at its own pixel size, centred. */
        NONE,
        /** Scaled to fit inside the view, centred. */
        FIT_TO_SCREEN
    }

    protected static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private final EasingFunction easing = new CubicEasing();
    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the MATRIX scale type makes setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        resetMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(bitmap == null ? null : new BitmapHolderDrawable(bitmap));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can set a drawable before this class's fields exist.
        if (suppMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change of bounds resets, and the reset also drops the user's zoom.
        if (changed) {
            resetMatrix();
        }
    }

    /** Places the picture by the display type and drops any zoom. */
    protected void resetMatrix() {
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable drawable = getDrawable();
        // With no picture or size yet, both matrices stay identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            float scale = 1f;
            if (displayType == DisplayType.FIT_TO_SCREEN) {
                // A 1000x500 picture in a 500x500 view gets scale min(0.5, 1) = 0.5. It is drawn
                // 500x250 and moved down by 125 to centre it.
                scale = Math.min(getWidth() / width, getHeight() / height);
            }
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
        }
        applyMatrix();
        onZoomChanged(1f);
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    /** The user's zoom; 1 when the picture is as placed. */
    public float getScale() {
        suppMatrix.getValues(values);
        // Reads only the zoom matrix, so the base scale is left out. The zoom is uniform, so the x
        // scale stands for both.
        return values[Matrix.MSCALE_X];
    }

    /** The picture's rectangle in view coordinates, or null without a picture. */
    public RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        displayMatrix.mapRect(rect);
        return rect;
    }

    /** Zooms about the point (centerX, centerY), within 1 and MAX_SCALE. */
    protected void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.max(1f, Math.min(scale, MAX_SCALE));
        // postScale multiplies, so the wanted scale becomes a ratio: going from 2 to 3 is a factor
        // of 1.5.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        keepInView();
        onZoomChanged(scale);
    }

    /** Zooms in steps over durationMs, eased by the cubic curve. */
    protected void zoomTo(final float scale, final float centerX, final float centerY, final long durationMs) {
        final long startTime = SystemClock.uptimeMillis();
        final float startScale = getScale();
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                // Time is capped so the last frame lands exactly on the curve's end value.
                long time = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                // The instant zoomTo clamps and reports to onZoomChanged on every frame.
                zoomTo((float) easing.easeOut(time, startScale, scale - startScale, durationMs), centerX, centerY);
                if (time < durationMs) {
                    postOnAnimation(this);
                }
            }
        });
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        keepInView();
    }

    /** Centres the picture on an axis where it is smaller than the view, else closes any gap. */
    private void keepInView() {
        // getBitmapRect reads displayMatrix, so it is brought up to date first.
        applyMatrix();
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        suppMatrix.postTranslate(offsetInto(rect.left, rect.right, getWidth()),
                offsetInto(rect.top, rect.bottom, getHeight()));
        applyMatrix();
    }

    private static float offsetInto(float start, float end, int size) {
        if (end - start <= size) {
            // When the picture fits, it is centred: a 60-wide picture at 10..70 in a 100-wide view
            // moves by 10 to 20..80.
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            // When it is larger and has a gap at the start, it moves left by that gap.
            return -start;
        }
        // When it is larger and has a gap at the end, as at -150..50 in 100, it moves by 50.
        return end < size ? size - end : 0;
    }

    /** Called when the zoom changes. */
    protected void onZoomChanged(float scale) {
    }

    public void clear() {
        setImageBitmap(null);
    }

    public void dispose() {
        clear();
    }
}
