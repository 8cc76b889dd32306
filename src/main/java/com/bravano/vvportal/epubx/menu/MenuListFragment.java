/*
 * Shows the book's table of contents as a list in the reader menu, with chapter titles indented by
 * level. The book state arrives through the argument bundle: onCreateView reads it and binds the
 * RecyclerView, and onActivityCreated then builds the adapter with the host EPubX2Activity's menu
 * listener saved in onAttachContext. When the state marks sections as limited, chapters numbered
 * above selectedIndex are drawn in a different color and their taps are ignored. Taps on all other
 * chapters go to the listener.
 */
package com.bravano.vvportal.epubx.menu;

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
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

import java.util.ArrayList;

public class MenuListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private Context context;
    private EPubX2Activity activity;
    private EpubBookState epubState;

    public static MenuListFragment newInstance(EpubBookState epubState) {
        MenuListFragment fragment = new MenuListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("epubState", epubState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
        this.activity = (EPubX2Activity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so recyclerView and epubState are already set.
        setupList();
    }

    private void setupList() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // A book without a menu passes a null list, which the adapter replaces with an empty one.
        final MenuAdapter menuAdapter = new MenuAdapter(context, activity.getMenuItemClickListener(), epubState.hasMenu ? epubState.notes : null);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is attached through the view's message queue rather than
                // immediately.
                recyclerView.setAdapter(menuAdapter);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.viewer_fragement_menu_menu, container, false);

        epubState = (EpubBookState) getArguments().getSerializable("epubState");

        bindViews(layout);

        return layout;
    }

    private void bindViews(View parent) {
        recyclerView = (RecyclerView) parent.findViewById(R.id.rv_menu_menu);
    }

    class MenuAdapter extends RecyclerView.Adapter {

        private ArrayList<ChapterTitle> items;
        private OnMenuItemClickListener listener;
        private final LayoutInflater inflater;

        public MenuAdapter(Context context, OnMenuItemClickListener listener, ArrayList<ChapterTitle> items) {
            this.inflater = LayoutInflater.from(context);
            this.listener = listener;
            // Starts empty so that getItemCount works on null input; a non-null list is used as
            // given rather than copied.
            this.items = new ArrayList<>();

            if (items != null) {
                this.items = items;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MenuViewHolder) holder, position);
        }

        public void bindItem(MenuViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        public MenuViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.viewer_item_menu_bookmark, parent, false);
            MenuViewHolder holder = new MenuViewHolder(view);
            holder.setListener(listener);
            return holder;
        }
    }

    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleText;
        private TextView pageText;
        private ChapterTitle item;
        private OnMenuItemClickListener listener;
        private final int highlightColor;
        private final int normalColor;

        public MenuViewHolder(View itemView) {
            super(itemView);

            bindViews(itemView);
            itemView.setOnClickListener(this);
            // Colors are read once per holder; the text_outline_title_invalid color marks chapters
            // that cannot be opened.
            highlightColor = getResources().getColor(R.color.text_outline_title_invalid);
            normalColor = getResources().getColor(R.color.text_outline_title);
        }

        private void bindViews(View parent) {
            titleText = (TextView) parent.findViewById(R.id.tv_viewer_bookmark_title);
            pageText = (TextView) parent.findViewById(R.id.tv_viewer_bookmark_page);

            // The page-number view is hidden, though bind still fills in its text.
            pageText.setVisibility(View.GONE);
        }

        public void setListener(OnMenuItemClickListener listener) {
            this.listener = listener;
        }

        public void bind(ChapterTitle cTitle) {
            if (cTitle != null) {
                item = cTitle;

                StringBuilder title = new StringBuilder();

                // Level 1 gets two leading spaces and level 2 gets four; any other level gets
                // none.
                if (cTitle.level == 1) {
                    title.append("  ");
                } else if (cTitle.level == 2) {
                    title.append("  ").append("  ");
                }
                title.append(cTitle.title);

                // Example: with sectionLimited true and selectedIndex 3, chapter 5 gets the
                // highlight color while chapter 3 keeps the normal one.
                if (epubState.sectionLimited && cTitle.chapterNo > epubState.selectedIndex) {
                    titleText.setTextColor(highlightColor);
                    pageText.setTextColor(highlightColor);
                }else {
                    titleText.setTextColor(normalColor);
                    pageText.setTextColor(normalColor);
                }

                titleText.setText(title.toString());
                pageText.setText(String.valueOf(cTitle.chapterNo));
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Same rule as the coloring in bind: with sectionLimited set, only chapters up to
                // selectedIndex reach the listener, so tapping chapter 5 when selectedIndex is 3
                // does nothing.
                if (!epubState.sectionLimited || item.chapterNo <= epubState.selectedIndex){
                    listener.onMenuItemClick(item);
                }
            }
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(ChapterTitle cTitle);
    }
}
