package com.pelnemex.airmoreplus.ui.watchpic;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter contract for the picture viewer; subclasses create and drop page views by position
 * and save and restore their own state.
 */
public abstract class ImagePagerAdapter extends PagerAdapter {

    private PagerObserver observer;

    // Count seen at the last update, -1 before the first.
    private int knownCount = -1;

    void setObserver(PagerObserver observer) {
        this.observer = observer;
    }

    public abstract int getCount();

    public abstract Object instantiateItem(View container, int position);

    public abstract void destroyItem(View container, int position, Object object);

    public abstract void startUpdate(View container);

    /**
     * The support pager refuses a count that changed without notice, and the viewer's lists shrink
     * without one, so a changed count is announced here, at the start of each update.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        int count = getCount();
        boolean changed = knownCount != -1 && count != knownCount;
        knownCount = count;
        if (changed) {
            notifyDataSetChanged();
        }
        startUpdate((View) container);
    }

    public abstract void finishUpdate(View container);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Optional hook with an empty default, so subclasses override it only when they track the
     * current page.
     */
    public void setPrimaryItem(View container, int position, Object object) { }

    public abstract void restoreState(Parcelable state, ClassLoader loader);

    public abstract Parcelable saveState();

    interface PagerObserver { }
}
