/*
 * Process-wide singleton that fans events out to registered listeners and holds four state flags.
 * addListener and removeListener guard the list with a lock on the list itself. dispatch calls
 * every non-null listener in registration order under that same lock, passing the task id and data
 * on unchanged.
 */
package com.pelnemex.airmore.clipboard;

import java.util.ArrayList;
import java.util.List;

// 调度器
public class EventDispatcher {
    public interface Listener<Data> {
        void onEvent(String taskId, Data data);
    }

    private boolean running;
    private boolean paused;
    private boolean muted;
    private boolean locked;

    /**
     * Raw type, so listeners of any data type share one list. dispatch casts each one to the
     * caller's type without a check.
     */
    private List<Listener> listeners;

    private EventDispatcher() {
        running = false;
        paused = false;
        muted = false;
        locked = false;
        listeners = new ArrayList<Listener>();
    }

    public static EventDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    public void setServerStarted(boolean running) {
        this.running = running;
    }

    /**
     * The argument is stored in paused, which isPaused reads back.
     */
    public void setConnected(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Duplicates are detected with contains, that is by equals, so registering the same listener
     * twice keeps one entry.
     */
    public void addListener(Listener<?> listener) {
        if (listener == null) return;
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(Listener<?> listener) {
        if (listener == null) return;
        synchronized (listeners) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    public <T> void dispatch(String taskId, T data) {
        synchronized (listeners) {
            for (Listener<T> listener : listeners) {
                if (listener != null) {
                    listener.onEvent(taskId, data);
                }
            }
        }
    }

    private static class InstanceHolder {
        public static final EventDispatcher instance = new EventDispatcher();
    }
}
