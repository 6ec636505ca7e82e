/*
 * Callback pair signalling when scrolling starts and when it ends.
 */
package com.pelnemex.airmoreplus.ui.listener;

public interface ScrollListener {
    void onScrollStart();
    void onScrollEnd();
}
