/*
 * Hosts the file-list screen inside VideoActivity: a device title bar, a content frame and a
 * bottom bar. Choosing a device in the title bar, or calling switchDevice, notifies the activity's
 * presenter and then swaps the content frame to VideoPresenter for the phone or MediaPresenter for
 * an SMB device. The fragment shown is kept as presenter, which adjustStatusBar maps back to a
 * device type.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.VideoActivity;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.browse.MediaPresenter;
import com.pelnemex.airmoreplus.ui.files.VideoPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class FileBaseFragment3 extends ViewDelegate {
    public DeviceTitleBar titleBar;
    public FrameLayout contentLayout;
    public RelativeLayout bottomLayout;
    public BottomBar bottomBar;
    /**
     * The bottom bar and its layout under the names VideoActivity uses.
     */
    public BottomBar operationBar;
    public RelativeLayout operationLayout;
    /**
     * The fragment currently in the content frame; only showFragment sets it.
     */
    public FragmentPresenter presenter;
    /**
     * Supplied by switchDevice. showFragment depends on it, so switchDevice has to run before a
     * title-bar selection can swap fragments.
     */
    public android.support.v4.app.FragmentManager fragmentManager;

    private VideoActivity activity;

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_base;
    }

    @Override
    public void initViews() {
        super.initViews();
        // The cast requires a VideoActivity host; any other host throws ClassCastException.
        activity = (VideoActivity) getHostActivity();
        titleBar = new DeviceTitleBar(getRootView());
        titleBar.setLeftIcon(R.mipmap.ic_back);
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        bottomBar = new BottomBar(bottomLayout);
        // These are aliases, so operationBar and operationLayout are the same objects as bottomBar
        // and bottomLayout.
        operationBar = bottomBar;
        operationLayout = bottomLayout;
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);
        titleBar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType type) {
                onDeviceTypeSelected(type);
            }
        });
        titleBar.setArrowExpanded(true);
        titleBar.setRefreshShown(false);
    }

    /**
     * Returns PHONE or SMB_DEV from the presenter's type, or null before any fragment has been
     * shown.
     */
    public DeviceType adjustStatusBar() {

        if (presenter instanceof VideoPresenter) {
            return DeviceType.PHONE;
        } else if (presenter instanceof MediaPresenter) {
            return DeviceType.SMB_DEV;
        }
        return null;
    }

    public void switchDevice(android.support.v4.app.FragmentManager fragmentManager, DeviceType deviceType) {
        this.fragmentManager = fragmentManager;
        titleBar.setDeviceType(deviceType);
        onDeviceTypeSelected(deviceType);
    }

    public void onDeviceTypeSelected(DeviceType type) {
        if (null != activity) {
            // Message 5 goes to the activity's presenter before the swap; it is skipped while the
            // host activity is unset.
            activity.sendPresenterMessage(5);
        }

        if (DeviceType.PHONE.equals(type)) {
            showFragment(VideoPresenter.class);
        } else if (DeviceType.SMB_DEV.equals(type)) {
            showFragment(MediaPresenter.class);
        }
    }

    public void showFragment(Class clazz) {
        Fragment fragment = FragmentSwitcher.getFragment(fragmentManager, clazz);
        // If no fragment is found, nothing changes and presenter keeps its previous value.
        if (fragment != null) {
            FragmentSwitcher.switchFragment(fragmentManager, fragment, R.id.fl_content_layout);
            presenter = (FragmentPresenter) fragment;
        }
    }

}
