/*
 * Builds the storage screen: a title bar with a back icon and the storage title, a bottom bar, and
 * a content frame that hosts one fragment at a time. initViews must run before setup. setup stores
 * the fragment manager and at once puts StoragePresenter into the frame through showFragment.
 * showFragment gets a fragment of the given class from FragmentSwitcher, replaces the frame's
 * contents with it and records it as currentFragment.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.files.StoragePresenter;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.StorageTitleBar;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class FileBaseFragment extends ViewDelegate {
    public StorageTitleBar toolbar;
    public RelativeLayout bottomLayout;
    public FrameLayout contentLayout;
    public BottomBar bottomBar;
    public FragmentManager fragmentManager;
    public FragmentPresenter currentFragment;
    private Activity activity;


    @Override
    public int getLayoutId() {
        return R.layout.activity_file_base;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        bottomBar = new BottomBar(getRootView());
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        toolbar = new StorageTitleBar(getRootView());
        toolbar.setLeftIcon(R.mipmap.ic_back);
        toolbar.setTitle(activity.getString(R.string.storage_manager));
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);
    }

    public void setup(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        showFragment(StoragePresenter.class);
    }

    public void showFragment(Class clazz) {
        Fragment fragment = FragmentSwitcher.getFragment(fragmentManager, clazz);
        if (fragment != null) {
            FragmentSwitcher.replaceFragment(fragmentManager, fragment, R.id.fl_content_layout);
            // The cast requires every class passed in to yield a FragmentPresenter; any other
            // fragment type throws ClassCastException. When FragmentSwitcher returns null,
            // currentFragment keeps its old value.
            currentFragment = (FragmentPresenter) fragment;
        }
    }

}
