/*
 * Shows the current track's lyrics as a scrolling list: the host activity feeds the current line
 * through updateCurrentLine, which moves the highlight and keeps that line in view, and tapping a
 * line seeks playback to its timestamp. The last and current indices survive recreation through
 * the saved-instance bundle, and lyrics already loaded by the activity are shown at view creation
 * only if they belong to the current media. Auto-scroll is held back while the user drags the list
 * and resumes two seconds after the scroll state changes again.
 */
package com.bravano.vvportal.multimedia.lyric;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.list.ListItemAnimator;
import com.bravano.vvportal.viewholder.LrcLineHolder;
import com.bravano.vvportal.viewer.pageindex.OrderedItem;
import com.bravano.vvportal.viewer.pageindex.PageGroup;
import com.bravano.vvportal.viewer.state.MediaInfo;

import java.util.ArrayList;

public class LrcFragment extends BaseFragment implements LrcLineHolder.LrcClickListener {
    private static final String KEY_LAST_INDEX = "key_last_index";
    private static final String KEY_CUR_INDEX = "key_cur_index";
    /**
     * Milliseconds to wait after a scroll-state change before auto-scrolling is allowed again.
     */
    private static final int SCROLL_DELAY = 2000;

    public static LrcFragment newInstance() {
        Bundle args = new Bundle();
        LrcFragment fragment = new LrcFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Index of the line highlighted last, or -1 when none is. updateCurrentLine uses it to clear
     * the old highlight before setting the new one.
     */
    private int lastIndex;
    private int curIndex;
    private PageGroup lyrics;
    private Handler handler;

    private MultimediaActivity activity;
    /**
     * True from the moment the user starts dragging until the delayed runnable clears it; while
     * true, updateCurrentLine does not scroll.
     */
    private boolean scrolling;

    private RecyclerView recyclerView;
    private LrcAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_lrc, container, false);
        // Indices are restored before setupRecycler so the first highlight switch starts from the
        // saved line rather than -1.
        restoreState(savedInstanceState);
        initView(view);
        setupRecycler();
        return view;
    }

    @Override
    protected void onAttachContext(Context context) {
        // activity must be set before onCreateView, because setupRecycler builds the layout
        // manager and adapter from it and reads the current lyrics from it.
        activity = (MultimediaActivity) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LAST_INDEX, lastIndex);
        outState.putInt(KEY_CUR_INDEX, curIndex);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            lastIndex = savedInstanceState.getInt(KEY_LAST_INDEX);
            curIndex = savedInstanceState.getInt(KEY_CUR_INDEX);
        } else {
            resetIndex();
        }
    }

    private void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_multimedia_lrc);
    }

    private void setupRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        adapter = new LrcAdapter(activity, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new ListItemAnimator());

        // auto-scrolling pauses while the user drags and resumes after a delay
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, final int newState) {
                // Any state other than dragging (settling or idle) starts the delay that ends the
                // user's control of the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrolling = false;
                            // Only a fling, which reports settling, jumps back to the playing line
                            // after the delay; a plain drag ending in idle just re-enables
                            // auto-scroll, so the next updateCurrentLine call scrolls.
                            if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                                recyclerView.scrollToPosition(curIndex);
                        }
                    }, SCROLL_DELAY);
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
            }
        });

        PageGroup temp = activity.getCurrentLrc();
        if (temp != null) {
            MediaInfo mi = activity.getCurrentMediaInfo();
            // Lyrics are shown only when they match the media now playing: the group's endPage
            // must equal the media's pageNo and its startPage must equal the activity's bookId;
            // otherwise the list stays empty until setLyrics is called.
            if (mi != null && temp.endPage == mi.pageNo && temp.startPage == activity.bookId)
                setLyrics(temp);
        }
    }

    public void updateCurrentLine(int index) {
        curIndex = index;

        // The highlight is switched only when the line changes, so repeated calls with the same
        // index just scroll. Example: lastIndex 3, index 4 clears item 3, selects item 4 and sets
        // lastIndex to 4.
        if (lastIndex != curIndex) {
            if (adapter != null) adapter.switchHighlight(lastIndex, curIndex);
            lastIndex = curIndex;
        }

        if (!scrolling)
            recyclerView.scrollToPosition(index);
    }

    public void setLyrics(PageGroup lyrics) {
        this.lyrics = lyrics;
        // The group is kept even without an adapter so that onLrcClick can still map a tapped
        // index to a time.
        if (adapter != null) adapter.setLyrics(lyrics);
    }

    public void resetIndex() {
        // -1 means no line is highlighted; switchHighlight ignores it because it is out of range.
        lastIndex = -1;
        curIndex = -1;
    }

    @Override
    public void onLrcClick(int index) {
        // Out-of-range indices and a missing lyrics group are ignored, so no seek happens.
        if (lyrics == null || index < 0 || index >= lyrics.items.size())
            return;

        OrderedItem oi = lyrics.items.get(index);
        // order holds the line's start time in milliseconds as parsed by LyricParser, so the tap
        // seeks to where that line begins.
        activity.seekTo(oi.order);
    }

    public void clearAdapter() {
        if (adapter != null) adapter.clear();
    }

    private class LrcAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ArrayList<OrderedItem> lines;
        private LrcLineHolder.LrcClickListener listener;
        /**
         * Copied from the group's enabled flag and passed to every holder on bind; the parser
         * leaves it true only when no timestamp was found.
         */
        private boolean synced;

        public LrcAdapter(Context context, LrcLineHolder.LrcClickListener listener) {
            inflater = LayoutInflater.from(context);
            lines = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLine((LrcLineHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        public void bindLine(LrcLineHolder holder, int position) {
            holder.bind(lines.get(position), position, synced);
        }

        public void setLyrics(PageGroup lyrics) {
            lines.clear();
            // addAll copies references, so the selected flags set in switchHighlight are written
            // to the same OrderedItem objects the fragment's lyrics group holds.
            lines.addAll(lyrics.items);
            synced = lyrics.enabled;

            notifyDataSetChanged();
        }

        public LrcLineHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.holder_lrc, parent, false);
            return new LrcLineHolder(view, listener);
        }

        /**
         * Each index is checked against the list size on its own, so -1 or a stale index past the
         * end is skipped. Example: last -1, cur 0 only selects and redraws item 0.
         */
        public void switchHighlight(int last, int cur) {
            int size = lines.size();
            if (last >= 0 && last < size) {
                OrderedItem oi = lines.get(last);
                oi.selected = false;
                notifyItemChanged(last);
            }

            if (cur >= 0 && cur < size) {
                OrderedItem oi = lines.get(cur);
                oi.selected = true;
                notifyItemChanged(cur);
            }
        }

        public void clear() {
            // The fragment's lyrics field and indices are left as they are; only the displayed
            // lines are emptied.
            lines.clear();
            notifyDataSetChanged();
        }
    }
}
