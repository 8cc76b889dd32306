/*
 * Runs the EPUB reading screen: it restores or creates the book's serializable state, fetches the
 * book row and bookmarks with PageLoadTask, fills the state and opens the file with EpubLoadTask,
 * then pages through the facade's laid-out window in a ViewPager. EpubPageFacade is reached
 * through getInstance from both the UI thread and the background runnables, and it gets its
 * settings from bookState before each open. Tasks are parked in the data fragment so a recreated
 * activity reattaches to them. The facade is released only when the activity finishes or the book
 * is reopened. Page fragments register with PageListeners so bookmark marks, taps and pagination
 * updates reach them by pager position.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.ReadModeUtil;
import com.bravano.vvportal.viewer.epub.EpubLoadTask;
import com.bravano.vvportal.viewer.epub.ProgressSaveTask;
import com.bravano.vvportal.viewer.epub.layout.EpubPageFacade;
import com.bravano.vvportal.viewer.epub.menu.BookmarkFragment;
import com.bravano.vvportal.viewer.epub.menu.MenuFragment;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;
import com.bravano.vvportal.viewer.epub.toolbar.FooterBarFragment;
import com.bravano.vvportal.viewer.epub.turning.EpubPagerAdapter;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubPager;
import com.bravano.vvportal.viewer.epub.util.SpreadPager;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The EPUB reader (started by ViewerLoadingActivity with KEY_BOOK_ID). It loads the book's row and
 * bookmarks, opens the book file through EpubPageFacade and shows the laid-out pages (one, or two
 * side by side in landscape) in a pager under the footer toolbar. The facade lays out a window of
 * sections around the reading position; reaching its edge lays out the next window.
 */
public class EpubActivity extends BaseViewerActivity implements ViewPager.OnPageChangeListener,
        MenuFragment.MenuClickListener, BookmarkFragment.BookmarkClickListener, FooterBarFragment.FooterBarListener {

    // Pages laid out on each side of the reading position.
    private static final int WINDOW_PAGES = 3;

    /**
     * Carries the whole reading state across recreation: onSaveInstanceState stores it under
     * "epubState" and onCreate reads it back before building a fresh one.
     */
    public EpubBookState bookState;
    /**
     * Page fragments register here by pager position, so the activity can reach the fragment
     * showing a given spread.
     */
    public final PageListeners pageListeners = new PageListeners();
    // Set once the book is open and its pages can be drawn.
    public boolean pageReady;
    public boolean transparentBackground;

    /**
     * Its adapter is replaced on every showPages call, so positions are only valid for the current
     * laid-out window.
     */
    private ViewerEpubPager pager;
    private FooterBarFragment footerBar;
    /**
     * Fed every touch from dispatchTouchEvent; only single taps are acted on.
     */
    private GestureDetector gestureDetector;
    // Every section's page count is known, so pages can be numbered through the book.
    private boolean paginated;

    /**
     * What the activity asks of a shown page fragment, by its pager position.
     */
    public interface PageChangeListener {
        /**
         * Takes a page index of the laid-out window, not a pager position; showBookmarks passes
         * the pages of a spread here.
         */
        void setBookmarkVisible(int pageIndex, boolean isVisible);

        /**
         * Called once every section's pages are counted, so a page can redraw with numbering
         * through the book.
         */
        void onPageUpdated();

        /**
         * Gets raw screen coordinates; onPageTapped asks this only for a restricted book.
         */
        boolean isTouchOnTrialButton(float x, float y);

        /**
         * Gets coordinates relative to the pager, shifted by bookState.chapterIndex and
         * pageOffset; true means a link or image took the tap, so the toolbar is left alone.
         */
        boolean hitTestLinks(float x, float y);
    }

    public class PageListeners {
        /**
         * Keyed by pager position; a position holds at most one listener, and a later register
         * replaces the earlier one.
         */
        private final SparseArray<PageChangeListener> listeners = new SparseArray<>();

        // A page made after its spread was selected (as when the book opens on a later page) gets
        // its bookmark marks here.
        public void register(int position, PageChangeListener listener) {
            listeners.put(position, listener);
            showBookmarks(position);
        }

        public void unregister(int position) {
            // Removing an absent position does nothing.
            listeners.remove(position);
        }

        PageChangeListener get(int position) {
            // Null when no fragment is registered for that position yet; every caller checks for
            // it.
            return listeners.get(position);
        }

        void notifyPagesUpdated() {
            // Walks the registered fragments by index, since SparseArray keys are sparse
            // positions.
            for (int i = 0; i < listeners.size(); i++) {
                listeners.valueAt(i).onPageUpdated();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_activity_epub);
        pager = (ViewerEpubPager) findViewById(R.id.vp_epub_pager);
        // The activity's onPageSelected keeps the reading position in step with the pager.
        pager.addOnPageChangeListener(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning false has no effect on delivery: dispatchTouchEvent ignores the
                // detector's result and always passes the event on, so pages still get their taps.
                onPageTapped(e);
                return false;
            }
        });

        if (savedInstanceState != null) {
            // A restored state may already be loaded, which picks the reopen path below instead of
            // fetching the book again.
            bookState = (EpubBookState) savedInstanceState.getSerializable("epubState");
        }
        if (bookState == null) {
            bookState = new EpubBookState();
            // Without the extra the id is -1.
            bookState.bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
            bookState.backgroundColor = EpubSettings.getPageColor();
            bookState.brightnessLevel = EpubSettings.getBrightness();
        }
        pager.setBookState(bookState);
        // After recreation the toolbar fragment is restored by the fragment manager and only needs
        // its listener again; on a first start it is null until onBookLoaded adds it.
        footerBar = (FooterBarFragment) getFragmentManager().findFragmentById(R.id.fl_epub_tool_bar);
        if (footerBar != null) {
            footerBar.setListener(this);
        }

        // Three paths: reattach to an open still running, reopen a book whose state is already
        // filled, or fetch the book row and bookmarks first.
        EpubLoadTask loadTask = getDataFragment().getEpubLoadTask();
        if (loadTask != null) {
            // Recreated while the book opens, or after: the task hands on its result again.
            EpubPageFacade.getInstance().setSettings(bookState);
            // The facade's settings are set again before reattaching, so the task's result is
            // shown with this instance's state.
            loadTask.setActivity(this);
        } else if (bookState.isLoaded) {
            // The state is filled but the file still has to be opened, for example after rotation
            // once the book was loaded.
            openBookFile();
        } else {
            renderTask = getDataFragment().getPageLoadTask();
            if (renderTask == null) {
                // The task is kept in the data fragment so a recreated activity takes it over
                // instead of starting a second fetch.
                renderTask = new PageLoadTask(this, bookState.bookId, 1, true);
                getDataFragment().setPageLoadTask(renderTask);
                renderTask.executeOnExecutor(VVPApplication.instance.executor);
            } else {
                // A fetch already running reports to this new instance.
                renderTask.setListener(this);
            }
        }
    }

    /**
     * The book's row and bookmarks are in: the file to open is the trial file for a book read as
     * a trial, the whole book otherwise.
     */
    @Override
    public void onResult(BookItem book, Object bookmarks, int type, boolean loadQuestions, HashMap<Integer, Boolean> checkedStates, HashMap<String, QuestionBankData> questionMap) {
        // A result arriving after the book is filled, or with no state, is dropped so an open is
        // not started twice.
        if (bookState == null || bookState.isLoaded) {
            return;
        }
        clearRenderTask();
        // A failed fill ends the reader with a message instead of opening an unknown file.
        if (!fillState(bookState, book, bookmarks)) {
            Toast.makeText(this, R.string.epub_open_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        openBookFile();
    }

    /**
     * Fills the state of a book opened for reading from its row and bookmarks (PageLoadTask's
     * result) and its files; false when the book's files are not known.
     */
    public static boolean fillState(EpubBookState bookState, BookItem book, Object bookmarks) {
        // Without a book row the files are never looked up, so a null book ends as a failure
        // below.
        BookInfo info = null;
        if (book != null) {
            DbConnection2 db2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                info = BookDao2.getInstance().getBookInfo(db2, bookState.bookId);
            } finally {
                // Runs in finally so the connection is closed even when the lookup throws.
                DbConnectionManager2.getInstance().closeDatabase();
            }
        }
        if (info == null) {
            return false;
        }
        bookState.book = book;
        if (bookmarks instanceof ArrayList) {
            // The bookmarks come in as an untyped object; anything other than an ArrayList gives
            // an empty list, so pageItems is never null after a fill.
            bookState.pageItems = (ArrayList<BookmarkItem>) bookmarks;
        } else {
            bookState.pageItems = new ArrayList<>();
        }
        // A restricted book opens its first file and has its trial button checked on taps; others
        // open the full file.
        bookState.restricted = ReadModeUtil.shouldUseSpecialMode(book.checked, book.sellStatus);
        bookState.bookInfo.accessType = book.sellStatus;
        bookState.hasMenu = info.menuVisible != 0;
        bookState.fileTime = info.updateTime;
        String file = bookState.restricted ? info.firstPdfUrl : info.bigPdfUrl;
        // The file path is derived from the book id and the chosen file, so each file of a book
        // has its own cached copy.
        bookState.bookUrl = FileCacheUtil.getHashedBookFile(bookState.bookId, file).getAbsolutePath();
        // The saved reading position: the section and how far into it.
        bookState.leftMargin = book.sortOrder;
        bookState.pageScale = book.progressRatio;
        bookState.isLoaded = true;
        return true;
    }

    // Sizes the pages to the pager, then opens the book off the main thread.
    private void openBookFile() {
        // Posting waits until the pager has been laid out, so its real size is known; a size still
        // at 0 falls back to the screen size.
        pager.post(new Runnable() {
            @Override
            public void run() {
                int width = pager.getWidth() > 0 ? pager.getWidth() : DisplayUtil.getScreenWidth();
                int height = pager.getHeight() > 0 ? pager.getHeight() : DisplayUtil.getScreenHeight();
                // Landscape shows two pages side by side.
                bookState.nightMode = DisplayUtil.isLandscape();
                // Sizes are passed through the state fields as they stand; a 1080 by 1920 pager
                // gives noteCount 67 and scrollY 120 from the divisions by 16.
                bookState.columnCount = width;
                bookState.highlightIndex = height;
                bookState.noteCount = width / 16;
                bookState.scrollY = height / 16;
                // Opening reads the table of contents in again.
                bookState.notes.clear();
                // The facade reads these settings when the load task opens the file.
                EpubPageFacade.getInstance().setSettings(bookState);
                EpubLoadTask task = new EpubLoadTask(EpubActivity.this);
                // Parking the task lets a recreated activity take it over in onCreate rather than
                // open the file again.
                getDataFragment().setEpubLoadTask(task);
                task.executeOnExecutor(VVPApplication.instance.executor);
            }
        });
    }

    public void onBookLoaded(Boolean opened) {
        // Cleared first, so a later recreation does not reattach to a finished task.
        getDataFragment().setEpubLoadTask(null);
        // A null result counts as a failure, like false.
        if (opened == null || !opened) {
            Toast.makeText(this, R.string.epub_open_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (footerBar == null) {
            footerBar = FooterBarFragment.newInstance();
            footerBar.setListener(this);
            // State loss is allowed because the open finishes in the background and may land after
            // the state was saved.
            getFragmentManager().beginTransaction().replace(R.id.fl_epub_tool_bar, footerBar).commitAllowingStateLoss();
        }
        EpubPageFacade facade = EpubPageFacade.getInstance();
        // Starts at the saved section and fraction, so reading resumes where it stopped.
        showPages(facade.getPageIndex(facade.rangeForSection(bookState.leftMargin, bookState.pageScale)));
        countAllPages();
    }

    // Counts every section's pages in the background, so pages can be numbered through the book.
    private void countAllPages() {
        // Until the count ends the toolbar shows no page numbers and isPaginated reports false.
        paginated = false;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                EpubPageFacade facade = EpubPageFacade.getInstance();
                // Sections run from 1 through getTotalPages, both included.
                for (int section = 1, count = facade.getTotalPages(); section <= count; section++) {
                    facade.refreshPageCount(section);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Flagged on the UI thread, after all sections are counted, before the
                        // pages and toolbar are told.
                        paginated = true;
                        pageListeners.notifyPagesUpdated();
                        updateToolbar();
                    }
                });
            }
        });
    }

    // Shows the laid-out pages with the given page (of the laid-out window) current.
    private void showPages(int pageIndex) {
        // Set before the adapter is built, so the onPageSelected run below is not ignored.
        pageReady = true;
        EpubPageFacade facade = EpubPageFacade.getInstance();
        int lastPage = facade.getCurrentPage();
        EpubPagerAdapter adapter = new EpubPagerAdapter(getFragmentManager());
        // The adapter holds as many spreads as it takes to reach the last laid-out page, counted
        // in the same spread numbering as the target page.
        adapter.setCount(SpreadPager.getPageIndex(bookState.nightMode, bookState.reversed, lastPage, lastPage) + 1);
        pager.setAdapter(adapter);
        int spread = SpreadPager.getPageIndex(bookState.nightMode, bookState.reversed, lastPage, pageIndex);
        // The pager reports no selection for the item it already shows, so the same spread is
        // handled here directly; otherwise setCurrentItem triggers onPageSelected.
        if (spread == pager.getCurrentItem()) {
            onPageSelected(spread);
        } else {
            pager.setCurrentItem(spread, false);
        }
    }

    // Lays out the window around a position and shows it there.
    private void goTo(final ChapterInfo position) {
        // A null position or one with no section (0 or less) is ignored.
        if (position == null || position.section <= 0) {
            return;
        }
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                EpubPageFacade facade = EpubPageFacade.getInstance();
                // Layout runs on the executor; only showing the pages happens on the UI thread.
                facade.layoutAt(position, WINDOW_PAGES);
                final int pageIndex = facade.getPageIndex(position);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPages(pageIndex);
                    }
                });
            }
        });
    }

    private int[] currentPages() {
        // The pages of the shown spread in window numbering; the first slot can be 0 or less, as
        // the checks elsewhere allow for.
        return SpreadPager.getSpreadPages(bookState.nightMode, bookState.reversed, pager.getCurrentItem());
    }

    private ChapterInfo currentPosition() {
        // Falls back to page 1 when the first slot holds no page.
        return EpubPageFacade.getInstance().rangeForPageIndex(Math.max(1, currentPages()[0]));
    }

    // A bookmark keeps the position in its section as (5 * page - 2) / (5 * pages), scaled by
    // 100,000 (BookDao2 deletes bookmarks by the same value).
    public static int percentOf(ChapterInfo info) {
        // That is (page - 0.4) / pages, a point 60% into the page, so it sits inside the page
        // rather than on its edge; page 3 of 10 gives 13/50, stored as about 26000 after the
        // truncating cast.
        return (int) ((float) (info.startPage * 5 - 2) / (info.endPage * 5) * 100000);
    }

    /**
     * A bookmark matches only on its section and the exact percent value, so the same formula must
     * be used when saving and finding.
     */
    private BookmarkItem findBookmark(ChapterInfo info) {
        if (bookState.pageItems != null && info.section > 0) {
            int percent = percentOf(info);
            for (BookmarkItem item : bookState.pageItems) {
                if (item.sectionNo == info.section && item.percent == percent) {
                    return item;
                }
            }
        }
        return null;
    }

    private void updateToolbar() {
        // Does nothing before the toolbar's view exists or the pages are shown.
        if (footerBar == null || footerBar.getView() == null || !pageReady) {
            return;
        }
        EpubPageFacade facade = EpubPageFacade.getInstance();
        footerBar.setBookmarkSelected(findBookmark(currentPosition()) != null);
        if (paginated) {
            int[] pages = currentPages();
            int total = facade.getTotalPageCount();
            // Offsets are page numbers through the whole book; an empty first slot counts as 0.
            int left = pages[0] > 0 ? facade.getPageOffset(facade.rangeForPageIndex(pages[0])) : 0;
            // In landscape the right page has its own number; otherwise both show the left one.
            int right = bookState.nightMode ? facade.getPageOffset(facade.rangeForPageIndex(pages[1])) : left;
            footerBar.updatePageText(left, right, total);
            // The bar is zero-based: with 120 pages, left 0 and right 1, the maximum is 119 and
            // the progress 0.
            footerBar.setMaxAndProgress(Math.max(0, total - 1), Math.max(0, (left > 0 ? left : right) - 1));
        } else {
            // Before pagination ends no book-wide numbers exist, so the text is cleared.
            footerBar.clearPageText();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the reading position and the bookmark marks up to date; a spread at the edge of the
     * laid-out window lays out the next window around it.
     */
    @Override
    public void onPageSelected(int position) {
        // Ignores selections made while a new adapter is being set before the pages are ready.
        if (!pageReady) {
            return;
        }
        EpubPageFacade facade = EpubPageFacade.getInstance();
        int[] pages = currentPages();
        ChapterInfo info = currentPosition();
        // A page outside any section leaves the saved position unchanged.
        if (info.section > 0) {
            bookState.leftMargin = info.section;
            // Stores the fraction that percentOf gives, so a reopen lands inside the same page.
            bookState.pageScale = (float) percentOf(info) / 100000;
        }
        showBookmarks(position);
        updateToolbar();
        int lastPage = facade.getCurrentPage();
        // The first page or the last laid-out page being in view means the spread is at the
        // window's edge.
        if (pages[0] <= 1 || pages[1] >= lastPage) {
            final ChapterInfo edge = info;
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    final EpubPageFacade facade = EpubPageFacade.getInstance();
                    // The pages are shown again only when layoutAt reports true; showPages selects
                    // a spread and so runs this method again.
                    if (edge.section > 0 && facade.layoutAt(edge, WINDOW_PAGES)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPages(facade.getPageIndex(edge));
                            }
                        });
                    }
                }
            });
        }
    }

    private void showBookmarks(int position) {
        PageChangeListener listener = pageListeners.get(position);
        // Each spread's marks are set for its pages, one slot in portrait and two in landscape.
        int[] pages = SpreadPager.getSpreadPages(bookState.nightMode, bookState.reversed, position);
        // The spread shows one page, or two side by side in landscape.
        for (int i = 0; listener != null && i < (bookState.nightMode ? 2 : 1); i++) {
            listener.setBookmarkVisible(pages[i], findBookmark(EpubPageFacade.getInstance().rangeForPageIndex(pages[i])) != null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event but never consumes one.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    // A tap opens a link or image under it, leaves the trial button to itself, or else shows or
    // hides the toolbar.
    private void onPageTapped(MotionEvent e) {
        PageChangeListener listener = pageListeners.get(pager.getCurrentItem());
        if (listener == null || !pageReady) {
            return;
        }
        // A tap on a restricted book's trial button is left for that button.
        if (bookState.restricted && listener.isTouchOnTrialButton(e.getRawX(), e.getRawY())) {
            return;
        }
        int[] location = new int[2];
        pager.getLocationOnScreen(location);
        // Raw screen coordinates are made relative to the pager, then shifted by the state's
        // chapterIndex and pageOffset, before hit-testing links.
        float x = e.getRawX() - location[0] - bookState.chapterIndex;
        float y = e.getRawY() - location[1] - bookState.pageOffset;
        // The toolbar is toggled only when no link or image took the tap.
        if (!listener.hitTestLinks(x, y) && footerBar != null && footerBar.getView() != null) {
            footerBar.toggleBars();
        }
    }

    public boolean isFooterVisible() {
        // Reports whether pagination has finished.
        return paginated;
    }

    public boolean isPaginated() {
        return paginated;
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    public void openSection(int section) {
        // The section is mapped to a position through rangeForPageSlot and shown there.
        goTo(EpubPageFacade.getInstance().rangeForPageSlot(section));
    }

    public void openUrl(String url) {
        try {
            // A link with no app to open it is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Shows an image of a page full screen; a tap closes it.
    public void openImage(final int pageIndex, final int width, final int height, final int no) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Rendering runs off the UI thread; the dialog is shown only if a bitmap came back
                // and the activity is still alive.
                final Bitmap bitmap = EpubPageFacade.getInstance().renderPage(pageIndex, width, height, no);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null || isFinishing()) {
                            return;
                        }
                        final Dialog dialog = new Dialog(EpubActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        ImageView imageView = new ImageView(EpubActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setImageBitmap(bitmap);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(imageView);
                        dialog.show();
                    }
                });
            }
        });
    }

    private void dismissMenu() {
        DialogFragment menu = (DialogFragment) getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
        if (menu != null) {
            // State loss is allowed, so dismissing never throws after the state was saved.
            menu.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onMenuClick(int page) {
        dismissMenu();
        openSection(page);
    }

    @Override
    public void onBookmarkClick(int page, float offset) {
        dismissMenu();
        // A bookmark holds a section and a fraction, the same pair as the saved reading position.
        goTo(EpubPageFacade.getInstance().rangeForSection(page, offset));
    }

    public void onMenuDismissed() {
        if (footerBar != null) {
            footerBar.clearMenuSelected();
        }
    }

    @Override
    public void onProgressSelected(int value) {
        // The bar is zero-based and positions start at 1, matching the minus one in updateToolbar.
        goTo(EpubPageFacade.getInstance().rangeForPosition(value + 1));
    }

    @Override
    public void onColorChanged(String backgroundColor) {
        EpubPageFacade.getInstance().applyColorScheme(backgroundColor);
        if (pageReady) {
            // The current pages are shown again so they redraw with the new colors.
            showPages(Math.max(1, currentPages()[0]));
        }
    }

    @Override
    public void onPrevSection() {
        goTo(EpubPageFacade.getInstance().rangeForPage(currentPosition().section));
    }

    @Override
    public void onNextSection() {
        goTo(EpubPageFacade.getInstance().nextRange(currentPosition().section));
    }

    @Override
    public void onQuitClicked() {
        // Progress is saved before leaving, as onPause also does.
        saveProgress();
        quitViewer(false);
    }

    /**
     * Adds or removes the bookmark of the (left) page shown; bookmarks are kept for the signed-in
     * member only.
     */
    @Override
    public void onBookmarkClicked() {
        if (!pageReady || VVPApplication.instance.user == null) {
            return;
        }
        // The left page of the spread, or page 1 when that slot is empty.
        int page = Math.max(1, currentPages()[0]);
        ChapterInfo info = EpubPageFacade.getInstance().rangeForPageIndex(page);
        if (info.section <= 0) {
            return;
        }
        int memberId = VVPApplication.instance.user.id;
        BookmarkItem bookmark = findBookmark(info);
        if (bookmark != null) {
            bookState.pageItems.remove(bookmark);
            // The bookmark is taken out of the list first, then the change is handed to the task
            // manager for this member.
            ReadingTaskManager.getInstance().saveEpubPosition(info, bookState.bookId, memberId);
        } else {
            // The new bookmark's time is in whole seconds.
            bookState.pageItems.add(new BookmarkItem(info.section, percentOf(info), "", (int) (System.currentTimeMillis() / 1000)));
            // The index handed over is that of the bookmark just appended.
            ReadingTaskManager.getInstance().saveEpubItemLocation(bookState.pageItems, bookState.pageItems.size() - 1, page, EpubPageFacade.getInstance(), bookState.bookId, memberId);
        }
        PageChangeListener listener = pageListeners.get(pager.getCurrentItem());
        if (listener != null) {
            // Only the shown spread's mark changes: shown when a bookmark was added, hidden when
            // removed.
            listener.setBookmarkVisible(page, bookmark == null);
        }
        updateToolbar();
    }

    // EPUB pages carry no media controls.
    @Override
    public void onMediaControlButtonClicked(View v) {
    }

    private void saveProgress() {
        // Before the book is loaded and shown the state has no real reading position to save.
        if (bookState.isLoaded && pageReady) {
            ProgressSaveTask task = new ProgressSaveTask(null, true, 1, bookState.bookId, bookState.leftMargin, bookState.pageScale);
            // Kept in the data fragment, like the other tasks.
            getDataFragment().setProgressSaveTask(task);
            task.executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    // Opens the book again, so what the sign-in or purchase unlocked is read.
    private void reloadBook() {
        // Flags are reset and the saved state goes out with isLoaded false, so the recreated
        // activity fetches the book row and bookmarks again.
        bookState.isLoaded = false;
        pageReady = false;
        getDataFragment().setEpubLoadTask(null);
        // Released before recreating so the new instance opens the book from scratch.
        EpubPageFacade.getInstance().release();
        recreate();
    }

    @Override
    protected void onLoginSuccess() {
        reloadBook();
    }

    @Override
    protected void onItemPurchased(int itemId, int itemType) {
        // Purchases of other items leave the book as it is.
        if (itemId == bookState.bookId) {
            reloadBook();
        }
    }

    @Override
    public void onLayoutChanged() {
        if (pageReady) {
            // The facade lays out again, then the saved section and fraction are shown again.
            EpubPageFacade.getInstance().layout();
            goTo(EpubPageFacade.getInstance().rangeForSection(bookState.leftMargin, bookState.pageScale));
        }
    }

    @Override
    public int[] getPageRange() {
        // The pages of the spread in view.
        return currentPages();
    }

    @Override
    protected void onViewerTouched() {
        // The hide is only scheduled while the bars are shown.
        if (footerBar != null && footerBar.getView() != null && bookState.barsShown) {
            footerBar.scheduleAutoHide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the position even if the process is ended later.
        saveProgress();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Holds the state, and so the book's fill and reading position, for the next instance.
        outState.putSerializable("epubState", bookState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the load task and facade stay for the next instance, which
        // reattaches in onCreate; only a finish cancels and releases them.
        if (isFinishing()) {
            EpubLoadTask task = getDataFragment().getEpubLoadTask();
            if (task != null) {
                task.cancel(true);
            }
            EpubPageFacade.getInstance().release();
        }
    }
}
