/*
 * Hosts the contact screen. It binds the shared file-base layout and builds a title bar fixed to
 * the contact category with a back icon, plus a bottom bar and a content frame. It then shows a
 * ContactPresenter fragment in that frame. initWidget must run before setup, because setup goes
 * straight to showFragment and depends on the widgets built there and on the fragment manager it
 * stores.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.files.ContactPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class ContactHostActivity extends ViewDelegate {
    private Activity activity;
    public android.support.v4.app.FragmentManager fragmentManager;
    public FragmentPresenter currentFragment;

    public DeviceTitleBar titleBar;
    public RelativeLayout bottomLayout;
    public BottomBar bottomBar;
    public FrameLayout contentLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_base;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        activity = getHostActivity();

        titleBar = new DeviceTitleBar(getRootView());
        titleBar.setLeftIcon(R.mipmap.ic_back);
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        bottomBar = new BottomBar(bottomLayout);
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);
        // Device selection has no effect here: the listener's body is empty, so the contact screen
        // never switches its content.
        titleBar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType type) {
            }
        });
        titleBar.setTitle(activity.getString(R.string.ctg_contact));
        titleBar.setArrowExpanded(false);
        titleBar.setRefreshShown(false);
    }

    public void setup(android.support.v4.app.FragmentManager manager) {
        fragmentManager = manager;
        showFragment(ContactPresenter.class);
    }

    /**
     * Asks FragmentSwitcher for a fragment of the given presenter class. Only when one comes back
     * is it swapped into fl_content_layout and recorded. On null, both the frame and
     * currentFragment keep their previous values. The cast assumes the fragment is a
     * FragmentPresenter.
     */
    public void showFragment(Class presenterClz) {
        Fragment fragment = FragmentSwitcher.obtainFragment(fragmentManager, presenterClz);
        if (fragment != null) {
            FragmentSwitcher.replaceFragment(fragmentManager, fragment, R.id.fl_content_layout);
            currentFragment = (FragmentPresenter) fragment;
        }
    }
}
