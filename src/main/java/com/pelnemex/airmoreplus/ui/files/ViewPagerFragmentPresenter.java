/*
 * Hosts a pager and forwards to the page on screen. Each handler message is resent by its what
 * code to that page's handler, and Back is offered to that page first.
 */
package com.pelnemex.airmoreplus.ui.files;

import android.os.Message;

import com.pelnemex.airmoreplus.ui.media.list.MusicWrapFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class ViewPagerFragmentPresenter extends FragmentPresenter<MusicWrapFragment> {
    
    @Override
    protected Class<MusicWrapFragment> getDelegateClass() {
        return MusicWrapFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (isViewAttached()) {
            sendToCurrent(msg.what);
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The pages are built with the child fragment manager, so they are nested inside this
        // fragment.
        viewDelegate.setupPager(getChildFragmentManager());
    }

    /**
     * Returns null while detached. Otherwise it returns the fragment at the pager's current item,
     * which must be a FragmentPresenter for the cast to hold.
     */
    private FragmentPresenter getCurrentPresenter() {
        if (!isViewAttached()) {
            return null;
        }
        int currentPosition = viewDelegate.viewPager.getCurrentItem();
        return (FragmentPresenter) viewDelegate.pagerAdapter.getFragment(currentPosition);
    }

    /**
     * Only what is forwarded; arg1, arg2 and obj are not. If no page presenter is found, nothing
     * is sent.
     */
    public void sendToCurrent(int msg) {
        FragmentPresenter presenter = getCurrentPresenter();
        if (presenter != null) {
            presenter.getHandler().sendEmptyMessage(msg);
        }
    }

    /**
     * The page's answer is returned as is. super is consulted only when no page presenter exists.
     */
    @Override
    public boolean onBackPressed() {
        FragmentPresenter presenter = getCurrentPresenter();
        if (presenter != null) {
            return presenter.onBackPressed();
        }
        return super.onBackPressed();
    }
}
