/*
 * Hosts a two-page tabbed pager for music: page 0 is a MusicFragment and page 1 a
 * MusicLoveFragment, with titles from a string array, under a styled PagerSlidingTabStrip.
 * setupPager must run after initViews, since it needs the views and display metrics found there.
 * Every page change calls refreshFragments: the first page refreshes its selection, and the second
 * turns select mode off if it is on.
 */
package com.pelnemex.airmoreplus.ui.media.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.fragment.BaseFragmentPagerAdapter;
import com.pelnemex.airmoreplus.ui.files.MusicFragment;
import com.pelnemex.airmoreplus.ui.files.MusicLoveFragment;
import com.pelnemex.airmoreplus.ui.widget.PagerSlidingTabStrip;
import com.pelnemex.airmoreplus.ui.widget.ViewPagerPlus;

/**
 * @brief 主界面收藏-音乐列表
 */
public class MusicWrapFragment<T> extends ViewDelegate {

    public PagerSlidingTabStrip tabStrip;
    public ViewPagerPlus viewPager;
    private Activity activity;
    private DisplayMetrics dm;
    private String TAG = "MusicWrapDlg";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo_wrap;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = this.getHostActivity();
        // The display metrics convert dp sizes to pixels in styleTabs.
        dm = activity.getResources().getDisplayMetrics();
        tabStrip = (PagerSlidingTabStrip) findView(R.id.psts_tabs);
        viewPager = (ViewPagerPlus) findView(R.id.vpp_pager);
    }

    public void setupPager(FragmentManager fm) {
        pagerAdapter = new MusicPagerAdapter(activity, fm);
        viewPager.setCanScroll(true);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, an offscreen limit of 2 keeps both pages alive while switching between
        // them.
        viewPager.setOffscreenPageLimit(2);
        tabStrip.setViewPager(viewPager);
        setupPageListener();
        styleTabs();
    }

    private void setupPageListener() {
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // isDestroyed's result is unused, so both pages are refreshed on every page change.
            @Override
            public void onPageSelected(int position) {
                // refresh本地
                isDestroyed();
                refreshFragments();
            }
        });
    }

    private void styleTabs() {
        // 设置PagerSlidingTabStrip的属性
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        // Each dp value is scaled by screen density and truncated to int. At density 2.0, for
        // example, this gives a 2 px underline, a 6 px indicator, 30 px padding and a text size of
        // 30.
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm));
        tabStrip.setIndicatorPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm));
        tabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm));
        tabStrip.setAllCaps(false);
        tabStrip.setIndicatorColorResource(R.color.text_dominantColor);
        tabStrip.setUnderlineColor(Color.parseColor("#c7c7c7"));
        tabStrip.setTextColorResource(R.color.top_tab_text_normal);
        tabStrip.setSelectedTextColorResource(R.color.text_dominantColor);
        tabStrip.setTabBackground(R.drawable.tab_bg_selector);
    }

    private void refreshFragments() {
        // getFragmentAt returns only cached fragments, so a page not created yet is skipped. The
        // casts assume getItem's order, with MusicFragment at 0 and MusicLoveFragment at 1.
        Fragment fragment = this.pagerAdapter.getFragmentAt(0);
        if (fragment != null) {
            MusicFragment musicFragment = (MusicFragment) fragment;
            if (musicFragment.viewDelegate != null) {
                musicFragment.viewDelegate.refreshSelection();
            }
        }
        Fragment loveFragment = this.pagerAdapter.getFragmentAt(1);
        if (loveFragment != null) {
            MusicLoveFragment dcimFragment = (MusicLoveFragment) loveFragment;
            if (dcimFragment.viewDelegate != null) {
                dcimFragment.viewDelegate.refreshIfEditing();
            }
        }
    }


    /**
     * Assigned in setupPager and null before that.
     */
    public MusicPagerAdapter pagerAdapter;

    public class MusicPagerAdapter extends BaseFragmentPagerAdapter {

        /**
         * getPageTitle indexes this array directly, so it needs an entry for each of the two
         * pages.
         */
        private String[] titles;

        public MusicPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            titles = context.getResources().getStringArray(R.array.music_sliding_tabs);
        }

        @Override

        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public Fragment getFragmentAt(int position) {
            return this.getCachedFragment(position);
        }

        /**
         * Reuses the cached fragment for the position when there is one, and otherwise creates a
         * new one. Positions other than 0 and 1 give null, which getCount of 2 never requests.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = this.getCachedFragment(position);
            switch (position) {
                case 0:
                    return fragment == null ? MusicFragment.newInstance() : fragment;
                case 1:
                    return fragment == null ? MusicLoveFragment.newInstance() : fragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
