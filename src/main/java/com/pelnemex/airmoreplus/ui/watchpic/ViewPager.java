package com.pelnemex.airmoreplus.ui.watchpic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The picture viewer's pager: the support ViewPager, with paging that can be locked (while a
 * picture is zoomed) and a page listener that is also told which page was selected before.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean noScroll;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the pager neither takes touches from its children nor pages, so the zoomed
        // picture gets every gesture.
        return !noScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !noScroll && super.onTouchEvent(ev);
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        // Null clears the listener.
        if (listener == null) {
            super.setOnPageChangeListener(null);
            return;
        }
        super.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            // previous starts at the item current when the listener is set. Example: set on page
            // 3, a swipe to 4 reports onPageSelected(4, 3).
            private int previous = getCurrentItem();

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // The old position is read before it is replaced.
                int oldPosition = previous;
                previous = position;
                listener.onPageSelected(position, oldPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position, int oldPosition);

        void onPageScrollStateChanged(int state);
    }
}
