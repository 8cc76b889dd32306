/*
 * Shows a book as a horizontally paged ViewPager: one page per item in portrait or for single-page
 * books, and a two-page spread per item in landscape. It keeps the shared BookState (current,
 * paired and displayed page, zoom and turning flags, bookmarks) in step with the pager. A page
 * change runs from turnToPage through setCurrentItem to onPageSelected and openPage, which update
 * BookState and notify the ControlListener at once; 500 ms later a task on the main-thread Handler
 * resets the page, the bookmark lock, the zoom page and the navigation. While zooming, a child
 * ZoomFragment overlays the current page; gestures reach it through GestureCallback, and its
 * results come back through ZoomListener. PageViewManager maps page numbers to registered PageView
 * objects, routes media, touch, zoom and bookmark state to them, and prunes views far from the
 * target page on every turn.
 */
package com.bravano.vvportal.viewer.audio;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util2.PageIndexUtil;
import com.bravano.vvportal.util2.PageLayoutUtil;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.callback.ControlListener;
import com.bravano.vvportal.viewer.pdf.event.PageScrollEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.MediaControlView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdf.turning.PageShadowTransformer;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;
import com.bravano.vvportal.viewer.pdf.turning.ViewerFragmentsAdapter;
import com.bravano.vvportal.viewer.pdf.turning.ZoomFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class BookTurningFragment extends BaseFragment implements ViewPager.OnPageChangeListener, PageShadowTransformer.ShadowListener {
    private ViewerBookPager viewPager;
    private View pageShadow;
    /**
     * Same object as the activity's bookState, taken in onCreateView. Every turn, zoom and
     * bookmark method reads and writes it, and onSaveInstanceState serializes it.
     */
    private BookState bookState;
    private ControlListener viewerCallback;
    private BookActivity activity;

    /**
     * Created in onCreateView on the main thread. It runs the posted first scroll, the delayed
     * page task and the keep-screen-on timeout; onDestroy removes whatever is still queued.
     */
    private Handler handler;
    public GestureCallback gestureCallback;
    public PageViewManager pageViewManager;
    private ZoomListener zoomListener;
    private ZoomFragment zoomFragment;
    private FragmentManager fragmentManager;

    /**
     * Holds the pending task that clears FLAG_KEEP_SCREEN_ON. setKeepScreenOn(1) cancels it before
     * posting a new one.
     */
    private Runnable hideShadowRunnable;
    /**
     * The latest delayed task posted by loadPageAt. It is cancelled and replaced on every page
     * load, so only the newest page's follow-up work runs.
     */
    private Runnable pendingPageRunnable;

    private int screenWidth;
    /**
     * True in landscape. Spread behaviour also needs isSinglePageBook to be false, which is why
     * the pair is tested throughout as isDoublePage && !isSinglePageBook.
     */
    public boolean isDoublePage;
    public boolean isSinglePageBook;
    /**
     * Hides and resets the overlay, then clears its zoom and refreshes the current page's layout
     * through finishZoom. zoomFragment must already exist; prepareZoom ensures that before any
     * call.
     */
    private void hideZoom() {
        fragmentManager.beginTransaction()
                .hide(zoomFragment)
                .commit();

        zoomFragment.reset();

        finishZoom();
    }

    /**
     * Shows the overlay and hands it the current page's layout. If no view is registered for
     * currentPage, that layout is null.
     */
    private void showZoom() {
        fragmentManager.beginTransaction()
                .show(zoomFragment)
                .commit();

        showZoomOnPage();
    }

    /**
     * Looks first for a zoom fragment the child FragmentManager already holds under the tag, as
     * after the fragment is recreated. Only if none is found does it add a new one to the zoom
     * container, so a restored instance is reused rather than joined by a second.
     */
    private void ensureZoomFragment() {
        if (zoomFragment == null) {
            zoomFragment = (ZoomFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_zoom");
            if (zoomFragment == null) {
                zoomFragment = ZoomFragment.newInstance();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.rl_viewer_page_zoom, zoomFragment, "tag_frag_viewer_zoom");
                transaction.commit();
            }
        }
    }

    /**
     * Forwards to the page view registered for page. When none is registered it does nothing.
     */
    private void dispatchPageZoom(int page, int delta, int direction) {
        if (pageViewManager != null) {
            pageViewManager.dispatchPageZoom(page, delta, direction);
        }
    }

    /**
     * Forwards bookmark visibility for pageIndex to the view registered for page; does nothing
     * when no view is registered.
     */
    private void dispatchPageState(int page, int pageIndex, boolean visible) {
        if (pageViewManager != null) {
            pageViewManager.dispatchPageState(page, pageIndex, visible);
        }
    }

    private void bindViews(View view) {
        viewPager = (ViewerBookPager) view.findViewById(R.id.vp_viewer_book);
        pageShadow = view.findViewById(R.id.iv_page_shadow);
    }

    /**
     * item and currentItem are pager indices, not page numbers. For a new index, setCurrentItem
     * triggers onPageSelected, which opens the page with smooth set to true.
     */
    private void setPageItem(boolean smooth, int item, int currentItem) {
        viewPager.setCurrentItem(item);
        if (smooth && (item == 0 || currentItem == item)) {
            // When smooth and either the target is item 0 or the pager is already on it,
            // setCurrentItem fires no page-selected callback, so the page is opened here directly;
            // otherwise onPageSelected opens it.
            openPage(item, false);
        }
    }

    /**
     * Compares the old displayPage with the new pair before loadPageAt overwrites BookState. A
     * reload is needed when the old page is in neither slot in spread mode, or is not the new
     * first page otherwise. Example: displayPage 5 with new pair {4, 5} in spread mode gives
     * false; displayPage 5 with a new first page of 6 gives true.
     */
    private boolean shouldReloadPages(int[] pages) {
        boolean reload = true;
        if (isDoublePage && !isSinglePageBook) {
            reload = bookState.displayPage != pages[0] && bookState.displayPage != pages[1];
        } else {
            reload = bookState.displayPage != pages[0];
        }
        return reload;
    }

    /**
     * Page geometry copied from BookState in setupViewer for layoutShadow to use. rightMargin
     * holds the page width.
     */
    private float leftMargin;
    private float rightMargin;
    private float verticalMargin;
    private float pageHeight;

    /**
     * shadowWidth comes from a dimension resource and shadowOffset is derived in layoutShadow.
     * Both position the shadow in onPageTransform.
     */
    private float shadowOffset;
    private float shadowWidth;

    public static BookTurningFragment newInstance() {
        return new BookTurningFragment();
    }

    /**
     * Called from onPageSelected with smooth true and from setPageItem with smooth false.
     * activity.skipPageSelected suppresses one load driven by onPageSelected, and both branches
     * clear the flag, so it never lasts past the next call. A call from setPageItem ignores the
     * flag and always loads.
     */
    private void openPage(int item, boolean smooth) {
        if (activity.skipPageSelected && smooth) {
            activity.skipPageSelected = false;
        } else {
            loadPageAt(item);
            if (bookState.zooming) {
                showZoomOnPage();
            }
            activity.skipPageSelected = false;
        }
    }

    /**
     * The margins are copied from BookState before layoutShadow reads them. The shadow stays
     * transparent until the transformer first calls onPageTransform.
     */
    private void setupViewer(int item) {
        prepareZoom();
        setupPager(item);

        pageShadow.setAlpha(0);

        leftMargin = bookState.pageLeft;
        verticalMargin = bookState.pageTop;
        rightMargin = bookState.pageWidth;
        pageHeight = bookState.pageHeight;

        layoutShadow();
    }

    /**
     * The adapter's count is the pager index of the last page plus one. An offscreen limit of 2
     * keeps two items alive on each side. The first scroll is posted, so it runs after view
     * creation finishes; it goes through turnToPage with the page number from computeStartPage.
     */
    private void setupPager(final int item) {
        ViewerFragmentsAdapter adapter = new ViewerFragmentsAdapter(fragmentManager);
        int limit = PageLayoutUtil.getPageOffset(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, bookState.pageCount) + 1;
        adapter.setPageCount(limit);
        viewPager.setBookState(bookState);
        viewPager.setAdapter(adapter);
        PageShadowTransformer transformer = new PageShadowTransformer();
        transformer.setShadowListener(this);
        // With reverse drawing order true, pages are drawn from last to first, so the lower index
        // sits on top while a page turns.
        viewPager.setPageTransformer(true, transformer);
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);

        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollToPage(item);
            }
        });
    }

    /**
     * Reads bookState.currentPage when it runs, not when it is created, so it acts on whatever
     * page is current 500 ms after the load.
     */
    private Runnable getPageRunnable(final BookState bookState, final boolean reload) {
        return new Runnable() {
            @Override
            public void run() {
                if (pageViewManager != null) {
                    pageViewManager.resetPage(bookState.currentPage);
                }

                updateBookmarkState();

                notifyZoomPage();

                updateNavigation(bookState, reload);
            }
        };
    }

    /**
     * item is a pager index, and getPagePair turns it into [first, second] page numbers. Listeners
     * hear about the new pages immediately, while the reset, bookmark and navigation work waits on
     * the handler.
     */
    private void loadPageAt(int item) {
        int[] pages = PageLayoutUtil.getPagePair(isDoublePage, isSinglePageBook, bookState.layoutMode, item);
        // Must be computed before currentPage and pairedPage change, because it compares the old
        // displayPage with the new pair.
        boolean reload = shouldReloadPages(pages);

        bookState.currentPage = pages[0];
        bookState.pairedPage = pages[1];

        // A first slot of 0 or below falls back to the paired page; for example, pair {0, 1}
        // displays page 1.
        bookState.displayPage = bookState.currentPage > 0 ? bookState.currentPage : bookState.pairedPage;

        StatisticsLogger.logPageView(bookState.bookId, bookState.book.bookIdentifier, bookState.currentPage, bookState.bookType, bookState.book.seriesId);

        if (viewerCallback != null) {
            viewerCallback.onReset();
            viewerCallback.onUpdate();

            // Only pages that pass isPageDisplayable are reported, so a hidden last page or an
            // empty slot drops out. In spread mode both slots are checked.
            HashSet<Integer> pageKeys = new HashSet<>();
            if (isDoublePage && !isSinglePageBook) {
                if (PageLayoutUtil.isPageDisplayable(bookState.bookId, bookState.currentPage, bookState.lastPageHidden, bookState.pageCount)) {
                    pageKeys.add(bookState.currentPage);
                }
                if (PageLayoutUtil.isPageDisplayable(bookState.bookId, bookState.pairedPage, bookState.lastPageHidden, bookState.pageCount)) {
                    pageKeys.add(bookState.pairedPage);
                }
            } else {
                if (PageLayoutUtil.isPageDisplayable(bookState.bookId, bookState.currentPage, bookState.lastPageHidden, bookState.pageCount)) {
                    pageKeys.add(bookState.currentPage);
                }
            }
            viewerCallback.onPagesSelected(pageKeys);
        }

        // Cancelling the previous task debounces rapid turns: three turns within 500 ms leave only
        // the last page's reset, bookmark and navigation update.
        if (pendingPageRunnable != null) {
            handler.removeCallbacks(pendingPageRunnable);
        }

        pendingPageRunnable = getPageRunnable(bookState, reload);

        handler.postDelayed(pendingPageRunnable, 500);
    }

    public MediaControlView findMediaView(MediaItem mediaItem) {
        return pageViewManager != null ? pageViewManager.findMediaView(mediaItem) : null;
    }

    /**
     * Called by PageShadowTransformer when a turn finishes. It makes the shadow transparent and
     * ends the turning state that turnToPage set.
     */
    @Override
    public void hideShadow() {
        pageShadow.setAlpha(0.0F);
        bookState.turning = false;
    }

    /**
     * Moves the focus only on the current page's view, while scaleZoomFocus below scales every
     * registered view.
     */
    public void moveZoomFocus(float x, float y) {
        if (pageViewManager != null) {
            pageViewManager.moveZoomOnPage(bookState.currentPage, x, y);
        }
    }

    public void scaleZoomFocus(float scale, float translateX, float translateY) {
        if (pageViewManager != null) {
            pageViewManager.scaleAll(scale, translateX, translateY);
        }
    }

    @Override
    public void onPageSelected(int position) {
        openPage(position, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Passes the offset to the view keyed by the first page of pageIndex's pair.
     */
    public void dispatchPageOffset(int pageIndex, int offset) {
        if (pageViewManager != null) {
            pageViewManager.updatePageOffset(offset, pageIndex);
        }
    }

    /**
     * item is a page number, not a pager index, and a page out of range is ignored without notice.
     * Views far from item are pruned first, then the page is mapped to its pager index. turning is
     * set only when the index changes and no zoom is active. If a zoom is active, finishZoom
     * clears its view instead, and bookState.zooming is left unchanged.
     */
    public void turnToPage(int item, boolean smooth) {
        if (!PageLayoutUtil.isPageInRangeForSpread(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, item)) {
            return;
        }

        if (pageViewManager != null) {
            pageViewManager.retainPages(item);
        }

        int pageItem = PageLayoutUtil.getPageOffset(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, item);
        int current = viewPager.getCurrentItem();

        if (current != pageItem) {
            if (!bookState.zooming) {
                bookState.turning = true;
            }
            if (bookState.zooming) {
                finishZoom();
            }
        }

        setPageItem(smooth, pageItem, current);
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }

    /**
     * Called by PageShadowTransformer while pages move. It makes the shadow opaque and shifts it:
     * with the shadowOffset of 40 from the layoutShadow example, a position p places the shadow at
     * p + shadowWidth - 40.
     */
    @Override
    public void onPageTransform(View page, float position) {
        pageShadow.setAlpha(1.0F);

        float offset = position + shadowWidth - shadowOffset;
        pageShadow.setTranslationX(offset);
    }


    public void setViewerCallback(ControlListener viewerCallback) {
        this.viewerCallback = viewerCallback;
    }

    /**
     * Sends the listener two sets: the pages on screen now, in slot order, and the pages that have
     * registered views. Both are limited to displayable pages.
     */
    public void updateNavigation(BookState bookState, boolean reload) {
        HashSet<Integer> loadedPages = new HashSet<>();
        ArrayList<Integer> visiblePages = new ArrayList<>();

        if (isDoublePage && !isSinglePageBook) {
            if (PageLayoutUtil.isPageDisplayable(bookState.bookId, bookState.currentPage, bookState.lastPageHidden, bookState.pageCount)) {
                visiblePages.add(bookState.currentPage);
            }
            if (PageLayoutUtil.isPageDisplayable(bookState.bookId, bookState.pairedPage, bookState.lastPageHidden, bookState.pageCount)) {
                visiblePages.add(bookState.pairedPage);
            }
            if (pageViewManager != null) {
                HashSet<Integer> viewManagerPages = pageViewManager.getPageKeys();
                for (Integer page : viewManagerPages) {
                    // Each registered key expands to both pages of its spread, so a view keyed 4
                    // whose pair is {4, 5} contributes 4 and 5. Keys without a two-slot pair are
                    // skipped.
                    int[] pagePair = PageLayoutUtil.getPagePairForPage(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, page);
                    if (pagePair != null && pagePair.length == 2) {
                        loadedPages.add(pagePair[0]);
                        loadedPages.add(pagePair[1]);
                    }
                }
            }
        } else {
            // In single mode the loaded set is a copy of the registered keys. It stays empty when
            // the current page is not displayable.
            if (PageLayoutUtil.isPageDisplayable(bookState.bookId, bookState.currentPage, bookState.lastPageHidden, bookState.pageCount)) {
                visiblePages.add(bookState.currentPage);
                if (pageViewManager != null) {
                    loadedPages = pageViewManager.getPageKeys();
                }
            }
        }

        if (viewerCallback != null) {
            // Filtering again drops pages that a spread expansion added but that cannot be shown,
            // such as a hidden last page.
            HashSet<Integer> validLoadedPages = new HashSet<>();
            for (Integer page : loadedPages) {
                if (PageLayoutUtil.isPageDisplayable(bookState.bookId, page, bookState.lastPageHidden, bookState.pageCount)) {
                    validLoadedPages.add(page);
                }
            }

            viewerCallback.onPagesSelectedInOrder(validLoadedPages, visiblePages);
        }
    }

    public void playMedia(MediaItem mediaItem, boolean isLongClick, LinkStyle linkStyle) {
        if (pageViewManager != null) {
            pageViewManager.dispatchMediaPlay(mediaItem, isLongClick, linkStyle);
        }
    }

    public void dispatchMediaState(HashMap<Integer, MediaGroup> uiPageInfo, HashSet<Integer> targetPages, MediaControlView mediaControlView) {
        if (pageViewManager != null) {
            pageViewManager.dispatchMediaState(uiPageInfo, targetPages, mediaControlView);
        }
    }

    /**
     * 1 and 2 are ViewPager's dragging and settling states, and 0 is idle. The current page view
     * is made active while the pager moves and inactive once it settles, and a PageScrollEvent
     * with the same flag goes to the default EventBus. pageViewManager is built in onCreate, so it
     * is not null-checked here.
     */
    @Override
    public void onPageScrollStateChanged(int transition) {
        if (transition != 1 && transition != 2) {
            pageViewManager.setPageVisible(bookState.currentPage, false);
            PageScrollEvent event = new PageScrollEvent(false);
            EventBus.getDefault().post(event);
        } else {
            pageViewManager.setPageVisible(bookState.currentPage, true);
            EventBus.getDefault().post(new PageScrollEvent(true));
        }
    }

    public void clearMedia(MediaItem mediaItem) {
        if (pageViewManager != null) {
            pageViewManager.dispatchMediaClear(mediaItem);
        }
    }

    /**
     * Creates the callback on first use and returns the same instance after that.
     */
    public GestureCallback getGestureCallback() {
        if (gestureCallback == null) {
            gestureCallback = new GestureCallback();
        }
        return gestureCallback;
    }

    // 1: keep the screen on for a limited time, 2: keep it on
    public void setKeepScreenOn(int duration) {
        // Case 1 restarts a 240000 ms (four-minute) timer: any earlier clear task is cancelled,
        // the flag is set, and a new clear is posted. Case 2 sets the flag with no timeout. Any
        // other value does nothing.
        switch (duration) {
            case 1:
                if (hideShadowRunnable != null) {
                    handler.removeCallbacks(hideShadowRunnable);
                }
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                hideShadowRunnable = new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };

                handler.postDelayed(hideShadowRunnable, 240000L);
                break;
            case 2:
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    /**
     * Replaces the adapter with a new one sized as in setupPager, so the pager items are rebuilt,
     * then returns to currentPage by the smooth path. It does nothing once onDestroy has set
     * viewPager to null.
     */
    public void refreshPages() {
        if (viewPager != null) {
            int limit = PageLayoutUtil.getPageOffset(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, bookState.pageCount);
            ViewerFragmentsAdapter adapter = new ViewerFragmentsAdapter(fragmentManager);
            adapter.setPageCount(limit + 1);
            viewPager.setAdapter(adapter);

            if (viewerCallback != null) {
                viewerCallback.onRefresh();
            }

            scrollToPage(bookState.currentPage);
        }
    }

    /**
     * Turns without the smooth flag, so if the target index is 0 or already current, openPage is
     * not called directly from setPageItem.
     */
    public void jumpToPage(int item) {
        turnToPage(item, false);
    }

    public void pauseMedia() {
        if (pageViewManager != null) {
            pageViewManager.pauseAllPages();
        }
    }

    /**
     * Turns with the smooth flag, so the page is also opened directly when the target is index 0
     * or already current.
     */
    public void scrollToPage(int item) {
        turnToPage(item, true);
    }

    /**
     * Steps back two pages in spread mode and one otherwise; for example, currentPage 6 in spread
     * mode asks for page 4. turnToPage drops a target outside the book.
     */
    public void goPrevious() {
        int item = (isDoublePage && !isSinglePageBook)
                ? bookState.currentPage - 2
                : bookState.currentPage - 1;
        jumpToPage(item);
    }

    /**
     * Calls resume() on the view registered for page, if there is one.
     */
    public void pauseMediaAt(int page) {
        if (pageViewManager != null) {
            pageViewManager.startPage(page);
        }
    }

    /**
     * Steps forward two pages in spread mode and one otherwise; for example, currentPage 6 in
     * single mode asks for page 7.
     */
    public void goNext() {
        int item = (isDoublePage && !isSinglePageBook)
                ? bookState.currentPage + 2
                : bookState.currentPage + 1;
        jumpToPage(item);
    }

    /**
     * Depends on onCreate, which built fragmentManager and pageViewManager, and on
     * onAttachContext, which set activity. Orientation and single-page mode are read once here and
     * stay fixed for this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.viewer_fragment_turning_left_right, container, false);

        bookState = activity.bookState;

        screenWidth = DisplayUtil.getDisplayMetrics2().widthPixels;

        isDoublePage = DisplayUtil.isLandscape();
        isSinglePageBook = bookState.singlePageMode;

        handler = new Handler();

        // Fills currentPage and pairedPage and stores the fitted page size before the pager, zoom
        // and shadow are set up.
        int page = computeStartPage();

        bindViews(view);

        setupViewer(page);

        return view;
    }

    /**
     * removeCallbacksAndMessages(null) drops every task queued on handler: the posted first
     * scroll, the delayed page task and the keep-screen-on timeout.
     */
    @Override
    public void onDestroy() {
        viewerCallback = null;
        viewPager = null;
        handler.removeCallbacksAndMessages(null);
        if (pageViewManager != null) {
            pageViewManager.clear();
        }
        super.onDestroy();
    }

    /**
     * Resolves the starting pair from displayPage and startPageMode and returns its first page
     * number, which setupPager later passes to turnToPage. computeFitRect derives the page size
     * from the raw page width and height.
     */
    private int computeStartPage() {
        int[] pages = PageLayoutUtil.resolvePagePair(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, bookState.displayPage, bookState.startPageMode);
        int page;

        bookState.currentPage = pages[0];
        bookState.pairedPage = pages[1];
        page = pages[0];

        float[] pageSize = PageLayoutUtil.computeFitRect(bookState.rawWidth, bookState.rawHeight);
        bookState.setPageSize(pageSize);
        return page;
    }

    /**
     * Calls pause() on the view registered for page, if there is one.
     */
    public void playMediaAt(int page) {
        if (pageViewManager != null) {
            pageViewManager.refreshPage(page);
        }
    }

    /**
     * zoomFragment must be non-null; prepareZoom creates it during onCreateView. This method
     * leaves bookState.zooming as it is; only onZoomEnd clears it.
     */
    public void finishZoom() {
        zoomFragment.clearZoom();
        refreshCurrentPage();
    }

    /**
     * Calls recycle() on the view registered for page, if there is one.
     */
    public void resumeMediaAt(int page) {
        if (pageViewManager != null) {
            pageViewManager.recyclePage(page);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("KEY_BOOK_STATE", bookState);

        super.onSaveInstanceState(outState);
    }

    /**
     * The child FragmentManager hosts both the pager's page fragments and the zoom fragment.
     * pageViewManager exists from here on, before any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getChildFragmentManager();

        pageViewManager = new PageViewManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        viewPager.setVisibility(View.INVISIBLE);
        super.onStop();
    }

    /**
     * Calls detachPage() on every registered view.
     */
    public void refreshPageMedia() {
        if (pageViewManager != null) {
            pageViewManager.resumeAllPages();
        }
    }

    /**
     * Calls startPlayback() on every registered view.
     */
    public void startAllMedia() {
        if (pageViewManager != null) {
            pageViewManager.startAllPages();
        }
    }

    public void releaseAllMedia() {
        if (pageViewManager != null) {
            pageViewManager.releaseAllPages();
        }
    }

    /**
     * Calls stop() on every registered view.
     */
    public void pauseAllPagesMedia() {
        if (pageViewManager != null) {
            pageViewManager.stopAllPages();
        }
    }

    public void showZoomOnPage() {
        RelativeLayout pageLayout = getCurrentPageLayout();
        zoomFragment.showPageLayout(pageLayout);
    }

    public void toggleBookmarkCurrent() {
        int currentBookmark = PageIndexUtil.getBookmarkPage(bookState.singlePageMode, bookState);
        toggleBookmark(currentBookmark);
    }

    /**
     * isBookmarked also pushes the state to the current page view, so this call refreshes both the
     * page's bookmark mark and the listener's lock.
     */
    public void updateBookmarkState() {
        int currentBookmark = PageIndexUtil.getBookmarkPage(bookState.singlePageMode, bookState);
        boolean bookmarked = isBookmarked(currentBookmark);

        if (viewerCallback != null) {
            viewerCallback.setLocked(bookmarked);
        }
    }

    /**
     * A page that fails isPageSelectable is ignored. The two branches mirror each other: page view
     * state, listener lock, the bookmark list, ReadingTaskManager, and a statistics event with 1
     * for a removal and 2 for an addition.
     */
    private void toggleBookmark(int bookmark) {
        if (PageLayoutUtil.isPageSelectable(bookState.pageCount, bookmark, bookState.lastPageHidden)) {
            if (bookState.bookmarks.contains(bookmark)) {
                // already bookmarked: remove the bookmark
                dispatchPageState(bookState.currentPage, bookmark, false);
                if (viewerCallback != null) {
                    viewerCallback.setLocked(false);
                }
                // Integer.valueOf makes remove match by value; on a List, the int overload would
                // treat the number as an index.
                bookState.bookmarks.remove(Integer.valueOf(bookmark));
                ReadingTaskManager.getInstance().updateStatus(bookmark, bookState.bookId, bookState.companyId);
                StatisticsLogger.logBookmark(bookState.bookId, bookState.book.bookIdentifier, bookmark, bookState.bookType, 1);
            } else {
                // not bookmarked yet: add it to the bookmarks
                dispatchPageState(bookState.currentPage, bookmark, true);
                if (viewerCallback != null) {
                    viewerCallback.setLocked(true);
                }
                bookState.bookmarks.add(Integer.valueOf(bookmark));
                ReadingTaskManager.getInstance().updateRecordStatus(bookmark, bookState.bookId, bookState.companyId);
                StatisticsLogger.logBookmark(bookState.bookId, bookState.book.bookIdentifier, bookmark, bookState.bookType, 2);
            }
        }
    }

    /**
     * Besides answering, it sends the result to the current page view as the bookmark visibility
     * for that page.
     */
    private boolean isBookmarked(int bookmark) {
        boolean marked;

        if (PageLayoutUtil.isPageSelectable(bookState.pageCount, bookmark, bookState.lastPageHidden) && bookState.bookmarks.contains(bookmark)) {
            dispatchPageState(bookState.currentPage, bookmark, true);
            marked = true;
        } else {
            dispatchPageState(bookState.currentPage, bookmark, false);
            marked = false;
        }
        return marked;
    }

    /**
     * Moves one step forward without the smooth flag, but only when canMoveSteps allows it from
     * currentPage. Returns whether a turn was requested.
     */
    public boolean turnIfPossible() {
        boolean turned = PageLayoutUtil.canMoveSteps(true, isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, bookState.currentPage);
        if (turned) {
            int page = PageLayoutUtil.getStepPage(true, isDoublePage, isSinglePageBook, bookState.currentPage);
            jumpToPage(page);
        }
        return turned;
    }

    /**
     * updateZoomLimit may switch bookState.zooming on, so it runs before the branch below. When
     * zooming at start, the pager is disabled and hidden, leaving only the overlay. Otherwise
     * hideZoom resets the overlay.
     */
    private void prepareZoom() {
        updateZoomLimit();

        ensureZoomFragment();

        zoomListener = new ZoomListener();
        zoomFragment.setListener(zoomListener);

        if (bookState.zooming) {
            showZoom();
            if (viewPager != null) {
                viewPager.setEnabled(false);
                viewPager.setVisibility(View.INVISIBLE);
            }
        } else {
            hideZoom();
        }
    }

    /**
     * Calls refreshLayout() on the current page's view, if one is registered.
     */
    public void refreshCurrentPage() {
        if (pageViewManager != null) {
            pageViewManager.destroyPage(bookState.currentPage);
        }
    }

    /**
     * Applies only to landscape single-page books with autoZoom on, when canZoom allows it. The
     * limit is rawWidth / pageWidth clamped to [1, 4]: 3000 and 1000 give 3, which turns zooming
     * on and raises maxZoomScale to 3 if it is lower; 6000 gives 4. A ratio of 1 or less changes
     * nothing.
     */
    private void updateZoomLimit() {
        if (canZoom() && isDoublePage && isSinglePageBook) {
            if (bookState.autoZoom) {
                float predefinedLimit = Math.min(Math.max(bookState.rawWidth / bookState.pageWidth, 1), 4);
                if (predefinedLimit > 1) {
                    if (!bookState.zooming) {
                        bookState.zooming = true;
                    }

                    if (bookState.maxZoomScale < predefinedLimit) {
                        bookState.maxZoomScale = predefinedLimit;
                    }
                }
            }
        }
    }

    /**
     * Strategy 1 allows zoom only on a pad, 2 never allows it, and 3 and 4 depend on the
     * activity's restriction (4 also needs homeZoomAllowed). Any other value allows it.
     */
    private boolean canZoom() {
        switch (bookState.zoomStrategy) {
            case 1:
                return DisplayUtil.isPad();
            case 2:
                return false;
            case 3:
                return !activity.zoomRestricted;
            case 4:
                return bookState.homeZoomAllowed && !activity.zoomRestricted;
            default:
                return true;
        }
    }

    /**
     * Sizes the shadow to the page height and the vertical margins. shadowOffset is the screen
     * width left after pageLeft and pageWidth, rounded up; for example, 1080 - 40 - 1000 gives 40.
     */
    private void layoutShadow() {
        Resources res = getResources() ;
        shadowWidth = res.getDimension(R.dimen.viewer_page_shadow_width) ;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pageShadow.getLayoutParams() ;
        params.height = (int) pageHeight ;
        params.topMargin = (int) verticalMargin ;
        params.bottomMargin = (int) verticalMargin ;

        shadowOffset = (float) Math.ceil(screenWidth - leftMargin - rightMargin);
    }

    /**
     * Guarded so that repeated double taps or scale starts do nothing once zooming. Unlike
     * prepareZoom, this keeps the pager visible but disabled, and it hides the shadow.
     */
    private void onZoomStart() {
        if (!bookState.zooming) {
            bookState.zooming = true;
            showZoom();
            notifyZoomPage();
            updateBookmarkState();
            if (viewPager != null) {
                viewPager.setEnabled(false);
                pageShadow.setAlpha(0.0F);
            }
        }
    }

    private void notifyZoomPage() {
        if (zoomFragment != null) {
            zoomFragment.setPage(bookState.currentPage);
        }
    }

    /**
     * Runs when the zoom fragment reports the end of a zoom. It clears the zooming and turning
     * flags, resets the overlay and re-enables the pager, whether prepareZoom had hidden it or
     * onZoomStart had only disabled it.
     */
    private void onZoomEnd() {
        bookState.zooming = false;
        bookState.turning = false;
        hideZoom();
        updateBookmarkState();
        if (viewPager != null) {
            viewPager.setEnabled(true);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    public RelativeLayout getCurrentPageLayout() {
        return pageViewManager != null ? pageViewManager.getPageLayout(bookState.currentPage) : null;
    }

    /**
     * Keys are page numbers. Lookups by media or by offset use the first page of a spread, so in
     * spread mode views are expected under the first page of their pair. Entries arrive through
     * putPageView and leave through removePage or clear.
     */
    public class PageViewManager {
        private HashMap<Integer, PageView> pageViews = new HashMap<>();

        public void clear() {
            pageViews.clear();
        }

        public void scaleAll(float targetScale, float targetX, float targetY) {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.scaleFocus(targetScale, targetX, targetY);
                }
            }
        }

        /**
         * Keeps item plus neighbours on both sides: offsets 2 and 3 in spread mode, 1 and 2
         * otherwise, each only if in range. For example, item 10 in single mode keeps 8, 9, 10, 11
         * and 12. The keys to drop are gathered first, because removePage changes the map and
         * removing while iterating keySet would throw ConcurrentModificationException.
         */
        public synchronized void retainPages(int item) {
            HashSet<Integer> remainPages = new HashSet<>();
            HashSet<Integer> destroyPages = new HashSet<>();

            remainPages.add(item);

            for (int i = 0; i < 2; i++) {
                int offset = (isDoublePage && !isSinglePageBook) ? 2 + i : 1 + i;

                if (PageLayoutUtil.isPageInRangeForSpread(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, item + offset)) {
                    remainPages.add(item + offset);
                }
                if (PageLayoutUtil.isPageInRangeForSpread(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, item - offset)) {
                    remainPages.add(item - offset);
                }
            }

            for (Integer key : pageViews.keySet()) {
                if (!remainPages.contains(key)) {
                    destroyPages.add(key);
                }
            }

            for (Integer page : destroyPages) {
                removePage(page);
            }
        }

        public void updatePageOffset(int offset, int pageIndex) {
            int page = PageLayoutUtil.getPagePairForPage(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, pageIndex)[0];
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.onPageOffset(offset, pageIndex);
            }
        }

        /**
         * Replaces any view already registered under the same key.
         */
        public synchronized void putPageView(int pageKey, PageView pageView) {
            pageViews.put(pageKey, pageView);
        }

        public synchronized void setPageVisible(int cur, boolean isVisible) {
            PageView pageView = pageViews.get(cur);
            if (pageView != null) {
                pageView.setActive(isVisible);
            }
        }

        /**
         * Returns false when no view is registered for cur; otherwise returns whether that view
         * handled the tap.
         */
        public boolean onPageTouch(int cur, float nx, float ny) {
            PageView pageView = pageViews.get(cur);
            return pageView != null && pageView.onTouch(nx, ny);
        }

        public boolean onPageLongTouch(int cur, float nx, float ny) {
            PageView pageView = pageViews.get(cur);
            return pageView != null && pageView.onLongTouch(nx, ny);
        }

        public void dispatchPageState(int page, int pageIndex, boolean visible) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.setPageVisible(pageIndex, visible);
            }
        }

        public void dispatchPageZoom(int page, int delta, int direction) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.onPageZoom(delta, direction);
            }
        }

        /**
         * The media item's mediaId is used as a page number and mapped to the first page of its
         * pair. A null item or an unregistered page does nothing.
         */
        public void dispatchMediaPlay(MediaItem mediaItem, boolean isLongClick, LinkStyle linkStyle) {
            if (mediaItem != null) {
                int page = PageLayoutUtil.getPagePairForPage(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, mediaItem.mediaId)[0];
                PageView pageView = pageViews.get(page);
                if (pageView != null) {
                    pageView.playMedia(mediaItem, isLongClick, linkStyle);
                }
            }
        }

        /**
         * Returns a copy, so callers can keep it while views are added or removed.
         */
        public HashSet<Integer> getPageKeys() {
            HashSet<Integer> pageKeys = new HashSet<>();
            pageKeys.addAll(pageViews.keySet());
            return pageKeys;
        }

        public synchronized void dispatchMediaClear(MediaItem mediaItem) {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.clearMedia(mediaItem);
                }
            }
        }

        /**
         * If the listener's current playback item belongs to a page on screen (either slot in
         * spread mode, currentPage otherwise), and this view holds its control, the control is
         * handed to onMediaCommand. The view is then destroyed and dropped from the map.
         */
        public synchronized void removePage(int page) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                if (viewerCallback != null) {
                    MediaItem mediaItem = viewerCallback.getPlaybackController();
                    if (mediaItem != null) {
                        MediaControlView mediaControlView = null;
                        if (isDoublePage && !isSinglePageBook && (mediaItem.mediaId == bookState.currentPage || mediaItem.mediaId == bookState.pairedPage)) {
                            mediaControlView = pageView.findPageMedia(mediaItem);
                        } else if (mediaItem.mediaId == bookState.currentPage) {
                            mediaControlView = pageView.findPageMedia(mediaItem);
                        }
                        if (mediaControlView != null) {
                            viewerCallback.onMediaCommand(mediaControlView);
                        }
                    }
                }

                pageView.destroy();
                pageViews.remove(page);
            }
        }

        /**
         * Calls pauseAll() on every registered view.
         */
        public void pauseAllPages() {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.pauseAll();
                }
            }
        }

        public void resetPage(int page) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.resetPage();
            }
        }

        public void moveZoomOnPage(int cur, float dx, float dy) {
            PageView opp = pageViews.get(cur);
            if (opp != null) {
                opp.moveFocus(dx, dy);
            }
        }

        /**
         * Returns null when the item is null or no view is registered for the first page of its
         * pair.
         */
        public MediaControlView findMediaView(MediaItem mediaItem) {
            MediaControlView mediaControlView = null;
            if (mediaItem != null) {
                int page = PageLayoutUtil.getPagePairForPage(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, mediaItem.mediaId)[0];
                PageView pageView = pageViews.get(page);
                if (pageView != null) {
                    mediaControlView = pageView.findPageMedia(mediaItem);
                }
            }

            return mediaControlView;
        }

        /**
         * Calls detachPage() on every registered view.
         */
        public void resumeAllPages() {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.detachPage();
                }
            }
        }

        /**
         * Calls pause() on the view for page.
         */
        public void refreshPage(int page) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.pause();
            }
        }

        public synchronized void startAllPages() {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.startPlayback();
                }
            }
        }

        /**
         * Calls resume() on the view for page.
         */
        public void startPage(int page) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.resume();
            }
        }

        public synchronized void stopAllPages() {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.stop();
                }
            }
        }

        public void recyclePage(int page) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.recycle();
            }
        }

        public synchronized void releaseAllPages() {
            for (Integer key : pageViews.keySet()) {
                PageView opp = pageViews.get(key);
                if (opp != null) {
                    opp.release();
                }
            }
        }

        public RelativeLayout getPageLayout(int page) {
            PageView pageView = pageViews.get(page);
            return (pageView != null) ? pageView.getLayout() : null;
        }

        /**
         * Calls refreshLayout() on the view for page.
         */
        public void destroyPage(int page) {
            PageView pageView = pageViews.get(page);
            if (pageView != null) {
                pageView.refreshLayout();
            }
        }

        /**
         * Groups the sorted target pages into left and right slots and gives each left page's view
         * the media groups of both slots. An empty target set does nothing. In portrait or for
         * single-page books, every page is paired with -1, so {3, 1} becomes [1, -1, 3, -1]. In
         * landscape spreads the list is padded to whole pairs: for {5, 6} where the pair for 5
         * starts at 4, page 4 is prepended and, the count then being odd, 7 is appended, giving
         * (4, 5) and (6, 7).
         */
        public void dispatchMediaState(HashMap<Integer, MediaGroup> uiPageInfo, HashSet<Integer> targetPages, MediaControlView mediaControlView) {
            if (!targetPages.isEmpty()) {
                ArrayList<Integer> pages = new ArrayList<>();

                for (Integer page : targetPages) {
                    pages.add(page);
                }
                Collections.sort(pages);

                if (!activity.isLandscape || activity.isSinglePageBook) {
                    ArrayList<Integer> pairedPages = new ArrayList<>();

                    for (int i = 0; i < pages.size(); i++) {
                        pairedPages.add(pages.get(i));
                        pairedPages.add(-1);
                    }

                    pages = pairedPages;
                } else {
                    int startPage = pages.get(0);
                    int firstPage = PageLayoutUtil.getPagePairForPage(isDoublePage, isSinglePageBook, bookState.layoutMode, bookState.pageCount, startPage)[0];

                    if (startPage != firstPage) {
                        // When the first target is the second page of its spread, startPage - 1 is
                        // added as the left slot.
                        startPage = startPage - 1;
                        pages.add(0, startPage);
                    }

                    if (pages.size() % 2 == 1) {
                        int newPage = pages.get(pages.size() - 1);
                        newPage += 1;
                        pages.add(newPage);
                    }
                }

                int pageCount = pages.size();
                for (int i = 0; i < pageCount; i += 2) {
                    int leftPage = pages.get(i);
                    // -1 fills a missing right slot and is looked up in uiPageInfo like any other
                    // page.
                    int rightPage = (i + 1 < pageCount) ? pages.get(i + 1) : -1;

                    PageView pageView = pageViews.get(leftPage);
                    if (pageView != null) {
                        MediaControlView linkView = null;
                        // The control view is passed only to the spread whose left or right page
                        // matches its controller's mediaId; other spreads get null.
                        if (mediaControlView != null && mediaControlView.controller != null) {
                            if (mediaControlView.controller.mediaId == leftPage || mediaControlView.controller.mediaId == rightPage) {
                                linkView = mediaControlView;
                            }
                        }
                        pageView.setMediaState(uiPageInfo.get(leftPage), uiPageInfo.get(rightPage), linkView);
                    }
                }
            }
        }
    }

    /**
     * How PageViewManager sees a page's view. The manager only forwards calls to the single
     * instance registered under a key, and skips the call when none is registered.
     */
    public interface PageView {
        void setActive(boolean visible);

        boolean onTouch(float nx, float ny);

        boolean onLongTouch(float nx, float ny);

        void pause();

        void resume();

        void stop();

        void release();

        void startPlayback();

        void destroy();

        void resetPage();

        void setPageVisible(int pageIndex, boolean isVisible);

        void recycle();

        void setMediaState(MediaGroup leftGroup, MediaGroup rightGroup, MediaControlView linkView);

        void detachPage();

        RelativeLayout getLayout();

        MediaControlView findPageMedia(MediaItem mediaItem);

        void refreshLayout();

        void clearMedia(MediaItem mediaItem);

        void playMedia(MediaItem mediaItem, boolean isLongClick, LinkStyle linkStyle);

        void moveFocus(float dx, float dy);

        void scaleFocus(float targetScale, float focusX, float focusY);

        void onPageOffset(int offset, int pageIndex);

        void onPageZoom(int delta, int direction);

        void pauseAll();
    }

    /**
     * Turns gestures from ViewerBookGestureDetectorView into page turns, zoom events and calls on
     * the control listener. Swipes turn without the smooth flag.
     */
    public class GestureCallback implements ViewerBookGestureDetectorView.GestureListener {
        GestureCallback() {
        }

        @Override
        public void onSwipePrevious() {
            goPrevious();
        }

        @Override
        public void onSwipeNext() {
            goNext();
        }

        @Override
        public void onTap() {
            if (viewerCallback != null) {
                viewerCallback.onShow();
            }
        }

        @Override
        public void onTouchDown(MotionEvent event) {
            if (viewerCallback != null) {
                viewerCallback.onResumed();
            }
        }

        /**
         * While zooming, the zoom fragment gets the tap; otherwise the current page view gets it.
         * Returns false when the target is missing or does not handle it.
         */
        @Override
        public boolean onTapAt(float x, float y) {
            boolean isDispatched = false;

            if (bookState.zooming) {
                if (zoomFragment != null) {
                    isDispatched = zoomFragment.onTapAt(x, y);
                }
            } else {
                if (pageViewManager != null) {
                    isDispatched = pageViewManager.onPageTouch(bookState.currentPage, x, y);
                }
            }

            return isDispatched;
        }

        /**
         * Goes to the zoom fragment whenever it exists, not only while zooming, and always asks
         * the listener to hide its controls.
         */
        @Override
        public void onScroll(float mx, float my) {
            if (zoomFragment != null) {
                zoomFragment.onScroll(mx, my);
            }
            if (viewerCallback != null) {
                viewerCallback.onHide();
            }
        }

        /**
         * onZoomStart runs first, so the overlay is shown and bound to the current page before it
         * gets the double tap.
         */
        @Override
        public void onDoubleTap(float mx, float my) {
            onZoomStart();
            if (zoomFragment != null) {
                zoomFragment.onDoubleTap(mx, my);
            }
        }

        @Override
        public void onScaleEnd() {
            if (zoomFragment != null) {
                zoomFragment.onScaleEnd();
            }
        }

        @Override
        public void onScale(float scale, float focusX, float focusY) {
            if (zoomFragment != null) {
                zoomFragment.onScale(scale, focusX, focusY);
            }
        }

        /**
         * As with a double tap, zoom mode starts before the zoom fragment sees the first scale
         * step.
         */
        @Override
        public void onScaleBegin(float prevDistance, float nowDistance) {
            onZoomStart();
            if (zoomFragment != null) {
                zoomFragment.onScaleBegin(prevDistance, nowDistance);
            }
        }

        @Override
        public void onDrag(float dx, float dy) {
            if (zoomFragment != null) {
                zoomFragment.onDrag(dx, dy);
            }
        }

        /**
         * Always goes to the current page view, even while zooming.
         */
        @Override
        public boolean onLongPressAt(float nx, float ny) {
            return pageViewManager != null && pageViewManager.onPageLongTouch(bookState.currentPage, nx, ny);
        }

        @Override
        public void onGestureEnd() {
            if (zoomFragment != null) {
                zoomFragment.onGestureEnd();
            }
        }
    }

    /**
     * Gets results from ZoomFragment: a scale goes to every page view, a move only to the current
     * one, a per-page zoom to the named page, the end to onZoomEnd, and a jump turns without the
     * smooth flag.
     */
    class ZoomListener implements ZoomFragment.ZoomFragmentListener {
        @Override
        public void onScale(float scale, float translateX, float translateY) {
            scaleZoomFocus(scale, translateX, translateY);
        }

        @Override
        public void onMove(float dx, float dy) {
            moveZoomFocus(dx, dy);
        }

        @Override
        public void onPageZoom(int page, int delta, int direction) {
            dispatchPageZoom(page, delta, direction);
        }

        @Override
        public void onZoomEnd() {
            BookTurningFragment.this.onZoomEnd();
        }

        @Override
        public void onPageJump(int p) {
            jumpToPage(p);
        }
    }
}
