package com.pelnemex.mvpframe.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnemex.mvpframe.util.ViewUtils;
import com.pelnemex.mvpframe.delegate.ViewDelegate;

public abstract class FragmentPresenter<T extends ViewDelegate> extends Fragment {
    /**
     * The three names of the one delegate (subclasses read it under each); initDelegate and
     * onDestroy set them together.
     */
    public T delegate;
    public T viewDelegate;
    public T view;
    protected boolean created = false;
    protected boolean firstVisit = true;
    protected boolean visibleToUser = false;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whatever thread sends.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FragmentPresenter.this.handleMessage(msg);
        }
    };

    /**
     * True once the delegate is built, until onDestroy.
     */
    public boolean isViewAttached() {
        return delegate != null;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isLazyLoad() {
        return false;
    }

    /**
     * 获取 ViewDelegate 的类型
     */
    protected abstract Class<T> getDelegateClass();
    /**
     * delegate 已经创建
     */
    protected void onInit() {
        bindEventListener();
    }

    protected void bindEventListener() {
    }

    /**
     * The host activity asks first; true means the presenter used the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 第一次显示，只会执行一次
     */
    protected void onFirstVisible() {

    }

    /**
     * 再次显示
     */
    protected void onVisibleAgain() {

    }

    /**
     * 不显示
     */
    protected void onInvisible() {

    }

    /**
     * Runs on the main thread for each message sent to handler.
     */
    protected void handleMessage(Message msg) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDelegate(savedInstanceState);
    }

    /**
     * The delegate and its view are created in onCreate, before onCreateView. If instantiation
     * fails, delegate stays null and created stays false.
     */
    private void initDelegate(Bundle savedInstanceState) {
        try {
            // Needs an accessible no-arg constructor; the catches below cover only that failure.
            delegate = getDelegateClass().newInstance();
            viewDelegate = view = delegate;
            // No container is given, so the root view has no parent until onCreateView returns it.
            delegate.onCreateView(LayoutInflater.from(getContext()), null, savedInstanceState);
            delegate.onViewReady();

            // Runs after onViewReady, so bindEventListener can use the views found there.
            onInit();

            // Set after onInit, so visibility hints during onInit are ignored.
            created = true;

            // Visibility hints that arrive before created is set are ignored, so a fragment that
            // is already visible gets onFirstVisible here.
            if (getUserVisibleHint()) {
                onFirstVisible();
                firstVisit = false;
                visibleToUser = true;
            }

        } catch (java.lang.InstantiationException e) { // not Fragment.InstantiationException
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is discarded and the delegate's root view is used instead.
        super.onCreateView(inflater,container,savedInstanceState);

        // The same root view is returned each time the fragment's view is recreated, so it must be
        // detached from any earlier parent first.
        ViewUtils.removeFromParent(delegate.getRootView());

        return delegate.getRootView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Ignored until created. The first true calls onFirstVisible once and later ones call
     * onVisibleAgain. False calls onInvisible only if the fragment was visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Super runs first, so getUserVisibleHint matches the new value in the callbacks.
        super.setUserVisibleHint(isVisibleToUser);
        if (created) {
            if (isVisibleToUser) {
                if (firstVisit) {
                    firstVisit = false;
                    onFirstVisible();
                } else {
                    onVisibleAgain();
                }

                visibleToUser = true;
            } else {
                if (visibleToUser) {
                    onInvisible();
                }
                visibleToUser = false;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Calls getMenuResId, so this must not run after onDestroy has cleared delegate.
        if (delegate.getMenuResId() != 0) {
            inflater.inflate(delegate.getMenuResId(), menu);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Recreates the delegate only if it is null, as it is after onDestroy.
        if (delegate == null) {
            initDelegate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting these means a later initDelegate calls onFirstVisible again.
        created = false;
        firstVisit = true;
        visibleToUser = false;

        // All three names are cleared together, so none keeps the old delegate.
        delegate = viewDelegate = view = null;
    }
}
