/*
 * Builds the home screen for HomeActivity: a reside layout with a side menu panel over a two-page
 * view pager, plus a device title bar, a tab switcher and a LAN layout that slides in over the
 * pager. initViews wires the views and listeners. The activity then calls setupPager, or
 * initPager, with its fragment manager before getCurrentPageView can resolve a page. Picking a
 * device in the title bar either shows the LAN layout and refreshes its fragment, or hides that
 * layout and forwards the type to the activity. A starting hint sits on top until hideStartingHint
 * dismisses it and brings up a guide overlay.
 */
package com.pelnemex.airmoreplus.ui.binding;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.fileutil.ScreenUtils;
import com.pelnemex.airmoreplus.ui.activity.HomeActivity;
import com.pelnemex.airmoreplus.ui.activity.TransferActivity;
import com.pelnemex.airmoreplus.ui.filelist.DeviceTitleBar;
import com.pelnemex.airmoreplus.ui.binding.filelist.MenuPanel;
import com.pelnemex.airmoreplus.ui.filelist.TabSwitchController;
import com.pelnemex.airmoreplus.ui.fragment.BaseFragmentPagerAdapter;
import com.pelnemex.airmoreplus.ui.fragment.FirstPageFragment;
import com.pelnemex.airmoreplus.ui.fragment.FragmentSwitcher;
import com.pelnemex.airmoreplus.ui.fragment.SecondPageFragment;
import com.pelnemex.airmoreplus.ui.lanconn.LanConnectPresenter;
import com.pelnemex.airmoreplus.ui.listener.DeviceSelectListener;
import com.pelnemex.airmoreplus.ui.widget.GuideView;
import com.pelnemex.airmoreplus.ui.widget.ResideLayout;
import com.pelnemex.airmoreplus.ui.widget.ViewPagerPlus;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.mvpframe.view.ViewDelegate;

/**
 * Set up home page
 */
public class HomeDelegate<T> extends ViewDelegate {

    private String tag = "HomeDlg";
    private HomeActivity activity;

    //Below view
    public RelativeLayout startingLayout;
    public LinearLayout startingHintLayout;
    public TextView copyrightText;

    //Above view
    private ResideLayout slideLayout;
    private RelativeLayout menuFrame;
    private RelativeLayout homeFrame;
    public MenuPanel menuPanel;
    public DeviceTitleBar homePanel;
    public TabSwitchController secondaryPanel;
    public ViewPagerPlus viewPager;
    public HomePagerAdapter pagerAdapter;
    public FrameLayout lanLayout;

    /**
     * Stays null unless setupPager finds a LanConnectPresenter already held by the fragment
     * manager.
     */
    public LanConnectPresenter lanFragment;

    /**
     * Read from DeviceTitleBar's static page type when the delegate is created, then updated on
     * each non-LAN device selection.
     */
    public DeviceType connectionType = DeviceTitleBar.getPageDeviceType();

    private GuideView guideDialog;

    /**
     * Get the reside layout
     */
    public ResideLayout getDrawer() {
        return slideLayout;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = (HomeActivity) getHostActivity();
        startingLayout = (RelativeLayout) findView(R.id.rl_starting);
        startingHintLayout = (LinearLayout) findView(R.id.ll_starting_hint);
        copyrightText = (TextView) findView(R.id.tv_copyright);

        slideLayout = (ResideLayout) findView(R.id.reside_layout);
        menuFrame = (RelativeLayout) findView(R.id.rl_menu_frame);
        homeFrame = (RelativeLayout) findView(R.id.rl_home_frame);

        viewPager = (ViewPagerPlus) findView(R.id.vpp_pager);
        // Swiping is turned off, so the user cannot drag between the two pages.
        viewPager.setCanScroll(false);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getHostActivity());
        // Passes the status bar height as the upper view's top offset; the shadow sizes below are
        // dp values converted to pixels for the screen density.
        slideLayout.setUpperViewTopOffset(statusBarHeight);
        slideLayout.setShadow(R.drawable.shadow, ScreenUtils.dpToPx(activity, 24.0F), ScreenUtils.dpToPx(activity, 26.0F), ScreenUtils.dpToPx(activity, 18.0F));
        slideLayout.setPanelRightFlingType(ResideLayout.FlingType.AUTO);

        // The panels are built over the frames found above, so they need those findView calls to
        // have run first.
        menuPanel = new MenuPanel(activity, menuFrame);
        homePanel = new DeviceTitleBar(homeFrame);
        homePanel.leftIcon.setOnClickListener(menuToggleListener);
        homePanel.rightIcon.setOnClickListener(transferClickListener);
        homePanel.setTypeListener(connectionListener);
        homePanel.setArrowExpanded(true);
        homePanel.setRefreshShown(true);

        secondaryPanel = new TabSwitchController(homeFrame);

        lanLayout = (FrameLayout) findView(R.id.fl_lan_layout);

        showStartingHint();
    }

    /**
     * Toggle menu panel
     */
    private View.OnClickListener menuToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the side menu when it is open and opens it otherwise.
            if (slideLayout.isOpen()) {
                slideLayout.closePane();
            } else {
                slideLayout.openPane();
            }
        }
    };

    /**
     * Start transfer page
     */
    private View.OnClickListener transferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens TransferActivity with a right-in, left-out slide.
            activity.startActivity(new Intent(getHostActivity(), TransferActivity.class));
            activity.overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
        }
    };

    private DeviceSelectListener connectionListener = new DeviceSelectListener() {
        @Override
        public void onDeviceSelected(DeviceType connType) {
            // Selections that arrive after the delegate is destroyed are ignored.
            if (isDestroyed()) {
                return;
            }
            // A LAN selection slides the LAN layout in and refreshes its list, leaving
            // connectionType unchanged. Any other type is stored, the LAN layout is hidden with an
            // animation only if it was visible, and the type goes to the activity's handleEvent.
            if (DeviceType.SMB_LAN.equals(connType)) {
                showLanLayout(true);
                refreshLanFragment();
            } else {
                // Takes the type from the title bar rather than from the callback argument.
                connectionType = homePanel.getDeviceType();
                hideLanLayout(lanLayout.getVisibility() == View.VISIBLE);
                activity.handleEvent(49, connType);
            }
        }
    };

    /**
     * Refresh list of lan fragment
     */
    public void refreshLanFragment() {
        if (null != lanFragment) {
            lanFragment.refreshIfEmpty();
        }
    }

    /**
     * Visibility changes at once; the animation only adds the slide-in on top.
     */
    public void showLanLayout(boolean needAnim) {
        lanLayout.setVisibility(View.VISIBLE);
        if (needAnim) {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.translate_right_in);
            lanLayout.startAnimation(anim);
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layout keeps its place while isLanLayoutShown
     * reports false.
     */
    public void hideLanLayout(boolean needAnim) {
        lanLayout.setVisibility(View.INVISIBLE);
        if (needAnim) {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.translate_right_out);
            lanLayout.startAnimation(anim);
        }
    }

    public boolean isLanLayoutShown() {
        return lanLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the LAN fragment while the LAN layout is visible, which may be null; otherwise it
     * returns the pager's current page, e.g. index 1 gives the second page fragment. setupPager
     * must have set pagerAdapter first.
     */
    public FragmentPresenter getCurrentPageView() {
        if (isLanLayoutShown()) {
            return lanFragment;
        }
        int index = viewPager.getCurrentItem();
        return (FragmentPresenter) pagerAdapter.getItem(index);
    }

    /* The calls above under the names HomeActivity uses. */

    public FragmentPresenter getCurrentPresenter() {
        return getCurrentPageView();
    }

    public void initPager(FragmentManager manager) {
        setupPager(manager);
    }

    public void setLanMode(boolean needAnim) {
        showLanLayout(needAnim);
    }

    public void showLanDevices() {
        refreshLanFragment();
    }

    public void setMainMode(boolean needAnim) {
        hideLanLayout(needAnim);
    }

    /**
     * Initialize fragments add to view pager
     */
    public void setupPager(FragmentManager manager) {
        // Creates the adapter and reattaches a LanConnectPresenter already held by the manager
        // into fl_lan_layout; when there is none, lanFragment is left as it was.
        pagerAdapter = new HomePagerAdapter(activity, manager);
        viewPager.setAdapter(pagerAdapter);
        Fragment appFragment = FragmentSwitcher.getFragment(manager, LanConnectPresenter.class);
        if (null != appFragment) {
            FragmentSwitcher.showFragment(manager, appFragment, R.id.fl_lan_layout);
            lanFragment = (LanConnectPresenter) appFragment;
        }
    }

    public void showStartingHint() {
        // The starting layout is shown only while GlobalApplication.logEnabled is true; the flag
        // is then cleared, so later calls in the same process skip it.
        if (GlobalApplication.logEnabled) {
            startingLayout.setVisibility(View.VISIBLE);
        }
        GlobalApplication.logEnabled = false;
    }

    public void hideStartingHint() {
        startingLayout.setVisibility(View.GONE);
        // The guide is built and shown again each time the hint is hidden.
        showGuide();
    }

    private void showGuide() {
        View guideView = View.inflate(activity, R.layout.guide_home_top, null);
        TextView ellipseText = (TextView) guideView.findViewById(R.id.tv_top_ellipse);
        TextView okText = (TextView) guideView.findViewById(R.id.tv_ok);
        // Tapping the ellipse closes the guide and opens the title bar popup; tapping OK only
        // closes it.
        ellipseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.hide();
                homePanel.showPopup();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideDialog.hide();
            }
        });

        // The offsets for the guide and its ellipse are given in dp and converted through
        // ScreenUtils.dpToPx for the screen density.
        int x = ScreenUtils.dpToPx(activity, -6.0F);
        int y = ScreenUtils.dpToPx(activity, 5.0F);
        int dx = ScreenUtils.dpToPx(activity, 28.0F);
        int dy = ScreenUtils.dpToPx(activity, -78.0F);
        guideDialog = GuideView.Builder.newInstance(activity)
                .setTargetView(homePanel.titleText)
                .setCustomView(guideView)
                .setDirection(GuideView.Direction.BOTTOM)
                .setShape(GuideView.Shape.ELLIPSE)
                .setOffset(x, y)
                .setShapeOffset(dx, dy)
                .setBgColor(activity.getResources().getColor(R.color.black_transparent_85))
                .setListener(new GuideView.GuideListener() {
                    @Override
                    public void onGuideEvent() {}
                })
                .build();
        guideDialog.attach();
        guideDialog.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    /**
     * Adapter for fragment list
     */
    public class HomePagerAdapter extends BaseFragmentPagerAdapter {

        public HomePagerAdapter(Context context, FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a fragment the manager already holds for this position, found by
            // findFragment, and creates a new page only otherwise.
            Fragment fragment = findFragment(position);
            Fragment item = null;
            // Positions other than 0 and 1 return null; getCount keeps the pager to exactly those
            // two.
            switch (position) {
                case 0:
                    item = fragment == null ? FirstPageFragment.newInstance() : fragment;
                    break;
                case 1:
                    item = fragment == null ? SecondPageFragment.newInstance() : fragment;
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
