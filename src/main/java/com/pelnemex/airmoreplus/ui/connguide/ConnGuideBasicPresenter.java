package com.pelnemex.airmoreplus.ui.connguide;

import com.pelnemex.mvpframe.presenter.FragmentPresenter;

/**
 * First step of the connect guide (ConnGuideBasicFragment): text only.
 */
public class ConnGuideBasicPresenter extends FragmentPresenter<ConnGuideBasicFragment> {

    /**
     * The step names only its delegate and binds no listeners.
     */
    @Override
    protected Class<ConnGuideBasicFragment> getDelegateClass() {
        return ConnGuideBasicFragment.class;
    }
}
