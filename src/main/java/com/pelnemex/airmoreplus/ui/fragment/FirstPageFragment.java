package com.pelnemex.airmoreplus.ui.fragment;

import com.pelnemex.airmoreplus.ui.presenter.SmbConnectPresenter;

/**
 * First page of the home pager: the storage page (HomeFragment through SmbConnectPresenter).
 */
public class FirstPageFragment extends SmbConnectPresenter {

    /**
     * Adds nothing to SmbConnectPresenter. Each call returns a new instance.
     */
    public static FirstPageFragment newInstance() {
        return new FirstPageFragment();
    }
}
