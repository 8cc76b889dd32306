/*
 * Opens the book described by the intent's EpubBookState, has the presenter load its style sheet
 * and chapters, and shows one chapter per pager page. A page is filled in showChapter when it is
 * selected, once after the first layout, and when the menu closes. Page numbers wait for the
 * book's total: countPages either takes stored counts at once or lets the off-screen WebView count
 * and report through the EventBus. onPageSumComputed then builds the per-chapter table that
 * showChapter and getChapterPageCount read. Bookmarks live in epubState.pageItems and are toggled
 * by a long press.
 */
package com.bravano.vvportal.epubx.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.epubx.ReaderContract;
import com.bravano.vvportal.epubx.ReaderPresenterImpl;
import com.bravano.vvportal.epubx.activity.page.ReaderCallback;
import com.bravano.vvportal.epubx.activity.view.CustomViewPager;
import com.bravano.vvportal.epubx.event.PageSumComputedEvent;
import com.bravano.vvportal.epubx.menu.BookmarkFragment;
import com.bravano.vvportal.epubx.menu.MenuDialogFragment;
import com.bravano.vvportal.epubx.menu.MenuListFragment;
import com.bravano.vvportal.epubx.resource.EpubResourceLoader;
import com.bravano.vvportal.epubx.turning.EPubXPageFragment;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The WebView EPUB reader: one pager page per chapter, drawn from the chapter's XHTML with the
 * book's resources served by ReaderPresenterImpl; the pages of the whole book are counted in an
 * off-screen WebView. Started with the extra "epubState" (an EpubBookState with bookId, bookUrl
 * and bookInfo.key); the menu key opens the chapter and bookmark menu.
 */
public class EPubX2Activity extends FragmentActivity implements ReaderContract.ReaderView {
    /**
     * Passed to the presenter's style sheet setup together with the book URL and key.
     */
    private static final String RESOURCE_BASE = "https://epub.reader";

    ImageView mLeftBookmark;
    ViewGroup rootGroup;
    CustomViewPager mViewPager;

    private Unbinder unbinder;
    private ReaderContract.ReaderPresenter presenter;
    private EpubBookState epubState;
    private ReaderCallback style;
    private WebView computeView;
    /**
     * Indexed by chapter from 1, with slot 0 unused. It stays empty until onPageSumComputed fills
     * it, so no page numbers show before then.
     */
    private int[] chapterPages = new int[0];
    /**
     * Zero means the total is not known yet.
     */
    private int totalPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_x2);
        unbinder = ButterKnife.bind(this);
        // Without the state there is nothing to open, so the activity finishes before any
        // presenter, pager or EventBus registration is set up.
        epubState = (EpubBookState) getIntent().getSerializableExtra("epubState");
        if (epubState == null) {
            finish();
            return;
        }
        // presenter is assigned only in setPresenter, yet it is used on the next line, so this
        // constructor has to hand itself back through that method.
        new ReaderPresenterImpl(this);
        presenter.initialize(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
        presenter.setStyleSheet(epubState.bookUrl, "", RESOURCE_BASE, epubState.bookInfo.key);
        if (epubState.notes.isEmpty()) {
            presenter.appendToc(epubState.bookId, epubState.notes);
        }
        epubState.hasMenu = !epubState.notes.isEmpty();
        epubState.rightMargin = presenter.getChapterCount();
        style = new ReaderCallback(EpubSettings.getFontSize(), 1f, EpubSettings.getFontFamily(),
                EpubSettings.isNightMode(), EpubSettings.getFontLineHeight(), 0f);

        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every page gets the same state; which chapter it shows is set later by
                // showChapter for its position.
                EPubXPageFragment fragment = new EPubXPageFragment();
                Bundle args = new Bundle();
                args.putSerializable("epubState", epubState);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return presenter.getChapterCount();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showChapter(position);
            }
        });
        // Registered before countPages, whose off-screen count reports its result through
        // PageSumComputedEvent.
        EventBus.getDefault().register(this);
        countPages();
        // Posted so the first chapter is filled only after the pager has laid out and created its
        // first page.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                showChapter(mViewPager.getCurrentItem());
            }
        });
    }

    // Sets the page calculator up over an off-screen WebView, then restores the stored page counts
    // for this layout or starts counting them there; PageSumComputedEvent reports the total.
    private void countPages() {
        int fontSize = style.getFontSize();
        boolean landscape = DisplayUtil.isLandscape();
        int total = presenter.calcPageIndex(epubState.bookId, fontSize, style.getFontScale(), style.getFontFamily(), landscape, presenter.getChapterCount());
        computeView = new WebView(this);
        computeView.setVisibility(View.INVISIBLE);
        rootGroup.addView(computeView, 0, new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight()));
        presenter.renderPage(getCacheDir().getAbsolutePath() + "/", epubState.bookInfo.key, landscape, false, computeView,
                epubState.bookId, fontSize, style.getFontScale(), style.getFontFamily(), false, presenter.getChapterCount(),
                false, DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
        // A positive total means counts for this layout were already stored, so the handler is run
        // at once instead of waiting for an event. Otherwise the presenter is unlocked and the
        // total arrives later as an event.
        if (total > 0) {
            onPageSumComputed(new PageSumComputedEvent(total));
        } else {
            presenter.setLocked(false);
        }
    }

    /**
     * Delivered on the main thread, because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageSumComputed(PageSumComputedEvent event) {
        totalPages = event.pageSum;
        // One slot per chapter plus the unused slot 0; for example, 3 chapters give a length of 4,
        // with slots 1 to 3 taken from getPageCountBefore.
        chapterPages = new int[presenter.getChapterCount() + 1];
        for (int chapter = 1; chapter < chapterPages.length; chapter++) {
            chapterPages[chapter] = presenter.getPageCountBefore(chapter);
        }
        // Refills the current page so that its number shows the new total.
        showChapter(mViewPager.getCurrentItem());
    }

    // Fills the page fragment of a chapter (from 0): its HTML, title, page numbers and bookmark.
    private void showChapter(int position) {
        if (presenter.getChapterCount() == 0) {
            return;
        }
        // instantiateItem returns the fragment the adapter already holds for that position, or
        // creates one.
        EPubXPageFragment page = (EPubXPageFragment) mViewPager.getAdapter().instantiateItem(mViewPager, position);
        int chapter = position + 1;
        boolean marked = false;
        // Any bookmark in the chapter marks it; a null list counts as no bookmarks.
        for (BookmarkItem item : epubState.pageItems != null ? epubState.pageItems : new ArrayList<BookmarkItem>()) {
            marked |= item.sectionNo == chapter;
        }
        mLeftBookmark.setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
        // The fragment's views may not exist yet; in that case only the activity's own bookmark
        // icon is updated.
        if (page.mDrawView == null) {
            return;
        }
        // A page shows the name of the contents entry it falls under.
        String name = "";
        // Walks back from this chapter until an entry has text. For example, if chapter 5 has none
        // and chapter 4 has "Part Two", chapter 5 shows "Part Two"; if no entry has text, the
        // title stays empty.
        for (int entry = chapter; entry >= 1 && name.isEmpty(); entry--) {
            name = presenter.getPageText(entry);
        }
        page.mChapterNameView.setText(name);
        int first = 1;
        // The first page number is 1 plus the stored counts of the chapters before it; for chapter
        // 3 with counts 4 and 6 for chapters 1 and 2, it is 11. The bound on chapterPages.length
        // keeps it at 1 before any counts exist.
        for (int i = 1; i < chapter && i < chapterPages.length; i++) {
            first += chapterPages[i];
        }
        page.mPageNumViewL.setText(totalPages > 0 ? String.format(Locale.getDefault(), "%d/%d", first, totalPages) : "");
        page.mPageNumViewR.setText("");
        page.mLeftBookmark.setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
        // toggleBookmark's result decides whether the long press is consumed.
        page.mDrawView.setOnLongClickListener(v -> toggleBookmark(page, chapter));
        page.mDrawView.getSettings().setJavaScriptEnabled(true);
        page.mDrawView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The presenter serves the resources it can; for any other URL it returns null,
                // which falls back to the WebView's own loading.
                WebResourceResponse response = presenter.loadResource(getCacheDir().getAbsolutePath() + "/", request.getUrl().toString(), 1);
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }
        });
        String html = presenter.buildPageUrl(chapter, false, "", style);
        // The chapter's href is used as the base URL, so relative links in its XHTML resolve
        // against the chapter's place in the book.
        page.mDrawView.loadDataWithBaseURL(presenter.getChapterHref(chapter), html, "text/html", "utf-8", null);
    }

    // The books this reader is for: those with a fixed layout, audio or video.
    public static boolean readsBook(String path) {
        // Opened with empty key arguments only to read the book's flags; the loader is closed
        // before returning.
        EpubResourceLoader loader = new EpubResourceLoader(0, 0);
        // A book that fails to open is not taken by this reader.
        boolean ours = loader.openBook(path, "", "", "") && (loader.isFixedLayout() || loader.hasAudio() || loader.hasVideo());
        loader.close();
        return ours;
    }

    /**
     * A long press on a page adds the bookmark of its chapter, or takes it away. As in
     * EpubActivity, bookmarks are kept for the signed-in member; a chapter is one page here.
     */
    private boolean toggleBookmark(EPubXPageFragment page, int chapter) {
        // Returns false, leaving the long press unconsumed, when no member is signed in or there
        // is no bookmark list.
        if (VVPApplication.instance.user == null || epubState.pageItems == null) {
            return false;
        }
        int memberId = VVPApplication.instance.user.id;
        ChapterInfo place = new ChapterInfo(chapter, 1, 1);
        BookmarkItem mark = null;
        // If several bookmarks share the chapter, the last one found is the one removed.
        for (BookmarkItem item : epubState.pageItems) {
            mark = item.sectionNo == chapter ? item : mark;
        }
        if (mark != null) {
            epubState.pageItems.remove(mark);
            // After a removal only the position is saved, with both the page and the offset set to
            // 1.
            ReadingTaskManager.getInstance().saveEpubPosition(place, epubState.bookId, memberId);
        } else {
            // A new bookmark stores the chapter, its percentage from EpubActivity.percentOf, empty
            // text and the time in seconds. Its index, the last in the list, is then passed so its
            // text is saved.
            epubState.pageItems.add(new BookmarkItem(chapter, EpubActivity.percentOf(place), "", (int) (System.currentTimeMillis() / 1000)));
            ReadingTaskManager.getInstance().saveEpubItemText(epubState.pageItems, epubState.pageItems.size() - 1,
                    presenter.getPageText(chapter), epubState.bookId, memberId);
        }
        // mark is null exactly when a bookmark was added, so both icons show after an add and hide
        // after a removal.
        mLeftBookmark.setVisibility(mark == null ? View.VISIBLE : View.INVISIBLE);
        page.mLeftBookmark.setVisibility(mark == null ? View.VISIBLE : View.INVISIBLE);
        return true;
    }

    @Override
    public void setPresenter(ReaderContract.ReaderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public int getChapterPageCount(int chapter) {
        // Chapters outside 1 to the chapter count give 0, as does any chapter before the counts
        // are computed.
        return chapter >= 1 && chapter < chapterPages.length ? chapterPages[chapter] : 0;
    }

    @Override
    public int getTotalPages() {
        return totalPages;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Shows the menu only if none is already open under its tag, so repeated presses don't
        // stack dialogs. This uses the platform fragment manager, not the support one that the
        // pager uses.
        if (keyCode == KeyEvent.KEYCODE_MENU && getFragmentManager().findFragmentByTag("tag_frag_epubx_menu") == null) {
            MenuDialogFragment.newInstance(epubState).show(getFragmentManager(), "tag_frag_epubx_menu");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void closeMenu() {
        MenuDialogFragment menu = (MenuDialogFragment) getFragmentManager().findFragmentByTag("tag_frag_epubx_menu");
        if (menu != null) {
            // Allowing state loss avoids the exception a plain dismiss throws once the activity
            // has saved its state.
            menu.dismissAllowingStateLoss();
        }
    }

    public MenuListFragment.OnMenuItemClickListener getMenuItemClickListener() {
        return new MenuListFragment.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(ChapterTitle cTitle) {
                closeMenu();
                // Contents entries number chapters from 1, while pager positions start at 0.
                mViewPager.setCurrentItem(cTitle.chapterNo - 1);
            }
        };
    }

    public BookmarkFragment.OnBookmarkClickListener getBookmarkClickListener() {
        return new BookmarkFragment.OnBookmarkClickListener() {
            @Override
            public void onBookmarkClick(int index, float y) {
                closeMenu();
                // The index is a chapter number from 1. The y offset is unused, since a chapter is
                // one page here.
                mViewPager.setCurrentItem(index - 1);
            }
        };
    }

    public void onMenuDismissed() {
        // Refills the current page so that changes made while the menu was open are shown.
        showChapter(mViewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is null only when onCreate finished early, before the EventBus registration,
        // so nothing is unregistered or released in that case.
        if (presenter != null) {
            EventBus.getDefault().unregister(this);
            presenter.clearCache();
            presenter.destroy();
            unbinder.unbind();
        }
    }
}
