package com.pelnemex.airmoreplus.fileutil;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.audioplayer.model.MusicInfo;
import com.pelnemex.imageutil.BitmapUtil;

/**
 * Album art of a track, and the blur of the player's background.
 */
public class ImageUtil {

    // Edge of the picture read from the file itself.
    private static final int ARTWORK_SIZE = 500;

    /**
     * The album's art from the media store; when there is none and embedded is true, the picture
     * stored in the file (slow: reads the file, so only off the main thread). Null when neither.
     */
    public static Bitmap getArtwork(MusicInfo music, boolean embedded) {
        if (music == null || TextUtils.isEmpty(music.path)) {
            return null;
        }
        Bitmap bitmap = null;
        // Network URLs skip the media store lookup; the embedded picture is still tried.
        if (!URLUtil.isNetworkUrl(music.path)) {
            bitmap = BitmapUtil.getAlbumArtByPath(GlobalApplication.getAppContext(), music.path, -1, -1);
        }
        if (bitmap == null && embedded) {
            bitmap = BitmapUtil.getEmbeddedPictureThumbnail(music.path, ARTWORK_SIZE, ARTWORK_SIZE);
        }
        return bitmap;
    }

    /**
     * Box blur, a horizontal and a vertical pass of the given radius in pixels. With
     * canReuseInBitmap a mutable source is blurred in place; else a copy is.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        // setPixels needs a mutable bitmap, so an immutable source is always copied as mutable
        // ARGB_8888. The copy can be null, and that null is returned.
        Bitmap bitmap = canReuseInBitmap && source.isMutable() ? source
                : source.copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 returns the bitmap unblurred, which is still a copy unless the source
        // was reused.
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two int arrays of w * h: 1080 x 1920 is about 2M ints, some 8 MB each.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        // First pass runs along rows (step 1, next row w ahead) into temp. The second runs down
        // columns (step w, next column 1 ahead) back into pixels.
        blurPass(pixels, temp, w, h, radius, 1, w);
        blurPass(temp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours along one direction: length pixels per line, step
     * between them, lineStep between lines.
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut at the edges and count divides by the pixels actually taken:
                // radius 2 at i = 0 averages 3 pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    // The unsigned shift keeps alpha from turning negative when it is 128 or more.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Each channel average stays within 0 to 255, so the shifted fields never overlap.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
