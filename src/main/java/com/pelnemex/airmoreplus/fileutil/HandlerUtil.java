package com.pelnemex.airmoreplus.fileutil;

import android.os.Handler;
import android.os.Looper;

/**
 * One handler on the main looper, for posting UI work from any thread.
 */
public class HandlerUtil {

    private static Handler handler;

    /**
     * synchronized so that threads racing on the first call all get the same handler.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
