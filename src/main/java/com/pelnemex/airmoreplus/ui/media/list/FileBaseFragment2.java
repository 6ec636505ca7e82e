/*
 * Hosts a title bar, a bottom bar and a content frame, and swaps which fragment fills the frame
 * according to the device type. init must run first because it stores the FragmentManager that
 * switchType and showFragment use. Each switch, whether from init or from a pick in the title bar,
 * sends message 5 to the host activity and then shows the phone or SMB fragment, which it
 * remembers in presenter. getDeviceType reads the type back from the class of that remembered
 * fragment.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.OtherFileActivity;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.browse.DevFilePresenter;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.airmoreplus.ui.files.OtherFileFragmentPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbDevice;

/**
 * @brief  main页-文件-底下的所有子项
 */
public class FileBaseFragment2 extends ViewDelegate {

    public DeviceTitleBar toolbar;
    public RelativeLayout bottomLayout;
    public BottomBar bottomBar;
    public FrameLayout contentLayout;
    private OtherFileActivity activity;
    public FragmentPresenter presenter;
    public FragmentManager fragmentManager;

    @Override
    public void initViews() {
        super.initViews();
        // The host is cast to OtherFileActivity, so any other host activity makes this cast throw
        // ClassCastException.
        activity = (OtherFileActivity) this.getHostActivity();
        toolbar = new DeviceTitleBar(getRootView());
        toolbar.setLeftIcon(R.mipmap.ic_back);

        bottomBar = new BottomBar(getRootView());
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);

        // A type picked in the title bar goes through the same switchType path that init uses.
        toolbar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType type) {
                switchType(type);
            }
        });
        toolbar.setArrowExpanded(true);
        toolbar.setRefreshShown(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_base;
    }

    /**
     * Returns null before any fragment has been shown, or when presenter is of neither class.
     */
    public DeviceType getDeviceType() {
        if (presenter instanceof OtherFileFragmentPresenter) {
            return DeviceType.PHONE;
        } else if (presenter instanceof DevFilePresenter) {
            return DeviceType.SMB_DEV;
        }
        return null;
    }

    public void init(FragmentManager fragmentManager, DeviceType type) {
        this.fragmentManager = fragmentManager;
        toolbar.setDeviceType(type);
        switchType(type);
    }

    public void switchType(DeviceType type) {
        if (this.activity != null) {
            // Message 5 is sent before every switch, including the first one made from init.
            this.activity.sendPresenterMessage(5);
        }
        if (DeviceType.PHONE.equals(type)) {
            showFragment(OtherFileFragmentPresenter.class);
        } else if (DeviceType.SMB_DEV.equals(type)) {
            showFragment(DevFilePresenter.class);
            // If getFragment returned null, presenter still holds the previous fragment, so this
            // check keeps setType off a phone presenter.
            if (presenter instanceof DevFilePresenter) {
                ((DevFilePresenter) presenter).setType(SmbDevice.SmbType.DEV);
            }
        }
    }

    public void showFragment(Class clazz) {
        Fragment fragment = FragmentSwitcher.getFragment(fragmentManager, clazz);
        // A null fragment leaves both the content frame and presenter unchanged.
        if (fragment != null) {
            FragmentSwitcher.show(fragmentManager, fragment, R.id.fl_content_layout);
            // The cast assumes every class passed to showFragment names a FragmentPresenter
            // fragment.
            presenter = (FragmentPresenter) fragment;
        }
    }
}
