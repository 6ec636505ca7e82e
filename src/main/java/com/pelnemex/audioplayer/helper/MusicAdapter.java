package com.pelnemex.audioplayer.helper;

import android.os.Handler;

/**
 * The players' progress timer: sends message 256 to the handler once a second while started,
 * so the screen can refresh its time and progress.
 */
public class MusicAdapter {

    public static final int MSG_TICK = 256;
    private static final long INTERVAL = 1000L;

    private final Handler handler;

    /**
     * Each run queues the next one, so ticks go on until stop() removes the callback.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(MSG_TICK);
            handler.postDelayed(this, INTERVAL);
        }
    };

    public MusicAdapter(Handler handler) {
        this.handler = handler;
    }

    /**
     * Restarts the ticks; the first one is sent at once.
     */
    public void start() {
        // Removing first keeps repeated start() calls from running two tick chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
