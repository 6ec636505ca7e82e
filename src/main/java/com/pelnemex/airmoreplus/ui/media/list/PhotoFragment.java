/*
 * Holds the photo screen's frame: a device title bar, a bottom bar and a content area that shows a
 * PagerPresenter for the phone or a DevTabPresenter for an SMB device. initViews must run first to
 * build the toolbar. init then supplies the FragmentManager and the starting device type, and
 * after that the toolbar's device picker drives onSourceSelected. currentFragment records the
 * presenter last shown, and getDeviceType reads the device back from its class.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.PhotoActivity;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.browse.DevTabPresenter;
import com.pelnemex.airmoreplus.ui.files.PagerPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class PhotoFragment extends ViewDelegate {

    public DeviceTitleBar toolbar;

    public RelativeLayout bottomLayout;

    public BottomBar bottomBar;

    public FrameLayout contentLayout;

    public FragmentPresenter currentFragment;

    public FragmentManager fragmentManager;

    private PhotoActivity photoActivity;

    @Override
    public int getLayoutId(){
        return R.layout.activity_file_base;
    }

    @Override
    public void initViews() {
        super.initViews();
        // This cast throws ClassCastException unless the host is a PhotoActivity.
        photoActivity = (PhotoActivity) getHostActivity();
        // 标题栏初始化
        toolbar = new DeviceTitleBar(getRootView());
        toolbar.setLeftIcon(R.mipmap.ic_back);

        // 底部操作栏初始化
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        bottomBar = new BottomBar(bottomLayout);
        // 内容初始化
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);

        toolbar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType deviceType) {
                onSourceSelected(deviceType);
            }
        });
        toolbar.setArrowExpanded(true);
        toolbar.setRefreshShown(false);
    }

    public DeviceType getDeviceType() {
        DeviceType deviceType = null;
        // Returns null before any fragment has been shown, or when currentFragment is neither
        // presenter type.
        if (currentFragment instanceof PagerPresenter) {
            deviceType = DeviceType.PHONE;
        } else if (currentFragment instanceof DevTabPresenter) {
            deviceType = DeviceType.SMB_DEV;
        }
        return deviceType;
    }

    /**
     * Must be called after initViews, because it uses toolbar, and before any device selection,
     * because showFragment needs fragmentManager.
     */
    public void init(FragmentManager fm, DeviceType deviceType) {
        fragmentManager = fm;
        toolbar.setDeviceType(deviceType);
        onSourceSelected(deviceType);
    }

    public void onSourceSelected(DeviceType deviceType) {
        // The message is sent on every selection, even for a device type that matches neither
        // branch below and so shows no fragment.
        if(photoActivity != null) {
            photoActivity.sendPresenterMessage(5);
        }
        if (DeviceType.PHONE.equals(deviceType)) {
            showFragment(PagerPresenter.class);
        } else if (DeviceType.SMB_DEV.equals(deviceType)) {
            showFragment(DevTabPresenter.class);
        }
    }

    public void showFragment(Class fragmentCls) {
        // If obtainFragment returns null, nothing is replaced and currentFragment keeps its old
        // value. A non-null fragment must be a FragmentPresenter, or the cast throws.
        Fragment fragment = FragmentSwitcher.obtainFragment(fragmentManager, fragmentCls);
        if (fragment != null) {
            FragmentSwitcher.replaceFragment(fragmentManager, fragment, R.id.fl_content_layout);
            currentFragment = (FragmentPresenter) fragment;
        }
    }
}
