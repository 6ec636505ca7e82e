/*
 * Contract for an object that owns a screen's view hierarchy: the presenter has it inflate, reads
 * its root view, toolbar and menu resource, then signals that the view is ready.
 */
package com.pelnemex.mvpframe.delegate;

import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ViewDelegate {

    /**
     * 初始化布局，一般在 {@link android.app.Activity#onCreate(Bundle)}
     */
    void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * PresenterActivity passes this to setContentView, so it must be non-null once onCreateView
     * has run.
     */
    View getRootView();

    /**
     * Zero means no menu; PresenterActivity then skips menu inflation.
     */
    @MenuRes
    int getMenuResId();

    /**
     * May be null, in which case the presenter leaves the action bar unchanged.
     */
    Toolbar getToolbar();

    /**
     * Called after the root is set as content and any toolbar is installed, and before the
     * presenter's onDelegateReady.
     */
    void onViewReady();
}
