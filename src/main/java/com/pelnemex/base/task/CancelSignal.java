package com.pelnemex.base.task;

/**
 * A flag that one thread sets to tell a running job to stop. It is never reset.
 */
public class CancelSignal {
    /**
     * Volatile, so a worker thread sees cancel() without locking.
     */
    private volatile boolean cancelled;

    /**
     * Passing true makes the job cancelled from the start.
     */
    public CancelSignal(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isActive() {
        return !cancelled;
    }
}
