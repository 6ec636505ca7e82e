package com.pelnemex.mvpframe.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * The view side of a screen, page or list row: PresenterActivity, FragmentPresenter and
 * DelegateAdapter create it, inflate getLayoutId() and then call onViewReady.
 */
public abstract class ViewDelegate implements com.pelnemex.mvpframe.delegate.ViewDelegate {
    protected final SparseArray<View> viewCache = new SparseArray<>();
    /**
     * Raw type, so any DataObserver fits whatever its data type.
     */
    protected DataObserver callback;
    protected View rootView;
    private long lastClickTime;

    @LayoutRes
    public abstract int getLayoutId();

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so container may be null; the caller decides where rootView goes.
        rootView= inflater.inflate(getLayoutId(),container,false);
    }

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Views are cached by id and the cache is never cleared, so changing rootView after a lookup
     * returns the old view. A null result is stored, but get() treats it as a miss, so the next
     * call searches again.
     */
    public <T extends View> T findViewCached(@IdRes int id) {
        View v = viewCache.get(id);
        if (v == null) {
            // rootView must be set first, by onCreateView or setRootView.
            v = rootView.findViewById(id);
            viewCache.put(id, v);
        }
        // Unchecked: a wrong view type fails with ClassCastException where the caller assigns it.
        return (T) v;
    }

    public <T extends View> T findView(@IdRes int id) {
        return findViewCached(id);
    }

    public void showToast(CharSequence text) {
        Toast.makeText(rootView.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public <T extends Activity> T getHostActivity() {
        // Casts the root view's context, so this throws if that context is not an Activity.
        return (T) rootView.getContext();
    }

    /**
     * Runs the view hook of the subclass; each subclass overrides one of the three.
     */
    @Override
    public void onViewReady() {
        // Called after inflation, in this order, so all three can use rootView.
        initViews();
        initWidget();
        initView();
    }

    public void initViews() {
    }

    public void initWidget() {
    }

    public void initView() {
    }

    /**
     * True for a second tap within 500 ms of the last one that went through.
     */
    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime ignores wall-clock changes. A rejected tap does not move the window, so
        // taps at 0, 300 and 600 ms give false, true, false.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }


    public <T> void setCallback(DataObserver<T> callback) {
        this.callback = callback;
    }

    /**
     * Needs rootView to be set.
     */
    public boolean isDestroyed() {
        Activity activity = getHostActivity();
        return activity == null || activity.isFinishing();
    }

    @Override
    public int getMenuResId() {
        // 0 means no menu; FragmentPresenter inflates only a non-zero id.
        return 0;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }
}
