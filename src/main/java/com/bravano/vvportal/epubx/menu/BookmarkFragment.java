/*
 * Shows the book's bookmarks as a list inside the reader menu, taking the book state from its
 * argument bundle. onCreateView reads that state, binds the RecyclerView and builds the list.
 * Building the list relies on onAttachContext having already stored the context and the host
 * EPubX2Activity, whose bookmark listener receives clicks. The adapter drops bookmarks past the
 * state's rightMargin section and orders the rest by addTime. Each row shows a relative age (under
 * a minute, minutes or hours), or a formatted date once a day has passed, and tapping a row passes
 * its section number and stored percent to the listener.
 */
package com.bravano.vvportal.epubx.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BookmarkFragment extends BaseFragment {

    private EPubX2Activity activity;
    private RecyclerView recyclerView;
    private EpubBookState epubState;

    private Context context;

    /**
     * The state travels in the arguments bundle as a Serializable so the fragment can be rebuilt
     * from it; onCreateView reads it back under the same "epubState" key.
     */
    public static BookmarkFragment newInstance(EpubBookState epubState) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("epubState", epubState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
        activity = (EPubX2Activity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setupList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // Entries whose text is the "epubx_book_mark" marker are left out. The rest go into a
        // fresh list that the adapter then filters and sorts in place, so epubState.pageItems
        // itself is not reordered or shortened.
        ArrayList tempList = new ArrayList();
        for (int index = 0; index < epubState.pageItems.size(); index++) {
            BookmarkItem bookmarkItem = epubState.pageItems.get(index);
            if (!bookmarkItem.text.equals("epubx_book_mark")) {
                tempList.add(bookmarkItem);
            }
        }
        final BookmarkAdapter adapter = new BookmarkAdapter(context, activity.getBookmarkClickListener(), tempList);
        // The adapter is attached through the view's message queue, so it is set after this method
        // returns rather than during onCreateView.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);

        epubState = (EpubBookState) getArguments().getSerializable("epubState");

        bindViews(layout);

        setupList();

        return layout;
    }


    private void bindViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_menu_bookmark);
    }

    class BookmarkAdapter extends RecyclerView.Adapter {


        private final LayoutInflater inflater;
        private ArrayList<BookmarkItem> bookmarks;
        private OnBookmarkClickListener listener;

        public BookmarkAdapter(Context context, OnBookmarkClickListener listener, ArrayList<BookmarkItem> bookmarks) {
            inflater = LayoutInflater.from(context);
            this.bookmarks = bookmarks;
            this.listener = listener;

            if (this.bookmarks == null) {
                this.bookmarks = new ArrayList<>();
            } else {
                // Walks backward so that removing an entry does not shift the ones still to be
                // checked; bookmarks whose sectionNo exceeds rightMargin are dropped.
                for (int i = this.bookmarks.size() - 1; i > -1; i--) {
                    BookmarkItem bmi = this.bookmarks.get(i);
                    if (bmi.sectionNo > epubState.rightMargin) {
                        this.bookmarks.remove(bmi);
                    }
                }

                // 书签按时间排序
                Collections.sort(this.bookmarks, new Comparator<BookmarkItem>() {
                    @Override
                    public int compare(BookmarkItem o1, BookmarkItem o2) {
                        // Ascending addTime, so the oldest bookmark comes first.
                        return o1.addTime - o2.addTime;
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = inflater.inflate(R.layout.viewer_item_epub_menu_bookmark, parent, false);
            BookmarkViewHolder bookmarkViewHolder = new BookmarkViewHolder(layout);
            bookmarkViewHolder.setListener(listener);

            return bookmarkViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof BookmarkViewHolder) {
                BookmarkItem item = bookmarks.get(position);
                ((BookmarkViewHolder) viewHolder).bind(item);
            }
        }
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick(int index, float y);
    }

    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView contentText;
        private TextView pageText;
        private TextView timeText;
        private int index;
        private float y;
        private OnBookmarkClickListener listener;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            itemView.setOnClickListener(this);
        }

        private void bindViews(View parent) {
            timeText = (TextView) parent.findViewById(R.id.tv_viewer_bookmark_time);
            pageText = (TextView) parent.findViewById(R.id.tv_viewer_bookmark_page);
            contentText = (TextView) parent.findViewById(R.id.tv_viewer_bookmark_text);
        }

        public void setListener(OnBookmarkClickListener listener) {
            this.listener = listener;
        }

        /**
         * index and y are kept for onClick; a null item leaves whatever text and values the
         * recycled row already held.
         */
        public void bind(BookmarkItem item) {
            if (item != null) {
                index = item.sectionNo;
                y = item.percent;

                Resources res = VVPApplication.instance.getResources();
                long currentTimeStamp = System.currentTimeMillis();

                // Age in seconds, treating addTime as epoch seconds (the date branch multiplies it
                // by 1000). Example: 5,400 seconds is not under 3,600 but is under 86,400, so the
                // hours string gets 5400 / 3600 = 1.
                long bookmarkTimeStamp = currentTimeStamp / 1000 - item.addTime;

                if (bookmarkTimeStamp < 60) {
                    timeText.setText(res.getString(R.string.sts_10006));
                } else if (bookmarkTimeStamp < 60 * 60) {
                    timeText.setText(String.format(res.getString(R.string.sts_10001), (int) (bookmarkTimeStamp / 60)));
                } else if (bookmarkTimeStamp < 24 * 60 * 60) {
                    timeText.setText(String.format(res.getString(R.string.sts_10002), (int) (bookmarkTimeStamp / (60 * 60))));
                } else {
                    // Bookmarks a day old or more show their absolute time, using the pattern held
                    // in string resource sts_19032.
                    SimpleDateFormat expandTimeFormat = new SimpleDateFormat(getString(R.string.sts_19032));
                    timeText.setText(expandTimeFormat.format(new Date(item.addTime * 1000L)));

                }
                contentText.setText(item.text);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onBookmarkClick(index, y);
            }
        }
    }
}
