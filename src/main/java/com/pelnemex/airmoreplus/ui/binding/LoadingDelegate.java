/*
 * Base for screens whose root is a state layout that switches between loading, content, empty and
 * error views while data is fetched off the main thread. onCreateView builds the StateLayout and
 * routes its hooks to overridable methods, so subclasses supply the state and content view and may
 * replace the default views. loadData runs loadInBackground on the shared TaskExecutor and posts
 * the result through a main-looper handler to onPageLoaded. A loading flag keeps one load in
 * flight until delivery or cancelLoad.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnemex.airmoreplus.ui.widget.StateLayout;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.view.ViewDelegate;

import java.util.List;

/**
 * Delegate showing a state layout and loading data in the background
 */
public abstract class LoadingDelegate<T, D> extends ViewDelegate {

    private final String tag = "LoadingDlg";

    /**
     * Bound to the main looper, so posted results run on the UI thread whichever thread posts
     * them.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * The most recent task handed to TaskExecutor, which cancelLoad uses to remove it.
     */
    public Runnable loadRunnable;

    public Handler getHandler() {
        return handler;
    }

    /**
     * Guards loadData against overlapping loads; it is separate from hasContentView, which reports
     * the state layout instead.
     */
    private boolean loading = false;
    public boolean hasContentView() {
        return stateLayout != null && stateLayout.hasContentView();
    }

    protected StateLayout stateLayout;
    protected LayoutInflater inflater;

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        stateLayout = new StateLayout(inflater.getContext()) {

            @Override
            public ViewState getViewState() {
                return createLoadingState();
            }

            @Override
            public View createContentView() {
                Activity activity = getHostActivity();
                // Gives no content view once the host activity is gone or finishing, so
                // onCreateContentView is not called for a closing screen.
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                return onCreateContentView();
            }

            @Override
            protected View createLoadingView() {
                // A null from the subclass hook keeps StateLayout's default view; the empty and
                // error views fall back the same way.
                View view = onCreateLoadingView();
                return view == null ? super.createLoadingView() : view;
            }

            @Override
            protected View createEmptyView() {
                View view = onCreateEmptyView();
                return view == null ? super.createEmptyView() : view;
            }

            @Override
            protected View createErrorView() {
                View view = onCreateErrorView();
                return view == null ? super.createErrorView() : view;
            }

            // Hands the chosen state to onLoadFinished, which subclasses override to react.
            @Override
            public void showViewState(ViewState viewState) {
                onLoadFinished(viewState);
            }
        };
        setRootView(stateLayout);
    }

    abstract protected StateLayout.ViewState createLoadingState();

    abstract protected View onCreateContentView();

    protected View onCreateLoadingView() {
        return null;
    }

    protected View onCreateEmptyView() {
        return null;
    }

    protected View onCreateErrorView() {
        return null;
    }

    /**
     * No layout resource is used: the root view is the StateLayout set in onCreateView.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    public void showLoading() {
        if (stateLayout != null) {
            stateLayout.reset();
        }
    }

    public void hideLoading() {
        if (stateLayout != null) {
            stateLayout.load();
        }
    }

    public void onLoadFinished(StateLayout.ViewState viewState) {

    }

    /**
     * To cancel tasks currently in queue
     */
    public void cancelLoad() {
        // Clears the flag only when a task was started; without a runnable there is nothing to
        // cancel.
        if (loadRunnable != null) {
            TaskExecutor.getInstance().cancel(loadRunnable);
            loading = false;
        }
    }

    /**
     * Load data in background
     */
    public void loadData(final int page) {
        // A call made while a load is pending is dropped, not queued; e.g. loadData(2) during
        // loadData(1) does nothing.
        if (loading) {
            return;
        }
        loading = true;
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; the default loadInBackground returns null, so
                // onPageLoaded then gets null.
                final List<D> data = loadInBackground(page);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared on the main thread before delivering data, so
                        // onPageLoaded may start the next load.
                        loading = false;
                        onPageLoaded(data);
                    }
                });
            }
        };
        TaskExecutor.getInstance().execute(loadRunnable);
    }

    protected List<D> loadInBackground(int page) {
        return null;
    }

    /**
     * Handle data loaded in background in main thread
     */
    protected void onPageLoaded(List<D> data) {

    }

}
