/*
 * A RecommendListFragment set to the home page's parameters before the base class is created. Its
 * list uses the book list layout, its pull list and its title bar.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.fragment.base.RecommendListFragment;

/**
 * The home tab: the channels of the app's recommendation page (page 1).
 */
public class HomeFragment extends RecommendListFragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the parameters are in place when the base class's creation
        // code runs.
        setPageParams(1, -2, 1526448599, 0, -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createListView(inflater, container, savedInstanceState, R.layout.fragment_book_list,
                R.id.prv_book_list, R.id.title_bar_book_list);
    }
}
