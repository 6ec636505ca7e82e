/*
 * Singleton that runs channel work on one named pool from the shared thread library. sendToChannel
 * passes non-empty text to ChannelSocketServlet.broadcast, and closeAllChannels calls
 * ChannelSocketServlet.closeAll, both off the caller's thread. Empty messages and null tasks are
 * dropped.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.text.TextUtils;

import com.pelnemex.airmore.iJetty.servlet.ChannelSocketServlet;

public class TaskExecutor {

    /**
     * Every task uses this one pool name, so broadcasts and closes queue on the same pool.
     */
    private static String poolName = "MSG_CHANNEL_SINGLE_POOL_NAME";

    private TaskExecutor(){}

    private static class Holder {
        /**
         * Holder is loaded only on the first getInstance call, so class initialisation creates the
         * instance lazily and thread-safely.
         */
        public static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return Holder.INSTANCE;
    }

    public void sendToChannel(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        execute(new Runnable() {
            @Override
            public void run() {
                ChannelSocketServlet.broadcast(message);
            }
        });
    }

    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        com.pelnemex.common.thread.TaskExecutor.getPool(poolName).execute(runnable);
    }

    public void closeAllChannels() {
        execute(new Runnable() {
            @Override
            public void run() {
                ChannelSocketServlet.closeAll();
            }
        });
    }
}
