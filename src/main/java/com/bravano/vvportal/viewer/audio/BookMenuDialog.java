/*
 * Shows a full-screen dialog whose pager holds two list tabs, with a tab button per page. Tab
 * buttons move the pager, and every page change goes through `onPageSelected`, which highlights
 * the matching button and stores the page so the dialog reopens on it. Each tab is a `ListPage`
 * that builds its own rows. The bookmark list is built at once from the activity's `BookState`.
 * The contents list is queried from the database on a background executor and handed to the list
 * on the UI thread. Picking a row makes the `BookActivity` jump to that page and then closes the
 * dialog.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.data.PageMenu;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The PDF viewer's menu: the book's contents (book_menu) and its bookmarks on two tabs; a row
 * picked opens its page. The tab shown is kept (AppPreferences.setViewerMenuPage).
 */
public class BookMenuDialog extends PagerDialogFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Index 0 is the contents button and index 1 the bookmark button, matching the pager
     * positions.
     */
    private View[] tabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-title full-screen theme makes the dialog cover the whole viewer.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);
        tabs = new View[]{v.findViewById(R.id.btn_menu_menu), v.findViewById(R.id.btn_menu_bookmark)};
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
        v.findViewById(R.id.btn_menu_return).setOnClickListener(this);
        pager = (ViewPager) v.findViewById(R.id.pager_menu);
        pager.addOnPageChangeListener(this);
        resetPager();
        // Defaults to the contents tab (0) when no tab has been kept.
        int tab = AppPreferences.getViewerMenuPage(0);
        setupPager(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ListPage.newInstance(position);
            }

            @Override
            public int getCount() {
                return 2;
            }
        }, tab);
        // Called directly so the buttons' selection and the stored tab match the start page
        // without depending on the pager reporting a change.
        onPageSelected(tab);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_menu_return) {
            dismissAllowingStateLoss();
        } else {
            // Every click that is not the return button comes from a tab button, so anything other
            // than the first button means tab 1.
            pager.setCurrentItem(v == tabs[0] ? 0 : 1);
        }
    }

    @Override
    public void onPageSelected(int position) {
        tabs[0].setSelected(position == 0);
        tabs[1].setSelected(position == 1);
        // Stored on each change, including swipes, so the last tab viewed is the one restored.
        AppPreferences.setViewerMenuPage(position);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // One tab: 0 the contents with their pages, 1 the bookmarked pages in page order.
    public static class ListPage extends Fragment implements AdapterView.OnItemClickListener {
        /**
         * Filled alongside the rows, one page per row in the same order, so `onItemClick` finds a
         * row's page by its list position.
         */
        private final ArrayList<Integer> pages = new ArrayList<>();

        static ListPage newInstance(int tab) {
            ListPage page = new ListPage();
            Bundle args = new Bundle();
            args.putInt("tab", tab);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ListView list = new ListView(getActivity());
            final ArrayList<String> rows = new ArrayList<>();
            final BookState state = ((BookActivity) getActivity()).bookState;
            list.setOnItemClickListener(this);
            // Tab 1 is built synchronously. A copy of the bookmarks is sorted, so bookmarks 12, 3
            // and 7 list as pages 3, 7 and 12.
            if (getArguments().getInt("tab") == 1) {
                pages.addAll(state.bookmarks);
                Collections.sort(pages);
                for (int page : pages) {
                    rows.add(getString(R.string.viewer_search_page, page));
                }
                list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
                return list;
            }
            // Tab 0 reads the contents off the UI thread. The list stays empty, so it has no rows
            // to click, until the posted runnable sets the adapter.
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<PageMenu> menus;
                    try {
                        menus = BookDao2.getInstance().queryMenuPages(DbConnectionManager2.getInstance().openDatabase(), state.bookId).first;
                    } finally {
                        // Closing in `finally` releases the connection even when the query throws.
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                    for (PageMenu menu : menus) {
                        pages.add(menu.page);
                        // A row reads as the entry's text, two spaces, then its page label.
                        rows.add(menu.value + "  " + list.getContext().getString(R.string.viewer_search_page, menu.page));
                    }
                    // The adapter is set through `post` because views may only be touched on the
                    // UI thread.
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, rows));
                        }
                    });
                }
            });
            return list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((BookActivity) getActivity()).jumpToPage(pages.get(position));
            ((BookMenuDialog) getParentFragment()).dismissAllowingStateLoss();
        }
    }
}
