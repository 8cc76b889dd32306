/*
 * Adapts the shared channel-list base to a book-set screen with a fixed page size of 5. setBooks
 * replaces the channel rows and clears the position table when the list is empty or a jump to the
 * top is asked for. It then refreshes only the first row or redraws all rows, depending on the
 * base class's mode flags.
 */
package com.bravano.vvportal.adapter;

import android.util.SparseIntArray;

import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.ProgressListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.adapter.base.BannerChannelAdapter;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.viewholder.BookCoverHolder;

import java.util.ArrayList;

public class BookSetAdapter extends BannerChannelAdapter {

    public BookSetAdapter(BookSetActivity activity
            , PullRefreshRecyclerView rv
            , boolean isGridMode, boolean isCompact, boolean isFixedLayout, SparseIntArray indexArray, ProgressListener callback
            , ViewerActionListener coverTitleCallback, NoteActionListener noteCallback, NoteListener scrollHelper
            , BookCoverHolder.Callback coverCallback) {
        super(false, activity, rv, callback, coverTitleCallback, noteCallback, scrollHelper, indexArray, isGridMode, isCompact, isFixedLayout, 5);
        // The cover callback is handed to the base class through its setter right after
        // construction.
        setBookPackageListener(coverCallback);
    }

    public void setBooks(final ArrayList<Channel> list, boolean isToTop) {
        // Clearing happens before the null check, so a null or empty list leaves no channels and
        // an emptied indexTable.
        channelItems.clear();

        if ((list == null) || list.isEmpty()) {
            indexTable.clear();
            notifyDataSetChanged();
            return;
        }

        // With isToTop false, indexTable keeps its entries across the reload.
        if (isToTop)
            indexTable.clear();

        // In book-set or grid mode only the first channel is kept and refreshed through notifyItemChanged(0).
        // Otherwise all channels are added and the whole set is redrawn.
        if (isBookSetMode || isGridMode) {
            channelItems.add(list.get(0));
        } else {
            channelItems.addAll(list);
        }

        if (isBookSetMode || isGridMode) {
            notifyItemChanged(0);
        } else {
            notifyDataSetChanged();
        }
    }
}
