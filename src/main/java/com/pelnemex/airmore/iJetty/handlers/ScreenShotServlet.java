/*
 * Takes a screenshot on request and either saves it to the screenshot directory and returns its
 * path, or writes it to the cache directory, sends it as a download and deletes it. Both actions
 * suspend the request with a Jetty continuation and receive the bitmap from ScreenCapture's
 * callback. They encode it on a TaskExecutor thread, store the outcome under "results" and resume.
 * The re-dispatched call then finds "results" and writes the reply, while a static timestamp
 * limits fresh requests to one per two seconds.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.screen.ScreenCapture;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.storage.MediaScanner;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.thread.TaskExecutor;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

public class ScreenShotServlet {
    /**
     * Time in milliseconds of the last fresh request that was accepted. It is shared by all
     * callers and starts at 0, so the first request passes.
     */
    private static long lastCaptureTime = 0;

    public static void handlePickScreen(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String act = request.getParameter("NextStep");
        // A missing or empty NextStep ends the call with no status or body written.
        if (TextUtils.isEmpty(act)) {
            return;
        }

        // A resumed continuation carries the "suspend" attribute and skips the throttle
        String suspend = (String) request.getAttribute("suspend");
        // Only the first dispatch is throttled and updates the timestamp; a refused request
        // returns with nothing written.
        if (suspend == null) {
            Logger.info("PickScreenShot：" + act);

            if (!isCaptureAllowed()) {
                return;
            }
            lastCaptureTime = System.currentTimeMillis();
        }

        // Any value ending in "Save" selects saving, and only the exact "Download" selects
        // download. Other values do nothing but still count against the throttle.
        if (act.endsWith("Save")) {
            saveScreenshot(request, response);
        } else if (act.equals("Download")) {
            downloadScreenshot(request, response);
        }
    }

    private static boolean isCaptureAllowed() {
        // Example: a request 1500 ms after the last one gives an interval of 1500, which is not
        // over 2000, so it is refused.
        long interval = System.currentTimeMillis() - lastCaptureTime;
        return interval > 2000L;
    }

    public static String buildScreenshotFileName() {
        // The timestamp has one-second resolution, so two captures within the same second would
        // get the same file name.
        String datetime = DateFormatter.format(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
        return "AirMore_Screen_" + datetime + ".png";
    }

    private static void saveScreenshot(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        String results = (String) request.getAttribute("results");
        if (results == null) {
            final Continuation continuation = ContinuationSupport.getContinuation(request);
            // On re-dispatch, the "suspend" attribute lets handlePickScreen skip the throttle and
            // the log line.
            continuation.setAttribute("suspend", "suspend");
            continuation.setTimeout(100 * 1000);
            continuation.suspend();

            ScreenCapture.getInstance().takeScreenshot(new ScreenCapture.ScreenshotCallback() {
                @Override
                public void onScreenshot(final Bitmap bitmap) {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is "0" when capture yields no bitmap. Otherwise it is the
                            // full saved path, after the file is written at quality 100, the
                            // bitmap recycled and the file passed to the media scanner.
                            String results = "0";
                            if (null != bitmap) {
                                String filename = buildScreenshotFileName();
                                results = AppStorage.screenShotDir + File.separator + filename;
                                BitmapUtil.saveBitmap(bitmap, results, 100);
                                bitmap.recycle();
                                MediaScanner.scanFiles(AirMoreApp.getContext(), new String[] {
                                        results
                                }, false);
                            }
                            continuation.setAttribute("results", results);
                            if (!continuation.isResumed() && continuation.isSuspended()) {
                                continuation.resume();
                            }
                        }
                    });
                }
            });
        } else {
            Logger.info("PickScreenAndSave results：" + results);
            // On the second dispatch, the text reply is either "0" or the saved path.
            HttpResponses.sendText(response, results);
        }
    }

    private static void downloadScreenshot(HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        String results = (String) request.getAttribute("results");
        if (results == null) {
            final Continuation continuation = ContinuationSupport.getContinuation(request);
            continuation.setAttribute("suspend", "suspend");
            continuation.setTimeout(100 * 1000);
            continuation.suspend();

            ScreenCapture.getInstance().takeScreenshot(new ScreenCapture.ScreenshotCallback() {
                @Override
                public void onScreenshot(final Bitmap bitmap) {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            String filename = buildScreenshotFileName();
                            // The cache path is chosen even when the bitmap is null; in that case
                            // the re-dispatch finds no file and answers "0".
                            String results = AppStorage.cacheDir + File.separator + filename;
                            if (null != bitmap) {
                                BitmapUtil.saveBitmap(bitmap, results, 100);
                                bitmap.recycle();
                            }
                            continuation.setAttribute("results", results);
                            if (!continuation.isResumed() && continuation.isSuspended()) {
                                continuation.resume();
                            }
                        }
                    });
                }
            });
        } else {
            File file = new File(results);
            if (file.exists()) {
                HttpResponses.sendAttachment(response, file, null);
                // The file is deleted after the attachment is streamed, so each downloaded
                // screenshot is served only once.
                file.delete();
            } else {
                HttpResponses.sendText(response, "0");
            }
        }
    }
}
