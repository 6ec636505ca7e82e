/*
 * Shows toasts from any thread. postToast, and the resource-based showToast helpers built on it,
 * show the toast at once when called on the context's main thread and otherwise post it to a
 * handler on the main looper. The showString helpers and showToastNow show directly without that
 * check, and showToastDelayed posts a resource toast after a delay.
 */
package com.pelnemex.airmoreplus.ui.dialog2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.airmore.plus.R;

public class ToastUtil {
    /**
     * Shared handler on the main looper that runs the posted toast runnables; its handleMessage
     * only defers to the base class.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * The string is looked up only when the delay expires, and the context stays referenced until
     * then.
     */
    public static void showToastDelayed(final Context context, final int resId, boolean longDuration, long delayMillis){
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStringToastWithDuration(context, resId, longDuration);
            }
        }, delayMillis);
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            String text = context.getString(resId);
            postToast(context, text, false);
        }
    }

    public static void showToastWithDuration(Context context, int resId, boolean longDuration) {
        if (context != null) {
            String text = context.getString(resId);
            postToast(context, text, longDuration);
        }
    }

    public static void postToast(final Context context, final String text, final boolean longDuration) {
        if (context == null) return;
        // Compares thread ids to tell whether the caller is already on the context's main thread.
        if (Thread.currentThread().getId() == context.getMainLooper().getThread().getId()) {
            showToastNow(context, text, longDuration);
        } else {
            mainHandler.post(new Runnable() { // This thread runs in the UI
                @Override
                public void run() {
                    showToastNow(context, text, longDuration);
                }
            });
        }
    }

    /**
     * Unlike postToast, these skip the thread check and call Toast on the calling thread.
     */
    public static void showStringToast(Context context, int resId) {
        if (context != null) {
            showToastNow(context, context.getString(resId), false);
        }
    }

    public static void showStringToastWithDuration(Context context, int resId, boolean longDuration) {
        if (context != null) {
            showToastNow(context, context.getString(resId), longDuration);
        }
    }

    public static void showStringToast(Context context, int resId, boolean longDuration) {
        showStringToastWithDuration(context, resId, longDuration);
    }

    /**
     * A null context is ignored; longDuration picks LENGTH_LONG, otherwise LENGTH_SHORT.
     */
    public static void showToastNow(Context context, String text, boolean longDuration) {
        if (context != null) {
            Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static void showNoDeviceToast(Context context) {
        showToastWithDuration(context, R.string.no_device, false);
    }

    public static void showDeleteFailedToast(Context context) {
        if (context != null) {
            showToastWithDuration(context, R.string.delete_failed, false);
        }
    }

    /**
     * This and showFailToast both show the delete-failed message.
     */
    public static void showFailed(Context context) {
        showDeleteFailedToast(context);
    }

    public static void showFailToast(Context context) {
        showDeleteFailedToast(context);
    }
}
