package com.pelnemex.mvpframe.delegate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseViewDelegate implements ViewDelegate {
    protected final SparseArray<View> viewCache = new SparseArray<>();
    protected DataObserver callback;
    protected View rootView;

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
            v = rootView.findViewById(id);
            viewCache.put(id, v);
        }
        return (T) v;
    }

    public <T extends View> T findView(@IdRes int id) {
        return findViewCached(id);
    }

    public void showToast(CharSequence text) {
        Toast.makeText(rootView.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public <T extends Activity> T getActivity() {
        // Casts the root view's context, so this throws if that context is not an Activity.
        return (T) rootView.getContext();
    }

    @Override
    public void onViewReady() {

    }


    public <T> void setCallback(DataObserver<T> callback) {
        this.callback = callback;
    }

    /**
     * Needs rootView to be set.
     */
    public boolean isActivityGone() {
        Activity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    @Override
    public int getMenuResId() {
        return 0;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }
}
