/*
 * Forwards every action-bar message and every back press from a MusicTabsFragment to the presenter
 * of the page shown in its view pager. onInit sets up the pager with the child fragment manager,
 * and the pager adapter's getFragment maps the current index to its page.
 */
package com.pelnemex.airmoreplus.ui.browse;

import android.os.Message;

import com.pelnemex.airmoreplus.ui.album.MusicTabsFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

/**
 * 功能：把消息转发给当前页面的 presenter
 */
public class DevPagerPresenter extends FragmentPresenter<MusicTabsFragment> {

    @Override
    protected Class<MusicTabsFragment> getDelegateClass() {
        return MusicTabsFragment.class;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (isViewAttached()) {
            // Only msg.what travels on; arg1, arg2 and obj are lost because an empty message is
            // sent.
            dispatchMessage(msg.what);
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        view.setupPager(getChildFragmentManager());
    }

    private FragmentPresenter getCurrentPresenter() {
        if (isViewAttached()) {
            int currentItem = view.viewPager.getCurrentItem();
            // The cast assumes every page fragment is also a FragmentPresenter.
            return (FragmentPresenter) view.pagerAdapter.getFragment(currentItem);
        }
        return null;
    }

    public void dispatchMessage(int type) {
        FragmentPresenter presenter = getCurrentPresenter();
        if (presenter != null) {
            // The page receives the message through its own handler's queue, not synchronously.
            presenter.getHandler().sendEmptyMessage(type);
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentPresenter presenter = getCurrentPresenter();
        if (presenter != null) {
            return presenter.onBackPressed();
        }

        // With no current page, for example after detachment, the base back handling decides.
        return super.onBackPressed();
    }
}
