/*
 * Asks the user for screen-capture permission and, when granted, starts mirroring capture. start
 * launches the activity with action 1, and onCreate measures the display and opens the system
 * MediaProjection consent screen. onActivityResult turns a granted projection into a running
 * ScreenReader. Failures are reported to connected mirror clients as a text response broadcast
 * from a background thread: -1 when the consent screen cannot be opened, and 0 when opening it
 * throws otherwise or the result yields no projection.
 */
package com.pelnemex.airmore.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.airmore.plus.R;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.iJetty.servlet.MirrorSocketServlet;
import com.pelnemex.airmore.screen.ScreenCapture;
import com.pelnemex.airmore.screen.ScreenReader;
import com.pelnemex.airmoreplus.GlobalApplication;

/**
 * Media projection host activity
 */
public class MPHostActivity extends Activity {
    /**
     * Any intent that lacks value 1 under this key makes onCreate finish at once.
     */
    private static final String EXTRA_ACTION = "Bundle_Key";
    private MediaProjectionManager projectionManager;
    private ScreenReader screenReader;
    private int densityDpi;
    private int screenWidth;
    private int screenHeight;
    private int captureWidth;
    private int captureHeight;

    private String logTag = "MPHostActivity";

    public static void start() {
        Intent intent = new Intent(GlobalApplication.getAppContext(), MPHostActivity.class);
        intent.putExtra(EXTRA_ACTION, 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GlobalApplication.getAppContext().startActivity(intent);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        computeCaptureSize();

        int action = getIntent().getIntExtra(EXTRA_ACTION, -1);
        if (action != 1) {
            finish();
            return;
        }

        // MediaProjection exists only from API 21, so below that no consent request is made.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Logger.debug(logTag, "start MediaProjection;hasWindowFocus=" + hasWindowFocus());
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
            } catch (ActivityNotFoundException ex) {
                Logger.error(ex, "MediaProjection start fail");
                Toast.makeText(getApplicationContext(), R.string.mp_not_support, Toast.LENGTH_SHORT).show();
                notifyCaptureFailed();
                finish();
                return;
            } catch (Exception ex) {
                Logger.error(ex, "MediaProjection start fail2");
                notifyCaptureDenied();
                finish();
                return;
            }
        }
    }

    @SuppressLint("NewApi")
    private void computeCaptureSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        densityDpi = metrics.densityDpi;

        int scale;
        if (screenWidth > 480 && screenWidth <= 960)
            scale = 2; // 1/2
        else if (screenWidth > 960 && screenWidth <= 1920)
            scale = 4; // 1/4
        else
            scale = 8; // 1/8

        captureWidth = (screenWidth / scale);
        captureHeight = (screenHeight / scale);

        // The capture used is always 360 pixels wide, with the height scaled to keep the screen's
        // aspect ratio. For example, a 1080 x 2340 screen gives 360 * 2340 / 1080 = 780.
        // Multiplying before dividing avoids losing precision to integer division.
        captureWidth = 360;
        captureHeight = captureWidth * screenHeight / screenWidth;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume hasWindowFocus=" + hasWindowFocus());
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A null projection is reported to clients as 0.
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Logger.warn("media projection is null");
                notifyCaptureDenied();
            } else {
                // The earlier capture is stopped first so only one reader runs. The full screen
                // size is published to ScreenReader's static fields before the new reader is
                // created at the reduced capture size.
                ScreenCapture.getInstance().stopCapture();
                ScreenReader.screenWidth = screenWidth;
                ScreenReader.screenHeight = screenHeight;
                Logger.debug(String.format("ScreenReader createReader %d * %d %b", captureWidth, captureHeight, false));
                screenReader = ScreenCapture.getInstance().startCapture(mediaProjection, captureWidth, captureHeight, densityDpi, false);
                screenReader.start();

            }
        }
        // Finishes whatever the request code or outcome, so the activity never stays on screen
        // after the consent screen returns.
        finish();
    }

    /**
     * Each broadcast runs on a new thread so the socket write stays off the main thread.
     */
    private void notifyCaptureFailed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MirrorSocketServlet.broadcastText("cmd-GetMP-Resp:-1");
            }
        }).start();
    }

    private void notifyCaptureDenied() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MirrorSocketServlet.broadcastText("cmd-GetMP-Resp:0");
            }
        }).start();
    }
}
