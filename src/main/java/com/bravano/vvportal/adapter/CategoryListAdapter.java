/*
 * Adapts the shared channel-list base to a category screen, with the page size given by the
 * caller. The constructor registers the download and favorite callbacks with the base class.
 * setBooks replaces all channels and redraws the whole list each time.
 */
package com.bravano.vvportal.adapter;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter.base.BannerChannelAdapter;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.model.Channel;

import java.util.ArrayList;

public class CategoryListAdapter extends BannerChannelAdapter {

    public CategoryListAdapter(int pageSize, Activity activity, PullRefreshRecyclerView rv
            , boolean isGridMode, boolean isCompact, boolean isFixedLayout, SparseIntArray indexArray, ProgressListener callback
            , ViewerActionListener coverTitleCallback, DownloadListener downloadCallback
            , NoteActionListener noteCallback, NoteListener scrollHelper
            , BookmarkListener favCallback) {
        super(true, activity, rv, callback, coverTitleCallback, noteCallback, scrollHelper, indexArray, isGridMode, isCompact, isFixedLayout, pageSize);
        bindSources(downloadCallback, favCallback);
    }

    public void setBooks(final ArrayList<Channel> list, boolean isToTop) {
        channelItems.clear();

        // A null or empty list leaves no channels and also empties indexTable.
        if ((list == null) || list.isEmpty()) {
            indexTable.clear();
            notifyDataSetChanged();
            return;
        }

        if (isToTop)
            indexTable.clear();

        // Every channel in the list is stored, whatever the mode flags.
        channelItems.addAll(list);
        notifyDataSetChanged();
    }
}
