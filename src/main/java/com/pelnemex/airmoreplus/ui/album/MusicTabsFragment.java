/*
 * Holds two device-music tabs, each a DevMusicPresenter, in a ViewPagerPlus linked to a styled tab
 * strip. setupPager needs the views and host activity that initView sets, so it must be called
 * after initView. The adapter reuses cached fragments, creating tab 0 with false and tab 1 with
 * true. Whenever the pager's scroll state changes, both tabs are told to leave edit mode.
 */
package com.pelnemex.airmoreplus.ui.album;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.fragment.BaseFragmentPagerAdapter;
import com.pelnemex.airmoreplus.ui.browse.DevMusicPresenter;
import com.pelnemex.airmoreplus.ui.widget.PagerSlidingTabStrip;
import com.pelnemex.airmoreplus.ui.widget.ViewPagerPlus;

public class MusicTabsFragment<T> extends ViewDelegate {
    private Activity hostActivity;
    /**
     * Display metrics used to turn dp sizes into pixels for the tab strip.
     */
    private DisplayMetrics metrics;

    public PagerSlidingTabStrip tabStrip;
    public ViewPagerPlus viewPager;
    public TabPagerAdapter pagerAdapter;

    private String tag = "DevMusicWrapDlg";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo_wrap;
    }

    @Override
    public void initView() {
        super.initView();
        hostActivity = getHostActivity();
        metrics = hostActivity.getResources().getDisplayMetrics();
        tabStrip = (PagerSlidingTabStrip) findView(R.id.psts_tabs);
        viewPager = (ViewPagerPlus) findView(R.id.vpp_pager);
    }

    /**
     * With two pages, an offscreen limit of 2 keeps both tab fragments alive.
     */
    public void setupPager(android.support.v4.app.FragmentManager fm) {
        pagerAdapter = new TabPagerAdapter(hostActivity, fm);
        viewPager.setCanScroll(true);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        tabStrip.setViewPager(viewPager);

        adjustStatusBar();
        styleTabs();
    }

    /**
     * Only onPageScrollStateChanged acts; it makes both tabs leave edit mode on every state
     * change.
     */
    private void adjustStatusBar() {
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                isDestroyed();
                refreshFragments();
            }

            @Override
            public void onPageSelected(int i) {
            }
        });
    }

    private void styleTabs() {
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(0);
        // applyDimension scales by density and the int cast truncates; for example, 3 dp at
        // density 2.0 gives 6 px.
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics));
        tabStrip.setIndicatorPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
        tabStrip.setAllCaps(false);

        tabStrip.setIndicatorColorResource(R.color.text_dominantColor);
        tabStrip.setUnderlineColor(Color.parseColor("#c7c7c7"));
        tabStrip.setTextColorResource(R.color.top_tab_text_normal);
        tabStrip.setSelectedTextColorResource(R.color.text_dominantColor);

        tabStrip.setTabBackground(R.drawable.tab_bg_selector);
    }

    /**
     * A tab may not be created yet, and its delegate may not exist yet, so both are null-checked;
     * the cast requires that each fragment be a DevMusicPresenter.
     */
    private void refreshFragments() {

        Fragment fragment = pagerAdapter.getFragmentAt(0);
        if (fragment != null) {
            DevMusicPresenter presenter = (DevMusicPresenter) fragment;
            if (presenter.delegate != null) {
                presenter.delegate.exitEditModeIfNeeded();
            }
        }
        fragment = pagerAdapter.getFragmentAt(1);
        if (fragment != null) {
            DevMusicPresenter presenter = (DevMusicPresenter) fragment;
            if (presenter.delegate != null) {
                presenter.delegate.exitEditModeIfNeeded();
            }
        }
    }

    public class TabPagerAdapter extends BaseFragmentPagerAdapter {

        private String[] titles;

        public TabPagerAdapter(Context context, android.support.v4.app.FragmentManager fm) {
            super(fm);
            // Titles come from a string array, and getPageTitle indexes it directly, so it needs
            // at least two entries.
            titles = context.getResources().getStringArray(R.array.music_dev_sliding_tabs);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public Fragment getFragmentAt(int position) {
            return getCachedFragment(position);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            switch (position) {
                case 0:
                    return fragment == null ? DevMusicPresenter.newInstance(false) : fragment;
                case 1:
                    return fragment == null ? DevMusicPresenter.newInstance(true) : fragment;

            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


}
