/*
 * Base activity whose screen is held by a view delegate, created reflectively from
 * getDelegateClass during field initialisation. onCreate has the delegate inflate its view, makes
 * the root the content view, installs the delegate's toolbar as the action bar when there is one,
 * calls the delegate's onViewReady, and then calls onDelegateReady, which by default calls
 * bindEventListener. A main-looper Handler forwards each message to the overridable handleMessage.
 * The delegate is held in two fields that are always assigned together; onDestroy clears both, and
 * onRestoreInstanceState recreates the delegate if it is null. The options menu is inflated from
 * the delegate's menu id when that id is non-zero.
 */
package com.pelnemex.mvpframe.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;

import com.pelnemex.mvpframe.delegate.ViewDelegate;

public abstract class PresenterActivity<T extends ViewDelegate> extends AppCompatActivity {
    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PresenterActivity.this.handleMessage(msg);
        }
    };
    /**
     * Runs during this class's field initialisation, before any subclass field initialiser or
     * constructor body, so getDelegateClass must not depend on subclass state.
     */
    protected T delegate = createDelegate();
    /**
     * The same delegate under the name most screens read; set wherever delegate is set.
     */
    protected T viewDelegate = delegate;

    /**
     * Creation throws rather than yielding null, so this turns false only after onDestroy clears
     * the field.
     */
    public boolean hasDelegate() {
        return delegate != null;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * 获取 ViewDelegate 的类型
     */
    protected abstract Class<T> getDelegateClass();

    /**
     * delegate 已经创建
     */
    protected void onDelegateReady() {
        bindEventListener();
    }

    protected void bindEventListener() {
    }

    protected void handleMessage(Message msg) {
    }

    /**
     * Failure to instantiate, for example when there is no accessible no-arg constructor, is
     * rethrown as a RuntimeException with a fixed message, which aborts construction of the
     * activity.
     */
    private T createDelegate() {
        try {
            return getDelegateClass().newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("create IDelegate error");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("create IDelegate error");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Creates a new delegate only if the field was cleared, and reassigns viewDelegate with it
        // so both fields keep pointing at the same object.
        if (delegate == null) {
            delegate = createDelegate();
            viewDelegate = delegate;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No container is passed because the root becomes the activity's whole content view.
        delegate.onCreateView(LayoutInflater.from(this), null, savedInstanceState);
        setContentView(delegate.getRootView());

        // The toolbar is installed before onViewReady, so a delegate that has a toolbar can rely
        // on the support action bar already being set.
        initToolbar();

        delegate.onViewReady();

        // Runs last, so listeners bound in bindEventListener see a delegate whose view is fully
        // set up.
        onDelegateReady();
    }

    protected void initToolbar() {
        Toolbar toolbar = delegate.getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A zero id skips inflation; the superclass result still decides whether the menu is
        // shown.
        if (delegate.getMenuResId() != 0) {
            getMenuInflater().inflate(delegate.getMenuResId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields are cleared together after superclass teardown, so hasDelegate then reports
        // false.
        delegate = viewDelegate = null;
    }
}
