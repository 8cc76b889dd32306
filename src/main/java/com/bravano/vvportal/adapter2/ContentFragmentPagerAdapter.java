/*
 * Splits a book list into pages of pageSize items, each shown as a PackageContentFragment whose
 * state FragmentStatePagerAdapter manages. getCount derives the page count, getItem cuts the slice
 * for a page, and instantiateItem attaches the shared CatalogListener to every fragment.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.fragment.PackageContentFragment;
import com.bravano.vvportal.model.BookItem;

import java.util.ArrayList;

public class ContentFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<BookItem> items;
    private final int pageSize;
    private final CatalogListener listener;

    public ContentFragmentPagerAdapter(FragmentManager fm, ArrayList<BookItem> items,
            int pageSize, CatalogListener listener) {
        super(fm);
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        this.pageSize = pageSize;
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        int pageCount = getCount();
        ArrayList<BookItem> pageItems = new ArrayList<>();
        if (pageCount == 1) {
            pageItems = items;
        } else {
            if (position == pageCount - 1) {
                for (int i = position * pageSize; i < items.size(); i++) {
                    pageItems.add(items.get(i));
                }
            } else {
                for (int i = position * pageSize; i < (position * pageSize + pageSize); i++) {
                    pageItems.add(items.get(i));
                }
            }
        }
        return PackageContentFragment.newInstance(pageItems);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from saved state instead of one made by getItem, so
        // the listener is set here to cover both cases.
        Object fragment = super.instantiateItem(container, position);
        PackageContentFragment contentFm = (PackageContentFragment) fragment;
        contentFm.setListener(listener);
        return fragment;
    }

    @Override
    public int getCount() {
        // This is a ceiling division, so 10 items with pageSize 4 give 3. An empty list returns 0
        // before any division.
        int count = 0;
        if (!items.isEmpty()) {
            int totalCount = items.size();
            count = totalCount % pageSize == 0 ? totalCount / pageSize
                    : totalCount / pageSize + 1;
        }
        return count;
    }
}
