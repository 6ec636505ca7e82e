package com.pelnemex.airmore.iJetty.handlers;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's screen capture (MediaProjection), the host's part that Robolectric lacks:
 * the projection token the system's consent dialog hands back ({@link #grant}), and the system
 * compositor that mirrors the screen (a fixed picture, {@link #SCREEN}) into each surface a virtual
 * display is given, as one frame for the ImageReader behind it (Robolectric's {@link ShadowImageReader},
 * whose images get their pixels from {@link Frame}).
 */
public class ScreenHost {

    /** The screen, at the display's real size: blue top half, orange bottom half, a white bar. */
    public static final Bitmap SCREEN = drawScreen();

    /**
     * Builds the picture from the display's real metrics, so it matches the full screen size. On a
     * 1080x1920 display the top 960 rows are blue, and a white bar spans x 270..810 and y
     * 940..980.
     */
    private static Bitmap drawScreen() {
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(m);
        Bitmap screen = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Orange fills everything first and the blue top half is drawn over it, so this order
        // matters.
        canvas.drawColor(Color.rgb(255, 140, 0));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 90, 230));
        canvas.drawRect(0, 0, m.widthPixels, m.heightPixels / 2, paint);
        paint.setColor(Color.WHITE);
        // The bar is 40 px tall, centred on the line between the halves, and covers the middle
        // half of the width.
        canvas.drawRect(m.widthPixels / 4, m.heightPixels / 2 - 20, m.widthPixels * 3 / 4, m.heightPixels / 2 + 20, paint);
        return screen;
    }

    /** The consent dialog's data when the user allows capture: the token of a granted projection. */
    public static Intent grant() {
        final Binder token = new Binder();
        // Only a few calls get real answers; every other method falls through to the default
        // branch below.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "asBinder":
                                return token;
                            case "applyVirtualDisplayFlags":
                                // The projection leaves the caller's virtual display flags
                                // unchanged.
                                return args[0];
                            case "hashCode":
                                // The proxy routes hashCode and equals here too; without these
                                // cases the default branch would make every proxy equal to
                                // anything.
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                // start, stop and the callbacks need nothing; a granted projection can project.
                                return method.getReturnType() == boolean.class ? true
                                        : method.getReturnType() == int.class ? 0 : null;
                        }
                    }
                });
        // Registers the proxy as the token's local interface, so
        // IMediaProjection.Stub.asInterface(token) returns it in-process.
        token.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** The compositor: a virtual display that gets a surface mirrors the screen into it. */
    @Implements(VirtualDisplay.class)
    public static class Compositor {
        @RealObject
        private VirtualDisplay display;

        /**
         * Runs the real constructor first so the display's fields are set, then mirrors into the
         * surface given at creation, which may be null.
         */
        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display d, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, display, from(DisplayManagerGlobal.class, global),
                    from(Display.class, d), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
            mirror(surface);
        }

        @Implementation
        protected void setSurface(Surface surface) {
            // @Direct reaches VirtualDisplay's own setSurface rather than this shadow, so the call
            // does not recurse.
            reflector(DisplayReflector.class, display).setSurface(surface);
            mirror(surface);
        }

        /** Queues one frame; the reader's own image (see Frame) holds its pixels. */
        private static void mirror(Surface surface) {
            // A null surface means the display has no output, so no frame is posted.
            if (surface != null) {
                // Posting an untouched canvas queues one buffer, and the reader sees it as an
                // available image. Frame supplies the pixels.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
        }
    }

    @ForType(VirtualDisplay.class)
    interface DisplayReflector {
        @Direct
        void setSurface(Surface surface);
    }

    /**
     * A frame in the reader: the screen scaled to the reader's size, RGBA, rows padded to 64 pixels
     * as a device's buffers are.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]") Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            int width = image.getWidth();
            int height = image.getHeight();
            // Rounds the width up to a multiple of 64: 1080 gives 1088, and 720 gives 768.
            int stride = (width + 63) / 64 * 64;
            // The bitmap is stride pixels wide, so each copied row is stride*4 bytes. Columns past
            // the width stay zero.
            Bitmap buffer = Bitmap.createBitmap(stride, height, Bitmap.Config.ARGB_8888);
            // Scales the whole screen into width x height with filtering; the padding columns are
            // not drawn.
            new Canvas(buffer).drawBitmap(SCREEN, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            ByteBuffer pixels = ByteBuffer.allocateDirect(stride * height * 4);
            buffer.copyPixelsToBuffer(pixels);
            // copyPixelsToBuffer leaves the position at the end, so the buffer is rewound for
            // readers to start at byte 0.
            pixels.rewind();
            Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeType, 1);
            // One RGBA plane. Row stride is in bytes (1088 px gives 4352) and pixel stride is 4;
            // numPlanes is not consulted.
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeType,
                    new ClassParameter(Class.forName("android.media.ImageReader$SurfaceImage"), image),
                    from(int.class, stride * 4), from(int.class, 4), from(ByteBuffer.class, pixels)));
            return planes;
        }
    }
}
