/*
 * Builds the LAN storage screen: a DeviceTitleBar, a BottomBar and a content frame that holds a
 * DevFilePresenter fragment. initViews must run before setup, because setup uses titleBar and
 * stores the FragmentManager that showFragment needs. Picking a device in the title bar closes the
 * activity with a slide-out transition, and the fragment found by showFragment is kept in
 * presenter.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.filelist.BottomBar;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.browse.DevFilePresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.samba.SmbDevice;

public class LanStoragePresenter extends ViewDelegate {

    public FragmentPresenter presenter;
    public android.support.v4.app.FragmentManager fragmentManager;
    private Activity activity;
    public BottomBar bottomBar;
    public RelativeLayout bottomLayout;
    public FrameLayout contentLayout;
    public DeviceTitleBar titleBar;

    @Override
    public void initViews() {
        super.initViews();
        activity = this.getHostActivity();
        bottomBar = new BottomBar(getRootView());
        bottomLayout = (RelativeLayout) findView(R.id.rl_bottom_layout);
        titleBar = new DeviceTitleBar(getRootView());
        titleBar.setLeftIcon(R.mipmap.ic_back);
        titleBar.setTypeListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceType type) {
                // Guards against finishing an activity that is already gone or finishing, so the
                // transition is applied only once.
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.translate_left_in, R.anim.translate_right_out);
                }
            }
        });
        titleBar.setArrowExpanded(true);
        titleBar.setRefreshShown(false);
        contentLayout = (FrameLayout) findView(R.id.fl_content_layout);
    }

    public void setup(android.support.v4.app.FragmentManager fm) {
        this.fragmentManager = fm;
        titleBar.setDeviceType(DeviceType.SMB_LAN);
        // presenter is non-null only once a fragment has been found, so the LAN type is set only
        // when switching succeeded.
        showFragment(DevFilePresenter.class);
        if (presenter != null) {
            ((DevFilePresenter) presenter).setType(SmbDevice.SmbType.LAN);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_file_base;
    }

    /**
     * If no fragment is found, it returns and presenter keeps its previous value. A found fragment
     * must be a FragmentPresenter, or the cast throws.
     */
    public void showFragment(Class fragmentClass) {
        Fragment f = FragmentSwitcher.findFragment(fragmentManager, fragmentClass);
        if (f == null) {
            return;
        }
        FragmentSwitcher.showFragment(fragmentManager, f, R.id.fl_content_layout);
        presenter = (FragmentPresenter) f;
    }

}
