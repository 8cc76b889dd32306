/*
 * Runs the bottom and top bars of the book viewer on top of the shared toolbar base.
 * `onAttachContext` takes the viewer state and listener from the `BookActivity`. `onCreateView`
 * binds the views and fills them from the activity's `BookState`. The activity later pushes page,
 * bookmark and answer-check changes through the public `show`/`set` methods, which do nothing
 * until the views exist. Search asks for a keyword, queries the book's search database on a
 * background executor, and returns to the UI thread to store the hits in the activity's data
 * fragment and list them. Choosing a hit, like the footer menu, ends in `BookActivity.jumpToPage`.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.search.PageSearchResult;
import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.search.db.SearchDao;
import com.bravano.vvportal.search.db.SearchDatabase;
import com.bravano.vvportal.search.model.SearchResult;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PDF viewer's bars: quit, search, bookmark and share on top; the page number, a page chooser
 * and, on pages with questions, the button that checks their answers at the bottom.
 */
public class BookToolbarFragment extends ViewerToolbarFragment {
    private BookActivity bookActivity;
    private ImageButton answersButton;

    @Override
    protected void onAttachContext(Context context) {
        // Calls the base first, then fills `book` and `listener` from the activity; `onCreateView`
        // uses both.
        super.onAttachContext(context);
        bookActivity = (BookActivity) getActivity();
        book = bookActivity.viewerState;
        listener = bookActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_pdf_toolbar, container, false);
        bindViews(view);
        answersButton = (ImageButton) view.findViewById(R.id.btn_check_answers);
        answersButton.setOnClickListener(this);
        // The steps after `bindViews` rely on the views it binds.
        initTag(savedInstanceState);
        setupListeners();
        restoreBars();
        if (book.book != null) {
            bookNameView.setText(book.book.itemTitle);
        }
        BookState state = bookActivity.bookState;
        // Seeds the page label from the activity's current state; later changes arrive through
        // `showPage`.
        showPage(state.displayPage, state.pageCount);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The base handles its own buttons first, so only a click it did not take can reach the
        // answer check.
        if (!handleClick(v) && v.getId() == R.id.btn_check_answers) {
            bookActivity.toggleAnswers();
        }
    }

    public void setBookmarked(boolean bookmarked) {
        // Does nothing while the view is not built, so the activity may call it at any time;
        // `showPage` and `showAnswerState` follow the same rule.
        if (bookmarkButton != null) {
            bookmarkButton.setSelected(bookmarked);
        }
    }

    public void showPage(int page, int pageCount) {
        if (pageNumberView != null) {
            pageNumberView.setText(getString(R.string.viewer_page_number, page, pageCount));
        }
    }

    // The check button shows on pages with questions, selected while their answers are shown.
    public void showAnswerState(boolean hasQuestions, boolean checked) {
        if (answersButton != null) {
            // `GONE`, not `INVISIBLE`, so the button takes no space on pages without questions.
            answersButton.setVisibility(hasQuestions ? View.VISIBLE : View.GONE);
            answersButton.setSelected(checked);
        }
    }

    // The footer menu lists the contents and the bookmarks.
    @Override
    protected void onFooterMenuClick() {
        // The tag check keeps a second tap from opening a second menu while one is showing.
        if (getFragmentManager().findFragmentByTag("tag_frag_book_menu") == null) {
            new BookMenuDialog().show(getFragmentManager(), "tag_frag_book_menu");
        }
    }

    // Nothing on these bars keeps them from hiding.
    @Override
    protected boolean keepsBarsShown() {
        return false;
    }

    @Override
    protected void onSearchClick() {
        final EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.viewer_search_title).setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String keyword = input.getText().toString().trim();
                        // The input is trimmed, so a blank or spaces-only entry starts no search.
                        if (!TextUtils.isEmpty(keyword)) {
                            search(keyword);
                        }
                    }
                }).show();
    }

    /**
     * Looks the word up in the book's search database (filled as the pages are made ready),
     * from the page shown on, and lists the rows found; a row chosen opens its page.
     */
    private void search(final String keyword) {
        final BookState state = bookActivity.bookState;
        // An empty name is passed when the viewer has no book record.
        final String bookName = book.book != null ? book.book.name : "";
        // Resources are read here on the UI thread, while the fragment is attached, not in the
        // worker.
        final int color = getResources().getColor(R.color.viewer_search_highlight);
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                List<SearchResult> results = null;
                // Keyed by page number, so any later result for the same page replaces the earlier
                // one.
                Map<Integer, PageSearchResult> pages = new HashMap<>();
                SearchDatabase database = new SearchDatabase(FileCacheUtil.getSearchContentDb(state.bookId).getAbsolutePath());
                try {
                    List<PageSearchResult> found = SearchDao.getInstance().searchPages(
                            database.openDb(DemoTool.getSearchData(state.bookId, bookName)), keyword, state.pageCount);
                    PdfSearchHelper.sortByPage(found, state.displayPage);
                    for (PageSearchResult page : found) {
                        pages.put(page.pageNo, page);
                    }
                    results = PdfSearchHelper.findAllMatches(found, keyword, color);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    // Closed in `finally` so the database is released whether the search succeeds
                    // or throws.
                    database.close();
                }
                final List<SearchResult> shown = results;
                final Map<Integer, PageSearchResult> pageMap = pages;
                bookActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been removed while the search ran. Without this
                        // check, `showResults` would call `getActivity` and `getString` on a
                        // detached fragment.
                        if (isAdded()) showResults(shown, pageMap);
                    }
                });
            }
        });
    }

    private void showResults(final List<SearchResult> results, Map<Integer, PageSearchResult> pages) {
        // Both a failed search (null) and an empty one end with the same toast and leave the
        // stored results as they were.
        if (results == null || results.isEmpty()) {
            Toast.makeText(getActivity(), R.string.viewer_search_none, Toast.LENGTH_SHORT).show();
            return;
        }
        // The hits and their page map are stored with the activity's data fragment before the list
        // is shown.
        bookActivity.getDataFragment().setSearchResults(new Pair<>(results, pages));
        // `rows[i]` is built from `results.get(i)`, so the index the dialog reports selects the
        // matching hit.
        CharSequence[] rows = new CharSequence[results.size()];
        for (int i = 0; i < rows.length; i++) {
            // The page, then the row with the word in the highlight colour.
            rows[i] = TextUtils.concat(getString(R.string.viewer_search_page, results.get(i).pageNo), "  ", results.get(i).content);
        }
        new AlertDialog.Builder(getActivity()).setTitle(R.string.viewer_search_title)
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bookActivity.jumpToPage(results.get(which).pageNo);
                    }
                }).show();
    }
}
