/*
 * Mirrors the screen on its own Looper thread. run() creates the handler and sizes an
 * ImageReader-backed VirtualDisplay from the current rotation. Each frame arriving on that reader
 * is turned into a bitmap, JPEG-compressed at quality 80 and broadcast as bytes through
 * MirrorSocketServlet. A rotation change seen after a frame rebuilds the reader and display with
 * width and height swapped, and the new rotation is broadcast as text. captureScreenshot builds a
 * separate one-shot display and reader whose first image goes to the callback. Resize requests and
 * both image listeners run on this thread's handler.
 */
package com.pelnemex.airmore.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.iJetty.servlet.MirrorSocketServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class ScreenReader extends Thread {

    /**
     * captureScreenshot reads these static values, not width and height, to size its one-shot
     * capture; they are not assigned in this class.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    // 是否停止
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * When true, frames are sent at most once per 50 ms, but only while width exceeds 320.
     */
    private boolean throttled = false;
    private long startTime = System.currentTimeMillis();

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * width and height are the requested size as given; displayWidth and displayHeight hold them
     * swapped when rotation is 90 or 270 degrees, and they size the reader and display.
     */
    private int width, height, dpi;
    private ImageReader imageReader;
    private Surface surface;
    /**
     * Created in run(), so it stays null until the thread has started; the methods that need it
     * return early before then.
     */
    private Handler handler;
    private int rotation;
    private WindowManager windowManager;
    private int displayWidth, displayHeight;


    /**
     * Only records sizes and the window service; no reader or display exists until start() runs
     * run().
     */
    public ScreenReader(MediaProjection mediaProjection, int width, int height, int dpi) {
        super("ScreenReader");
        this.mediaProjection = mediaProjection;
        this.width = width;
        this.height = height;
        this.displayWidth = this.width;
        this.displayHeight = this.height;
        this.dpi = dpi;
        windowManager = (WindowManager) AirMoreApp.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 分辨率调整时调用的方法
     */
    public void updateSurfaceSize(final int w, final int h) {
        // Before the thread runs there is no handler, so the request is dropped rather than
        // queued.
        if (!isAlive() || handler == null) {
            return;
        }
        // Posting to the looper orders the size change with the frame callbacks that read the same
        // fields on this thread; for example, a 720x1280 request while rotated 90 degrees yields a
        // 1280x720 display.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug("changeSurfaceWH:" + w + "x" + h);
                width = w;
                height = h;
                rotation = windowManager.getDefaultDisplay().getRotation();
                handleRotation(rotation);
            }
        });
    }

    public void setThrottled(boolean throttled) {
        this.throttled = throttled;
    }

    public void captureScreenshot(final ScreenCapture.ScreenshotCallback callback) {
        if (!isAlive() || handler == null || mediaProjection == null) {
            if (callback != null) {
                callback.onScreenshot(null);
            }
            return;
        }

        // scale stays 1 here, so the capture is full size: at ROTATION_90 with screenWidth 1080
        // and screenHeight 1920, the frame is 1920 wide and 1080 high.
        final FrameInfo frame = new FrameInfo();
        VirtualDisplay displayTmp = null;
        ImageReader imageReaderTmp = null;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            frame.width = screenWidth / frame.scale;
            frame.height = screenHeight / frame.scale;
        } else {
            frame.width = screenHeight / frame.scale;
            frame.height = screenWidth / frame.scale;
        }
        try {
            Logger.debug("screenshot：start");
            // The display starts with no surface and gets the reader's surface only after the
            // listener is registered.
            final VirtualDisplay finalDisplayTmp = displayTmp = mediaProjection.createVirtualDisplay("ScreenReader-ScreenShot", frame.width,
                    frame.height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
            final ImageReader finalImageReaderTmp = imageReaderTmp = ImageReader.newInstance(frame.width, frame.height, PixelFormat.RGBA_8888, 2);
            finalImageReaderTmp.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    // The first image closes this one-shot reader and display, so the callback
                    // fires at most once per capture.
                    if (!stopped.get()) {
                        Logger.debug("ScreenReader screenshot onImageAvailable");
                        frame.bitmap = imageToBitmap(imageReader, frame.width, frame.height, Bitmap.Config.ARGB_8888);
                        finalImageReaderTmp.close();
                        finalDisplayTmp.release();
                        Logger.debug("ScreenReader screenshot bitmap:" + frame.bitmap);
                        if (callback != null) {
                            callback.onScreenshot(frame.bitmap);
                        }
                    }
                }
            }, handler);
            displayTmp.setSurface(imageReaderTmp.getSurface());

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e, "screenshot Exception");
            if (imageReaderTmp != null) {
                imageReaderTmp.close();
            }
            if (displayTmp != null) {
                displayTmp.release();
            }
            if (callback != null) {
                callback.onScreenshot(frame.bitmap);
            }
        }
    }

    public final void stopReading() {
        stopped.set(true);
    }

    @Override
    public void run() {
        // Looper.prepare must run before the Handler is built, so the handler and both image
        // listeners are bound to this thread; Looper.loop then blocks and serves them.
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        rotation = windowManager.getDefaultDisplay().getRotation();
        handleRotation(rotation);
        // The rotation text is sent from a short-lived thread, so the looper starts without
        // waiting on the socket broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MirrorSocketServlet.broadcastText("cmd-Rotation-Resp:" + rotation);
            }
        }).start();
        Looper.loop();
    }


    /**
     * Order matters: the size is computed first, the new reader supplies the surface, and only
     * then is the display recreated against that surface. An exception is logged and leaves in
     * place whatever had been built.
     */
    public void handleRotation(int rotation) {
        try {
            computeDisplaySize(rotation);
            prepareReader();
            recreateVirtualDisplay(rotation);
        } catch (Exception e) {
            Logger.error(e, "changeVirtualDisplay exception");
        }
    }

    private void computeDisplaySize(int rotation) {
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            this.displayWidth = this.width;
            this.displayHeight = this.height;
        } else {
            this.displayWidth = this.height;
            this.displayHeight = this.width;
        }
    }

    /**
     * On failure virtualDisplay stays null, and no frames flow until the next rotation or resize
     * rebuilds it.
     */
    private void recreateVirtualDisplay(int rotation) {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        try {
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenReader-display", displayWidth,
                    displayHeight, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            Logger.debug("ScreenReader created virtual display: " + virtualDisplay);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e, "createVirtualDisplay Exception");
            virtualDisplay = null;
        }
    }

    /**
     * 将Image转换成bitmap
     */
    private Bitmap imageToBitmap(ImageReader reader, int picSizeX, int picSizeY, Bitmap.Config config) {
        // acquireLatestImage takes the newest queued image and drops older ones.
        Image image = null;
        try {
            image = reader.acquireLatestImage();
        } catch (Exception e) {
            Logger.error(e, "getBitmap Exception");
            return null;
        }
        if (image == null) {
            Logger.debug("ScreenReader image is null");
            return null;
        }
        Bitmap bitmap = null;
        Bitmap bitmap2 = null;
        try {

            Image.Plane[] planes = null;
            try {
                planes = image.getPlanes();
            } catch (Exception e) {
                Logger.error(e, "getPlanes Exception");
                return null;
            }
            if (planes == null) {
                Logger.debug("ScreenReader planes is null");
                return null;
            }

            if (planes.length == 0) {
                Logger.debug("ScreenReader planes len is 0");
                return null;
            }

            if (planes[0] == null) {
                Logger.debug("ScreenReader planes[0] is null");
                return null;
            }

            ByteBuffer buffer = null;
            try {
                buffer = planes[0].getBuffer();
            } catch (Exception e) {
                Logger.error(e, "getBuffer Exception");
                return null;
            }

            if (buffer == null) {
                Logger.debug("ScreenReader planes buffer is null");
                return null;
            }
            // Rows may be padded. With picSizeX 1080, pixel stride 4 and row stride 4352, offset
            // is 4352 - 4320 = 32 bytes and rowPadding is 32 / 4 + 1080 = 1088 pixels, so the
            // bitmap is built 1088 wide to take the raw buffer and is then cropped to 1080.
            int pixels = planes[0].getPixelStride();
            int offset = planes[0].getRowStride() - planes[0].getPixelStride() * picSizeX;
            int rowPadding = offset / pixels + picSizeX;
            try {
                bitmap = Bitmap.createBitmap(rowPadding, picSizeY, config);
            } catch (Exception e) {
                e.printStackTrace();
                return bitmap2;
            }

            try {
                bitmap.copyPixelsFromBuffer(buffer);
                // The image is closed once its pixels are copied, which hands its buffer back to
                // the reader; with no padding the wide bitmap already fits and is returned as it
                // is.
                image.close();
                if (offset <= 0) {
                    return bitmap;
                }
                // The crop is a new bitmap, so the padded source is recycled; if recycling throws,
                // the crop is still returned.
                bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, picSizeX, picSizeY);
                try {
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                    return bitmap2;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return bitmap;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap2;
    }

    /**
     * 判断时间间隔
     */
    private boolean isFrameIntervalElapsed() {
        // Frames closer than 50 ms apart are skipped, which caps throttled output near 20 frames a
        // second.
        long curTime = System.currentTimeMillis();
        long duration = 50;
        return curTime - lastFrameTime > duration;
    }

    private long lastFrameTime;

    private void prepareReader() throws IOException {

        Logger.debug("ScreenReader prepareReader() begin " + (imageReader != null));

        // Closing the old reader also discards its listener and surface, so recreateVirtualDisplay
        // must follow to attach the new surface.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // maxImages of 4 lets up to four images be held from this reader at once.
        imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 4);
        imageReader.acquireLatestImage();

        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                if (!stopped.get()) {
                    // imageToBitmap acquires and closes the image, so it runs before the throttle
                    // check; a skipped frame still has its image taken from the reader.
                    Bitmap bitmap = imageToBitmap(imageReader, displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
                    if (bitmap == null) {
                        return;
                    }
                    // With throttled set and width 720, a frame 30 ms after the last sent one is
                    // skipped; at width 320 or less, every frame is sent.
                    if (throttled && width > 320 && !isFrameIntervalElapsed()) {
                        return;
                    }

                    lastFrameTime = System.currentTimeMillis();
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        MirrorSocketServlet.broadcastBytes(out.toByteArray());
                        out.close();
                        // Rotation is polled after each sent frame. On a change the reader and
                        // display are rebuilt, which closes the reader this callback belongs to,
                        // and clients receive the new rotation as text.
                        int newRotation = windowManager.getDefaultDisplay().getRotation();
                        if (rotation != newRotation) {
                            handleRotation(newRotation);
                            rotation = newRotation;
                            MirrorSocketServlet.broadcastText("cmd-Rotation-Resp:" + rotation);
                            Logger.debug("rotation ：" + rotation);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The bitmap is recycled whether or not the send succeeded, since only the
                        // compressed bytes leave this method.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }

                }
            }
        }, handler);

        // recreateVirtualDisplay reads this field, so prepareReader must run before it.
        surface = imageReader.getSurface();

        Logger.debug("ScreenReader prepareReader() end ");
    }


    /**
     * Sets stopped first, so late callbacks ignore images, then closes the reader, releases the
     * display and stops the projection.
     */
    public void release() {
        stopReading();
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Per-screenshot holder shared with the listener, which fills in bitmap; scale divides the
     * screen size, and 1 means full size.
     */
    public class FrameInfo {
        public Bitmap bitmap;
        public int width;
        public int height;
        public int scale = 1;
    }
}
