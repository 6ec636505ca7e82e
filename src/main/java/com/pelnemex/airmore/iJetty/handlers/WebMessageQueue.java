package com.pelnemex.airmore.iJetty.handlers;

/**
 * Push queue to the web client: each message (a JSON string) goes, in order, to every
 * /channel.do connection through the channel's single-thread executor.
 */
public class WebMessageQueue {

    /**
     * Private, so the one instance comes from getInstance.
     */
    private WebMessageQueue() {
    }

    /**
     * The JVM initializes Holder on first use, so the instance is built lazily and only once
     * without locking.
     */
    private static class Holder {
        public static final WebMessageQueue INSTANCE = new WebMessageQueue();
    }

    public static WebMessageQueue getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns at once; the send runs on the channel's thread, not the caller's.
     */
    public void addMessage(String message) {
        TaskExecutor.getInstance().sendToChannel(message);
    }
}
