package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

/**
 * One page fragment per pager position: a page, or a spread of two in landscape.
 */
public class ViewerFragmentsAdapter extends FragmentStatePagerAdapter {
    private int pageCount;

    public ViewerFragmentsAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // Makes the pager ask getCount again. Until this is called, the pager shows no pages.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment for each position; a state pager adapter may destroy fragments that are
        // off screen and make them again.
        return PdfPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
