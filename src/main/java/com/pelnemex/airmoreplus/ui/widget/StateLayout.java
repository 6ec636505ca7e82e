/*
 * A FrameLayout that shows exactly one of a loading, error, empty or content child, chosen by an
 * int state. load() moves the state to loading and hands a StateLoadTask to TaskExecutor. The task
 * asks the subclass for getViewState() and stores the matching state through setState. Every state
 * change ends in refreshViews, which applies visibility on the main thread and then reports error,
 * empty or success through showViewState. Subclasses supply the result, the reaction and the
 * content view, which is built only on the first success.
 */
package com.pelnemex.airmoreplus.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.mvpframe.util.ViewUtils;

@SuppressLint("ViewConstructor")
public abstract class StateLayout extends FrameLayout {

    private TextView emptyHintView;
    private TextView secondHintView;

    /**
     * Used only for post() to run updateVisibility on the main looper; no messages are sent, so
     * handleMessage does nothing.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
        }
    };

    // 0 = idle, 1 = loading, 3 = error, 4 = empty, 5 = content loaded
    private int state;
    private Context context;

    public boolean hasContentView() {
        return contentView != null;
    }

    public StateLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public void setEmptyHint(String title) {
        if (emptyHintView != null) {
            emptyHintView.setText(title);
        }
    }

    public void setSecondHint(String title) {
        if (secondHintView != null) {
            secondHintView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            secondHintView.setText(title);
        }
    }

    private void initViews() {
        state = 0;

        // Each built-in view is optional: a subclass override returning null is skipped here and
        // ignored by updateVisibility. The -1 arguments are MATCH_PARENT, so every child fills the
        // layout.
        loadingView = createLoadingView();
        if (loadingView != null) {
            addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
        }
        errorView = createErrorView();
        if (errorView != null) {
            addView(errorView, new FrameLayout.LayoutParams(-1, -1));
        }
        emptyView = createEmptyView();
        if (emptyView != null) {
            addView(emptyView, new FrameLayout.LayoutParams(-1, -1));
        }
        refreshViews();
    }

    private void refreshViews() {
        // Visibility changes must run on the UI thread; a call from another thread, such as the
        // load task, is re-posted to the main looper.
        if (Thread.currentThread().getId() == context.getMainLooper().getThread().getId()) {
            updateVisibility();
        } else {
            handler.post(new Runnable() {
                public void run() {
                    updateVisibility();
                }
            });
        }
    }

    private View loadingView;
    private View errorView;
    private View emptyView;
    private View contentView;

    private void updateVisibility() {

        if (loadingView != null) {
            // Idle (0) shows the loading view too, so the layout looks busy before load() is ever
            // called.
            loadingView.setVisibility((state == 0) || (state == 1) ? View.VISIBLE : View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        }
        if (state == 5) {
            // The content view is built the first time state 5 is reached, then reused on later
            // successes.
            if (contentView == null) {
                contentView = createContentView();
                if (contentView == null) {
                    // With no content view, showViewState is not called for this success either.
                    return;
                }
                // Detaches a view that already has a parent, since FrameLayout.addView throws for
                // a child that is still attached elsewhere.
                ViewUtils.removeFromParent(contentView);
                addView(contentView, new FrameLayout.LayoutParams(-1, -1));
            }
            contentView.setVisibility(View.VISIBLE);
        } else {
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
        }

        // Idle and loading report nothing; only the three final states reach showViewState.
        if (state == 5) {
            showViewState(ViewState.SUCCEED);
        } else if (state == 4) {
            showViewState(ViewState.EMPTY);
        } else if (state == 3) {
            showViewState(ViewState.ERROR);
        }
    }

    public void reset() {
        setState(0);
    }

    protected boolean isErrorOrEmpty() {
        return state == 3 || state == 4;
    }

    /**
     * Values outside 0..5 are ignored and leave the current state in place.
     */
    protected synchronized void setState(int state) {
        if ((state < 0) || (state > 5)) {
            return;
        }
        this.state = state;
        refreshViews();
    }


    public synchronized void load() {
        // Error or empty counts as finished-but-retryable: for example, state 3 becomes 0, then 1,
        // and a new task starts. In loading (1) or loaded (5) no task is started, so repeated
        // calls cannot run two loads, and content is not reloaded until reset().
        if (isErrorOrEmpty()) {
            state = 0;
        }
        if (state == 0) {
            state = 1;

            StateLoadTask task = new StateLoadTask();
            TaskExecutor.getInstance().execute(task);
        }
        refreshViews();
    }

    public abstract ViewState getViewState();

    public abstract void showViewState(ViewState paramViewState);

    @SuppressLint("InflateParams")
    protected View createLoadingView() {
        return LayoutInflater.from(context).inflate(R.layout.loading_page_loading, null);
    }

    @SuppressLint("InflateParams")
    protected View createEmptyView() {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_page_empty, null);
        // These references exist only when this default empty view is used; with an override they
        // stay null and setEmptyHint and setSecondHint do nothing.
        emptyHintView = view.findViewById(R.id.no_data_hint);
        secondHintView = view.findViewById(R.id.tv_second_hint);
        // Tapping the empty hint retries through load().
        view.findViewById(R.id.ll_empty_hint).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        return view;
    }

    @SuppressLint("InflateParams")
    protected View createErrorView() {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_page_error, null);
        View retryButton = view.findViewById(R.id.btn_retry);
        // The error layout may lack a retry button; then the error view offers no way to retry.
        if (retryButton != null) {
            retryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    load();
                }
            });
        }
        return view;
    }

    public abstract View createContentView();

    public enum ViewState {
        ERROR,
        EMPTY,
        SUCCEED
    }

    /**
     * Runs getViewState wherever TaskExecutor executes it; any value other than ERROR or EMPTY,
     * null included, is treated as success (5).
     */
    class StateLoadTask implements Runnable {
        @Override
        public void run() {
            StateLayout.ViewState state = getViewState();
            int newState;
            if (state == ViewState.ERROR) {
                newState = 3;
            } else if (state == ViewState.EMPTY) {
                newState = 4;
            } else {
                newState = 5;
            }

            setState(newState);
        }

    }
}
