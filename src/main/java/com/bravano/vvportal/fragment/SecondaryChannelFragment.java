/*
 * Builds a channel list page on RecommendListFragment. newInstance packs the page's parameters
 * into the arguments. onCreate hands typeCode to setPageParams before the base class creates
 * itself, and onCreateView tells the base class which layout, list and title bar to build from.
 * createAdapter copies whatever listeners the host set at that moment into the adapter. Any
 * listener left null falls back to the activity, and a null quitListener leaves back handling to
 * the base class.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter.CategoryListAdapter;
import com.bravano.vvportal.fragment.base.RecommendListFragment;

/**
 * A secondary channel page stacked over the store: the channels of page typeCode, with the
 * listeners its host set; its title bar's back button closes it.
 */
public class SecondaryChannelFragment extends RecommendListFragment {

    // The host of a secondary page (no member of it is called yet).
    public interface ChannelListener {
    }

    private QuitListener quitListener;
    private ViewerActionListener viewerActionListener;
    private DownloadListener downloadListener;
    private BookmarkListener bookmarkListener;
    private ChannelListener channelListener;
    private NoteActionListener noteActionListener;
    private NoteListener noteListener;

    /**
     * Of these arguments, only typeCode is read in this class.
     */
    public static SecondaryChannelFragment newInstance(long time, int typeCode, int currentCid, int currentSid, int typePage3) {
        SecondaryChannelFragment f = new SecondaryChannelFragment();
        Bundle args = new Bundle();
        args.putLong("time", time);
        args.putInt("typeCode", typeCode);
        args.putInt("currentCid", currentCid);
        args.putInt("currentSid", currentSid);
        args.putInt("typePage3", typePage3);
        f.setArguments(args);
        return f;
    }

    /**
     * Keeps the references only. The adapter receives the values these fields hold when
     * createAdapter runs, so listeners set after that point do not reach it. A null here makes
     * that role fall back to the activity.
     */
    public void setListeners(QuitListener quitListener, ViewerActionListener viewerActionListener, DownloadListener downloadListener,
                             BookmarkListener bookmarkListener, ChannelListener channelListener, NoteActionListener noteActionListener,
                             NoteListener noteListener) {
        this.quitListener = quitListener;
        this.viewerActionListener = viewerActionListener;
        this.downloadListener = downloadListener;
        this.bookmarkListener = bookmarkListener;
        this.channelListener = channelListener;
        this.noteActionListener = noteActionListener;
        this.noteListener = noteListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires arguments from newInstance; without them getArguments() is null and this
        // throws. The page parameters are set before super.onCreate so they are already in place
        // during the base class's creation step.
        setPageParams(getArguments().getInt("typeCode"), -2, 1526448599, 0, -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two ids tell the base class which views of fragment_secondary_channel hold the list
        // and the title bar.
        return createListView(inflater, container, savedInstanceState, R.layout.fragment_secondary_channel,
                R.id.prv_book_list, R.id.title_bar_book_list);
    }

    // The listeners the host set stand in for the store screen's own.
    @Override
    protected CategoryListAdapter createAdapter(int pageDataId) {
        // Each role falls back on its own. For example, with only downloadListener set, download
        // events go to it, while viewer, note-action, note and bookmark events all go to the
        // activity.
        return new CategoryListAdapter(pageDataId, activity, refreshLayout,
                isTablet, isCompact, isEnabled,
                positionArray, this,
                viewerActionListener != null ? viewerActionListener : activity,
                downloadListener != null ? downloadListener : activity,
                noteActionListener != null ? noteActionListener : activity,
                noteListener != null ? noteListener : activity,
                bookmarkListener != null ? bookmarkListener : activity);
    }

    @Override
    protected void onTitleBack() {
        // A host-supplied quit replaces the base back behaviour rather than running in addition to
        // it.
        if (quitListener != null) {
            quitListener.onQuit();
        } else {
            super.onTitleBack();
        }
    }
}
