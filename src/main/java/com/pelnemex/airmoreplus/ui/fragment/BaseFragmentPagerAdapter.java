package com.pelnemex.airmoreplus.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentPagerAdapter that remembers the fragment shown at each position, so pages can reuse
 * a fragment the manager already holds and hosts can reach the page presenters.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final FragmentManager fragmentManager;
    private int containerId;

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The container id is needed to rebuild the manager's tag in findFragment. It stays 0
        // until the first page is made.
        containerId = container.getId();
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Each instantiate overwrites the entry, so the map holds the latest fragment returned for
        // each position.
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * The fragment of this position, or null while the pager has not made it yet. After a
     * recreation it is found in the manager under the tag FragmentPagerAdapter gives it.
     */
    public Fragment findFragment(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment == null && containerId != 0) {
            // Example: container id 7 and position 2 with the default item id give the tag
            // "android:switcher:7:2".
            fragment = fragmentManager.findFragmentByTag("android:switcher:" + containerId + ":" + getItemId(position));
        }
        return fragment;
    }

    public Fragment getCachedFragment(int position) {
        return findFragment(position);
    }

    public Fragment getFragment(int position) {
        return findFragment(position);
    }
}
