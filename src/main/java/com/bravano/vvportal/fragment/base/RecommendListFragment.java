package com.bravano.vvportal.fragment.base;

import android.os.Bundle;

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
