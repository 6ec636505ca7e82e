package com.pelnemex.airmoreplus.ui.listener;

public interface PanelListener {
    void onPanelOpen();
    void onPanelClose();
    /**
     * Gives the new first and last index of the visible range.
     */
    void onRangeChanged(int startIndex, int endIndex);
}
