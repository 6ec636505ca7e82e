package com.pelnemex.airmoreplus.ui.watchpic;

import android.os.Parcelable;
import android.view.View;

/**
 * Pager adapter contract for the picture viewer; subclasses create and drop page views by position
 * and save and restore their own state.
 */
public abstract class ImagePagerAdapter {

    private PagerObserver observer;

    void setObserver(PagerObserver observer) {
        this.observer = observer;
    }

    public abstract int getCount();

    public abstract Object instantiateItem(View container, int position);

    public abstract void destroyItem(View container, int position, Object object);

    public abstract void startUpdate(View container);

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
