/*
 * Creates one EpubPageFragment per pager position via newInstance; the page count is whatever
 * setCount last stored, and 0 before any call.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

public class EpubPagerAdapter extends FragmentStatePagerAdapter
{
    private int count;

    public EpubPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return EpubPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
