package com.pelnemex.airmoreplus.ui.fragment;

import com.pelnemex.airmoreplus.ui.home.ServerFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

/**
 * Second page of the home pager: the server tiles (ServerFragment).
 */
public class SecondPageFragment extends FragmentPresenter<ServerFragment> {

    /**
     * Returns a new presenter on every call; it keeps no state of its own.
     */
    public static SecondPageFragment newInstance() {
        return new SecondPageFragment();
    }

    @Override
    protected Class<ServerFragment> getDelegateClass() {
        return ServerFragment.class;
    }
}
