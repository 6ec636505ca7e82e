/*
 * Callback set for the stages of a load: start, success, failure and completion.
 */
package com.pelnemex.airmoreplus.ui.listener;

public interface StateListener {
    void onLoadStart();
    void onLoadSuccess();
    void onLoadFailed();
    void onLoadComplete();
}
