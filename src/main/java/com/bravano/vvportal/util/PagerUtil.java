/*
 * Looks up the fragment a ViewPager page was added under, rebuilding the "android:switcher:<pager
 * id>:<position>" tag that FragmentPagerAdapter uses by default; the result is null if no fragment
 * matches.
 */
package com.bravano.vvportal.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.ViewPager;

public class PagerUtil {
    public static Fragment findPagerFragment(FragmentManager sourceFM, ViewPager viewPager, int position) {
        return sourceFM.findFragmentByTag(buildSwitcherTag(viewPager.getId(), position));
    }

    private static String buildSwitcherTag(long id, int position) {
        return "android:switcher:" + id + ":" + position;
    }
}
