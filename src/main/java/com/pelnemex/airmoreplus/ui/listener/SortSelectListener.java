/*
 * Callback for a chosen sort mode, given a SortCallback to report through, and for dismissal.
 */
package com.pelnemex.airmoreplus.ui.listener;

public interface SortSelectListener {
    void onSortSelected(int mode, SortCallback callback);
    void onDismiss();
}
