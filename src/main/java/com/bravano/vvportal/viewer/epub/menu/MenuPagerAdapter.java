/*
 * Supplies the two pages of the EPUB menu pager: position 0 is the chapter list fragment and
 * position 1 is the bookmark list. Any other position returns null, and getCount of 2 keeps the
 * pager from asking for one.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.BaseFragment;

public class MenuPagerAdapter extends FragmentPagerAdapter {

    public MenuPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = MenuFragment.newInstance();
                break;
            case 1:
                fragment = BookmarkFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
