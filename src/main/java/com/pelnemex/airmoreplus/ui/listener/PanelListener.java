package com.pelnemex.airmoreplus.ui.listener;

public interface PanelListener {
    void onPanelOpen();
    void onPanelClose();
    /**
     * Gives the new first and last index of the visible range.
     */
    void onRangeChanged(int startIndex, int endIndex);

    /* The same calls under the names the list screens use: a list leaving select mode opens the
     * panel again, one entering it closes the panel. */

    default void onSelectChanged(int selectedCount, int totalCount) {
        onRangeChanged(selectedCount, totalCount);
    }

    default void onSelectCountChanged(int selectedCount, int totalCount) {
        onRangeChanged(selectedCount, totalCount);
    }

    default void onEditModeExit() {
        onPanelOpen();
    }

    default void onExitSelectMode() {
        onPanelOpen();
    }

    default void onEditModeEnter() {
        onPanelClose();
    }

    default void onEnterSelectMode() {
        onPanelClose();
    }
}
