package com.bravano.vvportal.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.adapter.CategoryListAdapter;

public abstract class RecommendListFragment extends BookListFragment {

    @Override
    protected CategoryListAdapter createAdapter(int pageDataId) {
        // The activity fills several listener roles of the adapter.
        return new CategoryListAdapter(pageDataId, activity, refreshLayout,
                isTablet, isCompact, isEnabled,
                positionArray, this, activity,
                activity, activity,
                activity, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the page from its layout (a pull-refresh list and a title bar, ids given by the
     * subclass) and asks for its channels; a fresh page also fetches them from the server when the
     * cached ones are out of date.
     */
    protected View createListView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
                                  int layoutId, int refreshLayoutId, int titleBarId) {
        View view = inflater.inflate(layoutId, container, false);
        findViews(view, refreshLayoutId, titleBarId);
        loadPositionArray();
        setupRecyclerView();
        bindListeners(view);
        onPrepareData(savedInstanceState);
        if (savedInstanceState == null) {
            loadData(true);
        }
        return view;
    }

    // New app settings: the page is fetched again if its cache is out of date.
    @Override
    protected void refreshData() {
        loadData(true);
    }

    // Pull to refresh always fetches the page.
    @Override
    protected void onReset() {
        loadData(false);
    }

    @Override
    protected void onPrepareData(Bundle savedInstanceState) {
        // Only a fresh instance requests data; a restored one waits for broadcasts.
        if (savedInstanceState == null) {
            sendRecDataBroadcast(true, false, false);
        }
    }

    @Override
    protected void onSearch(String keyword) {
        // Search opens at the current target position; a null keyword comes from the title bar
        // button.
        activity.openSearch(keyword, targetPosition);
    }

    @Override
    protected void onDataLoaded() {

    }

    @Override
    protected void onTitleBack() {
        activity.onTitleBackClick();
    }

    @Override
    protected void onTitleRight() {
        activity.onTitleRightClick();
    }

    @Override
    protected void onTitleMore() {
        activity.onTitleMoreClick();
    }

}
