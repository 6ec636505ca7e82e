/*
 * Hosts the file browser and swaps its content by device type: PHONE shows DocumentPresenter and
 * SMB_DEV shows CategoryPresenter, both in fl_content_layout. The title bar's device selector
 * feeds switchType, so a pick in the bar replaces the fragment. The activity receives message 5
 * before each switch and message 49 after each successful replace. setup must follow initWidget,
 * since it uses the title bar built there and stores the fragment manager that showFragment needs.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.FileActivity;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.files.DocumentPresenter;
import com.pelnemex.airmoreplus.ui.browse.CategoryPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class FileHostActivity extends ViewDelegate {
    private FileActivity activity;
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
        activity = (FileActivity) getHostActivity();

        titleBar = new DeviceTitleBar(getRootView());
        titleBar.setLeftIcon(R.mipmap.ic_back);
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        bottomBar = new BottomBar(bottomLayout);
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);
        titleBar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType type) {
                switchType(type);
            }
        });

        titleBar.setArrowExpanded(true);
        titleBar.setRefreshShown(false);
    }

    /**
     * Maps the current fragment back to its device type, returning null when neither presenter is
     * shown, such as before setup.
     */
    public DeviceType adjustStatusBar() {
        if (currentFragment instanceof DocumentPresenter) {
            return DeviceType.PHONE;
        } else if (currentFragment instanceof CategoryPresenter) {
            return DeviceType.SMB_DEV;
        }
        return null;
    }

    public void setup(android.support.v4.app.FragmentManager manager, DeviceType deviceType) {
        fragmentManager = manager;
        titleBar.setDeviceType(deviceType);
        switchType(deviceType);
    }

    public void switchType(DeviceType deviceType) {
        // Message 5 is sent before the type is checked, so it goes out even for a type that
        // matches neither branch and leaves the content unchanged.
        if (activity != null) {
            activity.sendPresenterMessage(5);
        }

        if (DeviceType.PHONE.equals(deviceType)) {
            showFragment(DocumentPresenter.class);
        } else if (DeviceType.SMB_DEV.equals(deviceType)) {
            showFragment(CategoryPresenter.class);
        }
    }

    /**
     * When FragmentSwitcher returns no fragment, nothing is replaced, currentFragment is kept and
     * message 49 is not sent.
     */
    public void showFragment(Class presenterClz) {
        Fragment fragment = FragmentSwitcher.obtainFragment(fragmentManager, presenterClz);
        if (fragment != null) {
            FragmentSwitcher.replaceFragment(fragmentManager, fragment, R.id.fl_content_layout);
            currentFragment = (FragmentPresenter) fragment;
            if (activity != null) {
                activity.sendPresenterMessage(49);
            }
        }
    }
}
