/*
 * Builds on the presenter activity: once the superclass has built the delegate's view and bound
 * listeners, a DataBinder supplied by the subclass is created and kept for the screen.
 */
package com.pelnemex.mvpframe.databind;

import android.os.Bundle;

import com.pelnemex.mvpframe.delegate.ViewDelegate;
import com.pelnemex.mvpframe.presenter.PresenterActivity;

/**
 * 绑定数据的 Activity
 */
public abstract class DataBindActivity<T extends ViewDelegate> extends PresenterActivity<T> {
    protected DataBinder dataBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only after super.onCreate returns, so the binder is still null inside
        // onDelegateReady and bindEventListener, which the superclass calls during onCreate.
        dataBinder = createDataBinder();
    }

    /**
     * 创建 DataBinder
     */
    public abstract DataBinder createDataBinder();
}
