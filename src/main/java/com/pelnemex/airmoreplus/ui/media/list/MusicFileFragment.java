/*
 * Builds the music screen: a device title bar, a bottom bar and a content frame whose fragment
 * changes with the chosen device type. setup stores the fragment manager, sets the title bar's
 * device type and shows the matching fragment. Picking a device in the title bar goes through the
 * same onDeviceTypeSelected. PHONE shows ViewPagerFragmentPresenter and SMB_DEV shows
 * DevPagerPresenter; adjustStatusBar maps the current fragment back to that type. initViews must
 * run before setup, because the title bar is created there.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.activity.file.MusicActivity;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.browse.DevPagerPresenter;
import com.pelnemex.airmoreplus.ui.files.ViewPagerFragmentPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

public class MusicFileFragment extends ViewDelegate {
    public RelativeLayout bottomLayout;
    public FrameLayout contentLayout;
    public BottomBar bottomBar;
    public DeviceTitleBar toolbar;
    public FragmentManager fragmentManager;
    public FragmentPresenter currentFragment;
    private MusicActivity activity;

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_base;
    }

    @Override
    public void initViews() {
        super.initViews();
        // The host must be a MusicActivity; any other host throws ClassCastException here.
        activity = ((MusicActivity) getHostActivity());
        toolbar = new DeviceTitleBar(getRootView());
        toolbar.setLeftIcon(R.mipmap.ic_back);
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        bottomBar = new BottomBar(bottomLayout);
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);
        toolbar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType type) {
                onDeviceTypeSelected(type);
            }
        });
        toolbar.setArrowExpanded(true);
        toolbar.setRefreshShown(false);
    }

    /**
     * Returns null before any fragment has been shown, or when the current fragment is neither of
     * the two classes.
     */
    public DeviceType adjustStatusBar(){
        if(currentFragment instanceof ViewPagerFragmentPresenter){
            return DeviceType.PHONE;
        }else if(currentFragment instanceof DevPagerPresenter){
            return DeviceType.SMB_DEV;
        }else {
            return null;
        }
    }

    public void setup(FragmentManager fragmentManager,DeviceType type) {
        this.fragmentManager = fragmentManager;
        toolbar.setDeviceType(type);
        onDeviceTypeSelected(type);
    }


    /**
     * Message 5 goes to the host's presenter on every call. For a null type or any type other than
     * these two, the fragment stays as it is.
     */
    public void onDeviceTypeSelected(DeviceType type) {
        if (activity != null) {
            activity.sendPresenterMessage(5);
        }
        if (DeviceType.PHONE.equals(type)) {
            showFragment(ViewPagerFragmentPresenter.class);
        } else if (DeviceType.SMB_DEV.equals(type)) {
            showFragment(DevPagerPresenter.class);
        }
    }

    /**
     * When FragmentSwitcher returns null, the frame and currentFragment keep their previous
     * values.
     */
    public void showFragment(Class clazz) {
        Fragment fragment = FragmentSwitcher.getFragment(fragmentManager, clazz);
        if (fragment != null) {
            FragmentSwitcher.replaceFragment(fragmentManager, fragment, R.id.fl_content_layout);
            currentFragment = (FragmentPresenter) fragment;
        }
    }
}
