/*
 * Supplies the two pages of the reader menu from one book state, with the chapter list at position
 * 0 and the bookmark list at position 1. The same state object is handed to both new fragments.
 */
package com.bravano.vvportal.epubx.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

public class MenuPagerAdapter extends FragmentPagerAdapter {

    private EpubBookState epubState;

    public MenuPagerAdapter(FragmentManager fm, EpubBookState epubState) {
        super(fm);
        this.epubState = epubState;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 return null; getCount keeps the pager to those two.
        BaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = MenuListFragment.newInstance(epubState);
                break;
            case 1:
                fragment = BookmarkFragment.newInstance(epubState);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
