/*
 * Shows the book's bookmarks as a RecyclerView list inside the EPUB menu. setupList copies the
 * bookmarks from the activity's book state, leaving out marker entries. The adapter then drops
 * bookmarks beyond the page count held in rightMargin and sorts the rest oldest first. Each row
 * shows how long ago the bookmark was added and its text. Tapping a row passes the section number
 * and a position fraction to the EpubActivity, which is used as the BookmarkClickListener.
 */
package com.bravano.vvportal.viewer.epub.menu;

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
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class BookmarkFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private EpubActivity activity;
    private EpubBookState bookData;

    public BookmarkFragment() {
    }

    public static BookmarkFragment newInstance() {
        BookmarkFragment fragment = new BookmarkFragment();
        return fragment;
    }

    private void bindViews(View v) {
        this.recyclerView = (RecyclerView) v.findViewById(R.id.rv_menu_bookmark);
    }

    /**
     * Overscroll mode 2 is View.OVER_SCROLL_NEVER. The loop fills a new list, so the adapter's
     * later removals and sorting never change bookData.pageItems.
     */
    private void setupList() {
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setOverScrollMode(2);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        ArrayList<BookmarkItem> pageItems = new ArrayList();

        for (int adapter = 0; adapter < this.bookData.pageItems.size(); ++adapter) {
            BookmarkItem handler = this.bookData.pageItems.get(adapter);
            // Entries whose text is exactly the marker string are skipped and never appear in the
            // list.
            if (!handler.text.equals("epubx_book_mark")) {
                pageItems.add(handler);
            }
        }

        // The activity is passed both as the inflation context and as the click listener, so
        // EpubActivity must implement BookmarkClickListener.
        final BookmarkAdapter adapter1 = new BookmarkAdapter(this.activity, this.activity, pageItems);
        // The adapter is attached through a post on the view's queue, so it is set after
        // onCreateView has returned the view.
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                BookmarkFragment.this.recyclerView.setAdapter(adapter1);
            }
        });
    }

    @Override
    protected void onAttachContext(Context context) {
        this.activity = (EpubActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_bookmark, container, false);
        // This relies on onAttachContext having already set activity. bookData must be set before
        // setupList, because both the copy loop and the adapter constructor read it.
        this.bookData = this.activity.bookState;
        this.bindViews(v);
        this.setupList();
        return v;
    }

    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView timeView;
        private TextView pageView;
        private TextView textView;
        private BookmarkFragment.BookmarkClickListener listener;
        private int pageIndex;
        private float progress;

        public BookmarkViewHolder(View v) {
            super(v);
            this.bindViews(v);
            v.setOnClickListener(this);
        }

        private void bindViews(View v) {
            this.timeView = (TextView) v.findViewById(R.id.tv_viewer_bookmark_time);
            this.pageView = (TextView) v.findViewById(R.id.tv_viewer_bookmark_page);
            this.textView = (TextView) v.findViewById(R.id.tv_viewer_bookmark_text);
        }

        /**
         * A null bookmark leaves the holder unchanged. Otherwise the section number and raw
         * percent are kept for onClick.
         */
        public void bind(BookmarkItem bm) {
            if (bm != null) {
                this.pageIndex = bm.sectionNo;
                this.progress = bm.percent;
                Resources res = VVPApplication.instance.getResources();
                long offset = System.currentTimeMillis();
                // bookmark time is stored in seconds
                long diff = offset / 1000L - bm.addTime;
                // For example, addTime 200 seconds ago gives diff 200, which selects the minutes
                // branch with 200 / 60 = 3. A diff of 7200 gives 2 hours, and 90000 falls through
                // to an absolute date.
                if (diff < 60L) {
                    this.timeView.setText(res.getString(R.string.sts_10006));
                } else if (diff < 3600L) {
                    int date = (int) (diff / 60L);
                    this.timeView.setText(String.format(res.getString(R.string.sts_10001), date));
                } else if (diff < 86400L) {
                    int formatter = (int) (diff / 3600L);
                    this.timeView.setText(String.format(res.getString(R.string.sts_10002), formatter));
                } else {
                    // The date pattern comes from a string resource. addTime is converted from
                    // seconds to milliseconds for Date.
                    SimpleDateFormat formatter1 = new SimpleDateFormat(BookmarkFragment.this.getString(R.string.sts_19032));
                    this.timeView.setText(formatter1.format(new Date(bm.addTime * 1000L)));
                }

                this.textView.setText(bm.text);
            }
        }

        public void setListener(BookmarkFragment.BookmarkClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                // offset is stored scaled by 100000
                float position = 1.0F * this.progress / 100000.0F;
                this.listener.onBookmarkClick(this.pageIndex, position);
            }

        }
    }

    /**
     * Owns the filtered bookmark list and gives every holder it creates the same click listener.
     */
    class BookmarkAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ArrayList<BookmarkItem> items;
        private BookmarkFragment.BookmarkClickListener listener;

        public BookmarkAdapter(Context context, BookmarkFragment.BookmarkClickListener listener, ArrayList<BookmarkItem> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.listener = listener;
            // A null list becomes an empty one. Otherwise the list passed in, which setupList
            // builds fresh, is pruned and sorted in place.
            if (this.items == null) {
                this.items = new ArrayList();
            } else {
                int i;
                // drop bookmarks beyond the available pages
                for (i = this.items.size() - 1; i > -1; --i) {
                    BookmarkItem cmp = this.items.get(i);
                    // rightMargin is the field EpubLoadTask sets to the facade's total page count.
                    // For example, with 120 pages, a bookmark on section 121 is removed, while one
                    // on section 120 stays.
                    if (cmp.sectionNo > BookmarkFragment.this.bookData.rightMargin) {
                        this.items.remove(cmp);
                    }
                }

                Collections.sort(this.items, new Comparator<BookmarkItem>() {
                    @Override
                    public int compare(BookmarkItem x, BookmarkItem y) {
                        // Ascending addTime puts the oldest bookmark first. Because the difference
                        // is returned directly, addTime is an int.
                        return x.addTime - y.addTime;
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(R.layout.viewer_item_epub_menu_bookmark, parent, false);
            BookmarkFragment.BookmarkViewHolder holder = new BookmarkFragment.BookmarkViewHolder(v);
            holder.setListener(this.listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type check skips binding for any holder that is not a BookmarkViewHolder.
            if (holder instanceof BookmarkFragment.BookmarkViewHolder) {
                BookmarkItem bm = this.items.get(position);
                ((BookmarkFragment.BookmarkViewHolder) holder).bind(bm);
            }

        }
    }

    public interface BookmarkClickListener {
        void onBookmarkClick(int page, float offset);
    }
}
