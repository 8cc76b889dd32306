/*
 * Serves a series' book list as pages of up to six books, with one fragment per page. getCount
 * rounds the book count up to whole pages, getItem slices out each page's books, and setData swaps
 * in a new list and forces every page to be rebuilt.
 */
package com.bravano.vvportal.adapter2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.bravano.vvportal.fragment.BookPageFragment;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

/**
 * 分页适配器，每页最多显示6项
 */

public class ItemPageAdapter extends FragmentStatePagerAdapter {
    /**
     * Private copy of the series' books, never null once constructed; every page count and slice
     * is computed from it.
     */
    private ArrayList<BookItem> items;

    public ItemPageAdapter(FragmentManager fm, Series data) {
        super(fm);
        if (data == null || data.bookList == null) {
            items = new ArrayList<>();
        } else {
            items = new ArrayList<>(data.bookList);
        }
    }

    // 返回 POSITION_NONE，数据变化时重建所有页面
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        ArrayList<BookItem> books = new ArrayList<>();
        int size = items.size();
        // Index of the page's first book: page 2 starts at book 12.
        int pageIndex = 6 * position;
        final int COUNT = size < 6 ? size : 6;
        // With 14 books, page 2 adds books 12 and 13, then breaks at the end of the list.
        for (int i = 0; i < COUNT; i++) {
            if ((pageIndex + i) <= (size - 1)) {
                books.add(items.get(pageIndex + i));
            } else {
                break;
            }
        }
        return BookPageFragment.newInstance(books, position);
    }

    public boolean setData(Series data) {
        boolean isEmpty;
        // The constructor copied data.bookList, so clearing here leaves the series' own list
        // intact.
        items.clear();
        if (data.bookList == null || data.bookList.isEmpty()) {
            isEmpty = true;
        } else {
            isEmpty = false;
            items.addAll(data.bookList);
        }
        // 通知数据已变化
        notifyDataSetChanged();

        // True when the new series has no books, in which case the pager now reports zero pages.
        return isEmpty;
    }

    @Override
    public int getCount() {
        int size = items.size();
        // Rounds up to whole pages: 13 books give 3 pages, 12 give 2, and none gives 0.
        return size == 0 ? 0 : size % 6 == 0 ? size / 6 : size / 6 + 1;
    }
}
