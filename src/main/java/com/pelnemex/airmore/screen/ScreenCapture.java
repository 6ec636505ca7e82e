/*
 * Process-wide singleton that owns the current MediaProjection and its ScreenReader thread.
 * startCapture builds the reader and marks capture active, takeScreenshot and updateScreenSize
 * forward to that reader, and stopCapture releases it. The projection's onStop callback also calls
 * stopCapture, except within 200 ms of the last start. startCapture and stopCapture are
 * synchronized on the instance; the other methods read screenReader without locking.
 */
package com.pelnemex.airmore.screen;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;

import com.pelnemex.common.log.Logger;

public class ScreenCapture {

    private ScreenReader screenReader;
    private MediaProjection mediaProjection;
    private boolean capturing = false;
    private long lastStartTime;
    private long lastScreenshotTime;

    /**
     * Holder idiom: the instance is built when getInstance first loads this class, and class
     * initialization makes that construction thread-safe.
     */
    private static class SingletonHolder {
        public static final ScreenCapture instance = new ScreenCapture();
    }

    public static ScreenCapture getInstance() {
        return SingletonHolder.instance;
    }

    private ScreenCapture() {
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void takeScreenshot(ScreenshotCallback callback) {
        // Without a live reader thread the callback still fires, with null, so the caller gets a
        // reply.
        if (screenReader != null && screenReader.isAlive()) {
            screenReader.captureScreenshot(callback);
        } else if (callback != null) {
            callback.onScreenshot(null);
        }
    }

    @SuppressLint("NewApi")
    public synchronized ScreenReader startCapture(MediaProjection mediaProjection, int screenWidth, int screenHeight, int dpi, boolean rawWH) {
        this.mediaProjection = mediaProjection;
        capturing = true;
        lastStartTime = System.currentTimeMillis();
        this.mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Logger.info("MediaProjection onStop()");
                // An onStop arriving within 200 ms of startCapture is ignored, and the new reader
                // keeps running.
                if ((System.currentTimeMillis() - lastStartTime) < 200) {
                    return;
                }

                stopCapture();
                capturing = false;
                super.onStop();
            }
        }, null);
        // The reader is returned unstarted; the caller must start() it, because the reader builds
        // its handler, reader and display only in run().
        screenReader = new ScreenReader(mediaProjection, screenWidth, screenHeight, dpi);
        screenReader.setThrottled(rawWH);
        return screenReader;
    }

    public void updateScreenSize(final int width, final int height) {
        // Resizes at most once per 2000 ms; calls inside that window are dropped, not deferred.
        if (screenReader != null && shouldThrottle()) {
            screenReader.updateSurfaceSize(width, height);
            lastScreenshotTime = System.currentTimeMillis();
        }
    }

    private boolean shouldThrottle() {
        long currentTime = System.currentTimeMillis();

        long throttleTime = 2000;
        return (currentTime - lastScreenshotTime) > throttleTime;
    }

    public synchronized void stopCapture() {
        if (screenReader != null) {
            screenReader.release();
            screenReader = null;
        }
        mediaProjection = null;
    }


    public interface ScreenshotCallback {
        void onScreenshot(Bitmap b);
    }
}
