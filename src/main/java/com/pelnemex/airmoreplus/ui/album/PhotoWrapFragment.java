/*
 * Builds a two-page swipeable photo screen: a ViewPagerPlus paged by PhotoTabAdapter, with a
 * PagerSlidingTabStrip drawing one tab per page. Page 0 is a DevPhotoMyPresenter and page 1 a
 * FileSharePresenter, each created once and then reused from the adapter's cache. initViews must
 * run before setupAdapter, because setupAdapter uses the activity, pager and strip that initViews
 * finds. After setup, every change in the pager's scroll state asks page 0 to refresh if it is
 * visible and makes page 1 leave select mode.
 */
package com.pelnemex.airmoreplus.ui.album;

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
import com.pelnemex.airmoreplus.ui.browse.DevPhotoMyPresenter;
import com.pelnemex.airmoreplus.ui.browse.FileSharePresenter;
import com.pelnemex.airmoreplus.ui.widget.PagerSlidingTabStrip;
import com.pelnemex.airmoreplus.ui.widget.ViewPagerPlus;

public class PhotoWrapFragment<T> extends ViewDelegate {

    public ViewPagerPlus viewPager;
    public PagerSlidingTabStrip tabStrip;
    public PhotoTabAdapter pagerAdapter;

    private DisplayMetrics displayMetrics;

    private String logTag="DevPhotoWrapDlg";
    private Activity activity;

    @Override
    public void initViews() {
        super.initViews();
        activity = getHostActivity();
        // The display metrics are kept so setupTabStrip can turn dp sizes into pixels.
        displayMetrics = activity.getResources().getDisplayMetrics();;
        tabStrip = (PagerSlidingTabStrip)findView(R.id.psts_tabs);
        viewPager = (ViewPagerPlus)findView(R.id.vpp_pager);


    }


    /**
     * The adapter is attached to the pager before the strip is bound to it, so the strip can take
     * its tab titles from the adapter. Two pages with an offscreen limit of 2 means neither page
     * is released while the user swipes.
     */
    public void setupAdapter(FragmentManager fm) {
        pagerAdapter=new PhotoTabAdapter(activity, fm);
        viewPager.setCanScroll(true);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        tabStrip.setViewPager(viewPager);
        adjustStatusBar();
        setupTabStrip();
    }

    private void adjustStatusBar() {
        // The listener is registered on the tab strip, not directly on the pager.
        ViewPager.OnPageChangeListener statusBarSwitcher=new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                // This fires on each drag, settle and idle transition, so one swipe can refresh
                // the pages several times. The isDestroyed check stops a late callback from
                // touching fragments after teardown.
                if (!isDestroyed()) {
                    refreshPages();
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
        };
        tabStrip.setOnPageChangeListener(statusBarSwitcher);
    }

    private void setupTabStrip() {
        tabStrip.setShouldExpand(true);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        // The cast truncates. At a density of 2.0, 1dp gives 2px, 3dp gives 6px and 15dp gives
        // 30px. At 1.5, 1dp gives 1px.
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, displayMetrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, displayMetrics));
        tabStrip.setIndicatorPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, displayMetrics));
        // The text size is also converted from dip, so the strip gets a pixel value.
        tabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, displayMetrics));
        tabStrip.setAllCaps(false);
        tabStrip.setIndicatorColorResource(R.color.text_dominantColor);
        tabStrip.setUnderlineColor(Color.parseColor("#c7c7c7"));
        tabStrip.setTextColorResource(R.color.top_tab_text_normal);
        tabStrip.setSelectedTextColorResource(R.color.text_dominantColor);
        tabStrip.setTabBackground(R.drawable.tab_bg_selector);
    }

    /**
     * getFragmentAt reads only the adapter's cache, so a page the pager has not built yet comes
     * back null and is skipped. The casts hold because getItem puts a DevPhotoMyPresenter at
     * position 0 and a FileSharePresenter at position 1.
     */
    private void refreshPages() {
        Fragment fragmentDevPhotoMe = pagerAdapter.getFragmentAt(0);
        if (fragmentDevPhotoMe != null) {
            DevPhotoMyPresenter myPresenter = (DevPhotoMyPresenter) fragmentDevPhotoMe;
            if (myPresenter.view!=null){
                myPresenter.view.refreshIfVisible();
            }
        }

        Fragment fragmentDevPhotoShare = pagerAdapter.getFragmentAt(1);
        if (fragmentDevPhotoShare != null) {
            FileSharePresenter myPresenter = (FileSharePresenter) fragmentDevPhotoShare;
            if (myPresenter.view!=null){
                myPresenter.view.exitSelectMode();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_photo_wrap;
    }

    /**
     * 标签适配器-----
     */
    public class PhotoTabAdapter extends BaseFragmentPagerAdapter {

        /**
         * The page count is fixed at 2. The string array photo_sliding_tabs needs at least two
         * entries, or getPageTitle throws for position 1.
         */
        private int pageCount=2;
        private String[] titles;

        public PhotoTabAdapter(Context context, FragmentManager fm) {
            super(fm);
            titles = context.getResources().getStringArray(R.array.photo_sliding_tabs);
        }


        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        public Fragment getFragmentAt(int position){
            Fragment f=getCachedFragment(position);
            return f;
        }

        /**
         * A page already in the cache is returned again, so each position keeps one fragment
         * instance. Positions other than 0 and 1 return null, but getCount never reports more than
         * 2 pages.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            switch (position) {
                case 0:
                    fragment = fragment == null ? DevPhotoMyPresenter.newInstance() : fragment;
                    break;
                case 1:
                    fragment = fragment == null ? FileSharePresenter.newInstance() : fragment;
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }
    }
}
