/*
 * Presenter for a screen that holds a view pager of child presenters. Once listeners are bound, it
 * sets up the pager with the child fragment manager. It then relays each handler message's what
 * code, and each back press, to the child presenter on the current page.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;

import com.pelnemex.airmoreplus.ui.media.list.PhotoWrapFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class PagerPresenter extends FragmentPresenter<PhotoWrapFragment> {
    @Override
    protected Class<PhotoWrapFragment> getDelegateClass() {
        return PhotoWrapFragment.class;
    }

    @Override
    protected void handleMessage(Message message) {
        super.handleMessage(message);
        if (isViewAttached()) {
            forwardMessage(message.what);
        }
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.setupPager(getChildFragmentManager());
    }

    /**
     * Returns null when the view is detached, so callers skip forwarding; the fragment at the
     * current page index is cast to FragmentPresenter.
     */
    private FragmentPresenter getCurrentChild() {
        if (isViewAttached()) {
            int cur = viewDelegate.pager.getCurrentItem();
            return (FragmentPresenter) viewDelegate.pagerAdapter.getFragment(cur);
        }
        return null;
    }

    public void forwardMessage(int what) {
        FragmentPresenter pp = getCurrentChild();
        if (pp != null) {
            pp.getHandler().sendEmptyMessage(what);
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentPresenter pp = getCurrentChild();
        if (pp != null) {
            return pp.onBackPressed();
        }
        return super.onBackPressed();
    }
}
