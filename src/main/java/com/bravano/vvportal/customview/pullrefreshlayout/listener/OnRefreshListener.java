package com.bravano.vvportal.customview.pullrefreshlayout.listener;

/**
 * Events of a PullRefreshRecyclerView.
 */
public interface OnRefreshListener {
    /** How far the list is pulled, 1 being the distance that starts a refresh. */
    void onPullProgress(float percent);

    /** The list was pulled down far enough at its top and let go. */
    void onPullRefresh();

    /** The list was pulled up far enough at its end and let go. */
    void onPullLoadMore();
}
