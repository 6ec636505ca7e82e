/*
 * Wraps a single Bitmap as a Drawable that paints it with one shared Paint, with dithering and
 * bitmap filtering on. Alpha and color filter changes go to that Paint, and the bitmap's pixel
 * size is reported as both the intrinsic and the minimum size.
 */
package com.pelnemex.mobiletransfer.imageviewtouch.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapHolderDrawable extends Drawable {
    protected Bitmap bitmap;
    protected Paint paint;

    public BitmapHolderDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws at the canvas origin with no scaling of its own, so any placement or zoom comes
        // from the matrix the caller has set on the canvas.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /**
     * @return The opacity class of the Drawable.
     */
    @Override
    public int getOpacity() {
        // Always reports translucent, whatever the bitmap's config or the paint's alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return bitmap.getWidth();
    }

}
