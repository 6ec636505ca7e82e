/*
 * Callback with four argument-free hooks: check, open, share and delete an item.
 */
package com.pelnemex.airmoreplus.ui.listener;

public interface FileActionListener {
    void onItemCheck();
    void onItemOpen();
    void onItemShare();
    void onItemDelete();
}
