package com.pelnemex.airmoreplus.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Shows one fragment at a time in a container. Fragments are added under their class name, so
 * a host gets the same instance back until the manager drops it.
 */
public class FragmentSwitcher {

    /**
     * The fragment of this class the manager holds, else a new one; null if the class cannot be
     * made.
     */
    public static Fragment getFragment(FragmentManager manager, Class clazz) {
        // showFragment adds fragments under their class name, so a fragment added there is found
        // again here.
        Fragment fragment = manager.findFragmentByTag(clazz.getName());
        if (fragment == null) {
            try {
                // This needs a public no-argument constructor. Without one, the exception is
                // printed and null is returned.
                fragment = (Fragment) clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fragment;
    }

    public static Fragment findFragment(FragmentManager manager, Class clazz) {
        return getFragment(manager, clazz);
    }

    public static Fragment obtainFragment(FragmentManager manager, Class clazz) {
        return getFragment(manager, clazz);
    }

    /**
     * Hides the other fragments of the container and adds (first time) or shows this one.
     */
    public static void showFragment(FragmentManager manager, Fragment fragment, int containerId) {
        FragmentTransaction transaction = manager.beginTransaction();
        // A null list means there is nothing to hide.
        List<Fragment> added = manager.getFragments();
        if (added != null) {
            for (Fragment f : added) {
                // Only fragments in the same container are hidden; fragments in the host's other
                // frames keep their state.
                if (f != null && f != fragment && f.getId() == containerId) {
                    transaction.hide(f);
                }
            }
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment, fragment.getClass().getName());
        }
        // This lets a switch run after the host's state is saved, but the change is lost if the
        // host is later restored.
        transaction.commitAllowingStateLoss();
    }

    public static void replaceFragment(FragmentManager manager, Fragment fragment, int containerId) {
        showFragment(manager, fragment, containerId);
    }

    public static void switchFragment(FragmentManager manager, Fragment fragment, int containerId) {
        showFragment(manager, fragment, containerId);
    }

    public static void show(FragmentManager manager, Fragment fragment, int containerId) {
        showFragment(manager, fragment, containerId);
    }
}
