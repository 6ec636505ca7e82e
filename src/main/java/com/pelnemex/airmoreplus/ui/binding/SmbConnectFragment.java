package com.pelnemex.airmoreplus.ui.binding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.ui.connguide.ConnGuideBasicPresenter;
import com.pelnemex.airmoreplus.ui.connguide.ConnGuideWifiPresenter;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.mvpframe.view.ViewDelegate;

/**
 * Connect-a-device guide (ConnSmbActivity): its two steps, power on the device and join its
 * Wi-Fi, each a page of its own.
 */
public class SmbConnectFragment extends ViewDelegate {
    public ImageView backButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_smb_connect;
    }

    @Override
    public void initViews() {
        super.initViews();
        backButton = findView(R.id.iv_back);
    }

    /**
     * Puts the guide steps into their frames; needs the host's fragment manager.
     */
    public void attachFragmentManager(FragmentManager manager) {
        // getFragment hands back the instance the manager already holds under the class name.
        // Calling this again shows the same step and does not add a second copy.
        Fragment basic = FragmentSwitcher.getFragment(manager, ConnGuideBasicPresenter.class);
        FragmentSwitcher.showFragment(manager, basic, R.id.fl_guide_basic);
        // Each step has its own frame. showFragment hides only other fragments in the same frame,
        // so the basic step stays visible beside this one.
        Fragment wifi = FragmentSwitcher.getFragment(manager, ConnGuideWifiPresenter.class);
        FragmentSwitcher.showFragment(manager, wifi, R.id.fl_guide_wifi);
    }
}
