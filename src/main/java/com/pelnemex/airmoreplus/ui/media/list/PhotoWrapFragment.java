/*
 * Hosts a two-tab pager, with an all-photos page at position 0 and a folders page at position 1,
 * under a styled sliding tab strip. initViews must run before setupPager, which needs the
 * activity, the metrics and both views. On every change in the pager's scroll state, any page
 * fragment that already exists is reset: the all-photos page leaves selection mode and the folders
 * page is sent back. Tab sizes are given in dp and converted to pixels with the display metrics.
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
import com.pelnemex.airmoreplus.ui.fragment.BaseFragmentPagerAdapter;
import com.pelnemex.airmoreplus.ui.files.FolderPresenter;
import com.pelnemex.airmoreplus.ui.files.PhotoAllFragmentPresenter;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.airmoreplus.ui.widget.PagerSlidingTabStrip;
import com.pelnemex.airmoreplus.ui.widget.ViewPagerPlus;

public class PhotoWrapFragment<T> extends ViewDelegate {
    /**
     * Set in initViews and used by styleTabs to turn dp values into pixels.
     */
    private DisplayMetrics metrics;
    private Activity activity;

    private String tag = "PhotoWrapDlg";

    public PagerSlidingTabStrip tabStrip;
    public ViewPagerPlus pager;
    public PhotoTabAdapter pagerAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo_wrap;
    }

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        metrics = activity.getResources().getDisplayMetrics();

        tabStrip = (PagerSlidingTabStrip) findView(R.id.psts_tabs);
        pager = (ViewPagerPlus) findView(R.id.vpp_pager);
    }

    public void setupPager(FragmentManager fm) {
        pagerAdapter = new PhotoTabAdapter(activity, fm);

        pager.setCanScroll(true);
        pager.setAdapter(pagerAdapter);
        // With only two pages, this keeps both page fragments loaded while either one is shown.
        pager.setOffscreenPageLimit(2);
        tabStrip.setViewPager(pager);
        listenPageChanges();
        styleTabs();
    }

    private void listenPageChanges() {
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This fires on every drag and settle, not only when the page changes. The
                // isDestroyed check stops it from touching fragments after this view is torn down.
                if (!isDestroyed())
                    refreshPageFragments();
            }
        });
    }

    private void styleTabs() {
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        // applyDimension gives a float and the cast truncates it. For example, 1 dp at a density
        // of 1.5 is 1.5 px, which becomes 1.
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, metrics));

        tabStrip.setIndicatorPadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, metrics));
        tabStrip.setAllCaps(false);
        tabStrip.setIndicatorColorResource(R.color.text_dominantColor);
        tabStrip.setUnderlineColor(Color.parseColor("#c7c7c7"));
        tabStrip.setTextColorResource(R.color.top_tab_text_normal);
        tabStrip.setSelectedTextColorResource(R.color.text_dominantColor);
        tabStrip.setTabBackground(R.drawable.tab_bg_selector);
    }

    /**
     * The casts depend on getItem placing PhotoAllFragmentPresenter at position 0 and
     * FolderPresenter at position 1. The null checks cover pages or delegates that are not built
     * yet.
     */
    private void refreshPageFragments() {
        Fragment fragment = pagerAdapter.getExistingFragment(0);
        if (fragment != null) {
            PhotoAllFragmentPresenter allFragment = (PhotoAllFragmentPresenter) fragment;
            if (allFragment.delegate != null) {
                allFragment.delegate.exitSelectionIfActive();
            }
        }
        fragment = pagerAdapter.getExistingFragment(1);
        if (fragment != null) {
            FolderPresenter folder = (FolderPresenter) fragment;
            if (folder.delegate != null)
                folder.delegate.handleBack();
        }
    }

    public class PhotoTabAdapter extends BaseFragmentPagerAdapter {

        private String[] titles;
        /**
         * Fixed at two pages, so the photo_sliding_tabs array needs at least two entries for
         * getPageTitle.
         */
        private int defaultCount = 2;

        public PhotoTabAdapter(Context context, FragmentManager fm) {
            super(fm);
            titles = context.getResources().getStringArray(R.array.photo_sliding_tabs);
        }

        @Override
        public int getCount() {
            return defaultCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Returns only a fragment that already exists, and may return null. Unlike getItem, it
         * never creates one.
         */
        public Fragment getExistingFragment(int position) {
            return findFragment(position);
        }

        @Override
        public Fragment getItem(int position) {

            // An existing fragment is reused so the pager does not get a second instance of the
            // same page.
            Fragment fragment = findFragment(position);

            switch (position) {
                case 0:
                    return fragment == null ? PhotoAllFragmentPresenter.newInstance() : fragment;
                case 1:
                    return fragment == null ? FolderPresenter.newInstance() : fragment;
                // Not reached through getCount, which stops at two pages.
                default:
                    return null;
            }

        }
    }
}
