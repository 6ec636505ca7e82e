/*
 * Receives the new sort type; SortPopup passes 0, 1 or 2.
 */
package com.pelnemex.airmoreplus.ui.listener;

public interface SortCallback {
    void onSortChanged(int sortType);
}
