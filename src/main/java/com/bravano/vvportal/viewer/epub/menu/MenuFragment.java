/*
 * Shows the book's chapter list inside the EPUB menu. onCreateView inflates the layout, takes the
 * activity's book state and finds the RecyclerView. setupList then runs in onActivityCreated and
 * builds the adapter from the state's notes, or from an empty list when hasMenu is false. Rows are
 * indented by level. When sectionLimited is set, chapters numbered above selectedIndex are greyed
 * out and ignore taps. Allowed taps pass the chapter number to the EpubActivity through
 * onMenuClick.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

import java.util.ArrayList;

public class MenuFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private EpubActivity activity;
    private EpubBookState bookData;

    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    private void bindViews(View v) {
        this.recyclerView = (RecyclerView) v.findViewById(R.id.rv_menu_menu);
    }

    private void setupList() {
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setOverScrollMode(2);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        // Overscroll mode 2 is View.OVER_SCROLL_NEVER. A null list here makes the adapter fall
        // back to an empty list.
        ArrayList listData = this.bookData.hasMenu ? this.bookData.notes : null;
        // The activity is passed both as the inflation context and as the click listener, so
        // EpubActivity must implement MenuClickListener.
        final MenuFragment.MenuAdapter adapter = new MenuFragment.MenuAdapter(this.activity, this.activity, listData);
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                MenuFragment.this.recyclerView.setAdapter(adapter);
            }
        });
    }

    @Override
    protected void onAttachContext(Context context) {
        this.activity = (EpubActivity) this.getActivity();
    }

    /**
     * setupList runs here rather than in onCreateView; it needs recyclerView and bookData, which
     * onCreateView has already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);
        this.bookData = this.activity.bookState;
        this.bindViews(v);
        return v;
    }

    class MenuAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ArrayList<ChapterTitle> items;
        private MenuFragment.MenuClickListener listener;

        public MenuAdapter(Context context, MenuFragment.MenuClickListener listener, ArrayList<ChapterTitle> items) {
            this.inflater = LayoutInflater.from(context);
            this.listener = listener;
            // The adapter keeps a reference to the given list rather than a copy, so later changes
            // to it show after a refresh.
            this.items = new ArrayList<>();
            if (items != null) {
                this.items = items;
            }

        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MenuFragment.MenuHolder holder = this.createHolder(parent, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuFragment.MenuHolder viewHolder = (MenuFragment.MenuHolder) holder;
            this.bindItem(viewHolder, position);
        }

        public MenuFragment.MenuHolder createHolder(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            // MenuHolder is an inner class, so it is created through the enclosing fragment
            // instance in order to reach its resources and bookData.
            MenuFragment.MenuHolder holder = MenuFragment.this.new MenuHolder(v);
            holder.setListener(this.listener);
            return holder;
        }

        public void bindItem(MenuFragment.MenuHolder holder, int position) {
            ChapterTitle data = this.items.get(position);
            holder.bind(data);
        }
    }

    class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView pageView;
        private MenuFragment.MenuClickListener listener;
        private final int invalidColor;
        private final int validColor;
        private int pageIndex;

        public MenuHolder(View v) {
            super(v);
            this.bindViews(v);
            v.setOnClickListener(this);
            // Both colours are resolved once for each holder and reused on every bind.
            this.invalidColor = MenuFragment.this.getResources().getColor(R.color.text_outline_title_invalid);
            this.validColor = MenuFragment.this.getResources().getColor(R.color.text_outline_title);
        }

        private void bindViews(View v) {
            this.titleView = (TextView) v.findViewById(R.id.tv_viewer_bookmark_title);
            this.pageView = (TextView) v.findViewById(R.id.tv_viewer_bookmark_page);
            // Visibility 8 is View.GONE, so the page number view is hidden even though bind still
            // fills it.
            this.pageView.setVisibility(8);
        }

        public void bind(ChapterTitle data) {
            if (data != null) {
                this.pageIndex = data.chapterNo;
                StringBuilder sb = new StringBuilder();
                // indent nested chapter levels
                if (data.level == 1) {
                    sb.append("  ");
                } else if (data.level == 2) {
                    sb.append("  ").append("  ");
                }

                sb.append(data.title);
                // pages beyond the limit are shown as unavailable
                if (MenuFragment.this.bookData.sectionLimited && data.chapterNo > MenuFragment.this.bookData.selectedIndex) {
                    this.titleView.setTextColor(this.invalidColor);
                    this.pageView.setTextColor(this.invalidColor);
                } else {
                    this.titleView.setTextColor(this.validColor);
                    this.pageView.setTextColor(this.validColor);
                }

                this.titleView.setText(sb.toString());
                this.pageView.setText(String.valueOf(data.chapterNo));
            }
        }

        public void setListener(MenuFragment.MenuClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                // This uses the same rule as the colouring in bind, so a greyed-out chapter never
                // reaches the listener.
                if (!MenuFragment.this.bookData.sectionLimited || this.pageIndex <= MenuFragment.this.bookData.selectedIndex) {
                    this.listener.onMenuClick(this.pageIndex);
                }

            }
        }
    }

    public interface MenuClickListener {
        void onMenuClick(int page);
    }
}
