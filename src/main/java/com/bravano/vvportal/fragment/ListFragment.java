/*
 * Shows the list tab by setting up the shared RecommendListFragment base. It fixes that base's
 * page parameters when the fragment is created, then gives the base this layout's list and title
 * bar ids so the base builds the view.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.fragment.base.RecommendListFragment;

/**
 * The list tab: the channels of the app's discovery page (page 3), its categories among them.
 */
public class ListFragment extends RecommendListFragment {

    public static ListFragment newInstance() {
        return new ListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parameters are set before super.onCreate, so they are already in place while the
        // base class's own onCreate runs.
        setPageParams(3, -2, 1526448599, 0, -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createListView(inflater, container, savedInstanceState, R.layout.fragment_book_list,
                R.id.prv_book_list, R.id.title_bar_book_list);
    }
}
