/*
 * Hosts the store's tab pages in a ViewPager and pushes detail pages (book, series, channel,
 * category, search, messages) into the fl_book_store_page container through FragmentNavigator.
 * Each push records the tag FragmentNavigator returns in pageTags. That list is saved with the
 * instance state and handed back to FragmentNavigator.refreshFragments after recreation, with this
 * activity as every listener. The many listener callbacks the pages call funnel into showBook,
 * showSeries and openSeries. Requests also arrive from outside: through intents in handleIntent,
 * scan results through QrReceiver, and fetched data through two EventBus subscriptions. onCreate
 * adds the headless data fragment before the adapter is set, so the tab pages can read it.
 */
package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.action.BookmarkListener;
import com.bravano.vvportal.action.CatalogListener;
import com.bravano.vvportal.action.DownloadListener;
import com.bravano.vvportal.action.NoteActionListener;
import com.bravano.vvportal.action.NoteListener;
import com.bravano.vvportal.action.PlayListener;
import com.bravano.vvportal.action.QuitListener;
import com.bravano.vvportal.action.ViewerActionListener;
import com.bravano.vvportal.adapter2.TabPagerAdapter;
import com.bravano.vvportal.bitmap.ImageUtils;
import com.bravano.vvportal.bookops.DialogHelper;
import com.bravano.vvportal.bookops.FragmentNavigator;
import com.bravano.vvportal.bookops.PageOptions;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.bookops.ResultEvent;
import com.bravano.vvportal.bookops.WorkerResultBroadcaster;
import com.bravano.vvportal.fragment.SecondaryChannelFragment;
import com.bravano.vvportal.fragment.base.BookListFragment;
import com.bravano.vvportal.fragment.bookshelf.BookshelfFragment;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.OptionDialogFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.QrCodeHandler;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The main screen: the tabs of TabPagerAdapter (store pages, shelf, profile) over the retained data
 * broker (BookshelfFragment), and above them the detail pages that FragmentNavigator stacks when a
 * book, series, channel or category is picked.
 */
public class BookStoreActivity extends BaseActivity implements ViewerActionListener, DownloadListener,
        NoteActionListener, NoteListener, BookmarkListener, CatalogListener, PlayListener, QuitListener,
        SecondaryChannelFragment.ChannelListener {
    // What another screen asks this one to show (BaseActivity.startOpenBook): an item id, 1 book or
    // 2 series, its name and cover.
    public static final String KEY_OPEN_ID = "KEY_OPEN_ID";
    /**
     * Read with a default of 1; only the value 2 opens a series, and any other value opens a book.
     */
    public static final String KEY_OPEN_FROM = "KEY_OPEN_FROM";
    public static final String KEY_OPEN_NAME = "KEY_OPEN_NAME";
    public static final String KEY_OPEN_COVER = "KEY_OPEN_COVER";
    /**
     * Tag of the headless data fragment, so onCreate can find an existing instance instead of
     * adding a second one.
     */
    private static final String TAG_DATA = "FRAG_BOOKSHELF_DATA";

    private BookshelfFragment dataCache;
    private ViewPager pager;
    private TabPagerAdapter tabAdapter;
    private LinearLayout tabBar;
    /**
     * Returned by the pager's touch listener; while true, touches on the pager are consumed there.
     */
    private boolean swipeLocked;
    // Tags of the detail pages shown, so their listeners can be set again after recreation.
    private ArrayList<String> pageTags = new ArrayList<>();
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private QrReceiver qrReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);

        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under this tag,
        // so a new one is created and added only when none is found.
        dataCache = (BookshelfFragment) fm.findFragmentByTag(TAG_DATA);
        if (dataCache == null) {
            dataCache = new BookshelfFragment();
            fm.beginTransaction().add(dataCache, TAG_DATA).commit();
            // The tab pages read the broker as soon as they are created.
            fm.executePendingTransactions();
        }

        // Apps whose pages name no shelf page have no shelf tab.
        boolean hasExtraTab = !TextUtils.isEmpty(AppPreferences.getPageRecName()) && TextUtils.isEmpty(AppPreferences.getPageBsName());
        pager = (ViewPager) findViewById(R.id.vp_book_store);
        tabBar = (LinearLayout) findViewById(R.id.ll_book_store_tabs);
        // The same flag goes to buildTabs, which uses each tab's index directly as the pager
        // position.
        tabAdapter = new TabPagerAdapter(fm, hasExtraTab);
        // ViewPager keeps this many pages on each side of the current one, so a limit equal to the
        // page count keeps every tab page alive. With four tabs, a limit of 4 covers the at most
        // three neighbours.
        pager.setOffscreenPageLimit(tabAdapter.getCount());
        pager.setAdapter(tabAdapter);
        buildTabs(hasExtraTab);
        // A page change updates the highlighted tab and recomputes swipeLocked for the new page.
        // It passes true because onJournalChanged ignores false.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                onJournalChanged(true);
            }
        });
        // While a journal in the current page isn't at its last page, swipes turn its pages, not
        // the tabs.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch event, so the pager's own onTouchEvent does
                // not get it and the swipe does not move to another tab.
                return swipeLocked;
            }
        });

        // Both registrations here are undone in onDestroy. The receiver gets the success and the
        // failure action, and QrReceiver tells them apart.
        EventBus.getDefault().register(this);
        qrReceiver = new QrReceiver();
        IntentFilter filter = new IntentFilter("qr_worker_success");
        filter.addAction("qr_worker_fail");
        BroadcastSender.registerReceiver(qrReceiver, filter);

        // On recreation the restored fragments only need their listeners set again. handleIntent
        // is not run, so the intent that started the activity does not open its item a second
        // time.
        if (savedInstanceState != null) {
            ArrayList<String> tags = savedInstanceState.getStringArrayList("KEY_PAGE_TAGS");
            // Null when nothing was saved under the key; the empty list set at declaration is then
            // kept.
            if (tags != null) pageTags = tags;
            FragmentNavigator.refreshFragments(fm, pageTags, this, this, this, this, this, this, this, this, this);
        } else {
            handleIntent(getIntent());
        }
    }

    private void buildTabs(boolean hasExtraTab) {
        // Three titles when hasExtraTab is set (home, list, profile), otherwise four (home, mine,
        // list, profile). The profile tab is last in both arrays.
        String[] titles = hasExtraTab
                ? new String[]{tabTitle(AppPreferences.getPageRecName(), R.string.tab_home),
                tabTitle(AppPreferences.getPageDisName(), R.string.tab_list),
                tabTitle(AppPreferences.getPagePerName(), R.string.tab_profile)}
                : new String[]{tabTitle(AppPreferences.getPageRecName(), R.string.tab_home),
                tabTitle(AppPreferences.getPageBsName(), R.string.tab_mine),
                tabTitle(AppPreferences.getPageDisName(), R.string.tab_list),
                tabTitle(AppPreferences.getPagePerName(), R.string.tab_profile)};
        for (int i = 0; i < titles.length; i++) {
            TextView tab = (TextView) getLayoutInflater().inflate(R.layout.item_book_store_tab, tabBar, false);
            tab.setText(titles[i]);
            // A final copy of the index is needed for the anonymous listener. Tapping tab i moves
            // the pager to page i.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabBar.addView(tab);
        }
        // Highlights whichever page the pager currently shows, which is 0 on a fresh build.
        selectTab(pager.getCurrentItem());
    }

    private String tabTitle(String pageName, int fallback) {
        // A null or empty page name falls back to the string resource.
        return TextUtils.isEmpty(pageName) ? getString(fallback) : pageName;
    }

    private void selectTab(int position) {
        // Marks only the child at position as selected. A position with no matching child leaves
        // every tab unselected.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * An item another screen asked for, a scanned code the app was started with, or the push
     * messages the notification was opened for.
     */
    private void handleIntent(Intent intent) {
        // The three checks below are independent, so one intent can open an item, dispatch a
        // scanned code and show messages together. A missing or non-int id becomes -1.
        if (intent.hasExtra(KEY_OPEN_ID)) {
            int id = intent.getIntExtra(KEY_OPEN_ID, -1);
            String name = intent.getStringExtra(KEY_OPEN_NAME);
            String cover = intent.getStringExtra(KEY_OPEN_COVER);
            if (intent.getIntExtra(KEY_OPEN_FROM, 1) == 2) {
                showSeries(id, name, cover);
            } else {
                showBook(id, name, cover);
            }
        }
        Uri data = intent.getData();
        // Both the flag and a data Uri are needed. A code that QrCodeHandler cannot parse yields
        // null and is dropped silently.
        if (intent.getBooleanExtra("START_FROM_QR", false) && data != null) {
            QRResult result = QrCodeHandler.parseQrCode(data.toString(), 0);
            if (result != null) {
                QrCodeHandler.dispatchQrEntity(result);
            }
        }
        if (intent.getBooleanExtra("START_FROM_NOTIFICATION", false)) {
            FragmentNavigator.showMessageDialog(getFragmentManager(), "FRAG_PUSH_MESSAGE", this, R.id.fl_book_store_page);
        }
    }

    // The retained data broker the tab pages read their channels and pager positions from.
    public BookshelfFragment getDataCache() {
        return dataCache;
    }

    public void onPageDataFailed() {
        Toast.makeText(this, R.string.page_data_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * A journal page changed: the tabs may only be swiped while the current page shows no journal
     * or its journal is at its last page.
     */
    public void onJournalChanged(boolean changed) {
        // Calls with false leave swipeLocked as it is.
        if (!changed) return;
        // The tag format is the one FragmentPagerAdapter gives its pages, with the item id equal
        // to the position by default.
        Fragment current = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_book_store + ":" + pager.getCurrentItem());
        // Cleared first, so when the current page is missing or is not a BookListFragment, swiping
        // stays free. Example: journal true and journalLastPage false locks the pager; at the last
        // page it unlocks.
        swipeLocked = false;
        if (current instanceof BookListFragment) {
            BookListFragment page = (BookListFragment) current;
            swipeLocked = page.journal && !page.journalLastPage;
        }
    }

    // The title bar's icon leads to the profile tab.
    public void onTitleIconClick() {
        // Profile is the last tab in both layouts: index 3 with four tabs, 2 with three.
        pager.setCurrentItem(tabAdapter.getCount() - 1);
    }

    public void onTitleBackClick() {
        goBack(false);
    }

    // The title bar's right button shows the member's messages.
    public void onTitleRightClick() {
        // The tag is kept so the message page's listener can be set again after recreation.
        pageTags.add(FragmentNavigator.showIndependentMessage(getFragmentManager(), R.id.fl_book_store_page, this));
    }

    // The title bar's more button offers the app's options.
    public void onTitleMoreClick() {
        FragmentNavigator.showOptionDialog(getFragmentManager(), "FRAG_OPTION", new OptionDialogFragment.OptionListener() {
            @Override
            public void onOptionSelected(int option) {
                // Messages reuse onTitleRightClick. Book sets start a separate activity, so no tag
                // is recorded for that option.
                if (option == OptionDialogFragment.OPTION_SEARCH) {
                    // Search opened from the menu starts with no keyword and a search type of -1.
                    openSearch(null, -1);
                } else if (option == OptionDialogFragment.OPTION_MESSAGES) {
                    onTitleRightClick();
                } else if (option == OptionDialogFragment.OPTION_ACTIVATE) {
                    pageTags.add(FragmentNavigator.showIndependentActivate(getFragmentManager(), R.id.fl_book_store_page, BookStoreActivity.this));
                } else if (option == OptionDialogFragment.OPTION_BOOK_SETS) {
                    startActivity(new Intent(BookStoreActivity.this, BookSetActivity.class));
                }
            }
        }, R.id.fl_book_store_page);
    }

    public void openSearch(String keyword, int searchType) {
        // Every detail page opened here adds its tag to pageTags in the same way.
        pageTags.add(FragmentNavigator.showSearch(getFragmentManager(), keyword, R.id.fl_book_store_page, this, searchType));
    }

    private void showBook(int bookId, String name, String cover) {
        pageTags.add(FragmentNavigator.showBookDetail(getFragmentManager(), bookId, -1, name, cover,
                R.id.fl_book_store_page, this, this, this, this));
    }

    private void showSeries(int seriesId, String name, String cover) {
        pageTags.add(FragmentNavigator.showSeriesDetail(getFragmentManager(), seriesId, name, R.id.fl_book_store_page,
                cover, null, R.id.fl_book_store_page, this, this, this));
    }

    private void showBook(BookItem book) {
        // The cover path comes from the book's download state, code, name and tag.
        showBook(book.id, book.itemTitle, ImageUtils.buildFilePath(book.downloadState, book.code, book.name, book.tag, false));
    }

    // A series of type 14 holds no books: it leads to the page it names (seriesFlag), as a series
    // shown as a sub-page does.
    private void openSeries(Channel channel, Series series, boolean isShowSub, int typeShowMore) {
        // Either flag leads to a secondary channel page keyed by seriesFlag and the channel's
        // type. Otherwise the series gets its detail page, with a list-image cover path.
        if (isShowSub || AppStateChecks.isTypeFourteen(series.seriesType)) {
            pageTags.add(FragmentNavigator.showSecondaryChannel(getFragmentManager(), series.seriesFlag, channel.type, series.id,
                    R.id.fl_book_store_page, this, this, this, this, this, this, this, false, typeShowMore));
        } else {
            showSeries(series.id, series.itemTitle, ImageUtils.getBookListImagePath(series.code, series.name, series.thumb));
        }
    }

    @Override
    public void startOpenBook(int kind, int from, int downloadState, String subTitle, String rawTitle, String name,
                              int level, String coverUrl, boolean needOpenDetail, ArrayList<BookTag> children,
                              Channel channel, String coverUrl1, String brandName) {
        // Three routes. from == 2 opens a series page, using kind as its id. needOpenDetail opens
        // a book detail page. Otherwise the book opens directly through ReadingTaskManager, with a
        // reading record.
        if (from == 2) {
            showSeries(kind, subTitle, ImageUtils.getBookListImagePath(rawTitle, name, coverUrl));
        } else if (needOpenDetail) {
            showBook(kind, subTitle, ImageUtils.buildFilePath(downloadState, rawTitle, name, coverUrl, false));
        } else {
            ReadingTaskManager.getInstance().openBookWithRecord(this, kind, true, level, rawTitle, name, downloadState);
        }
    }

    // ----- ViewerActionListener -----

    // Buying or opening an item from a channel goes through its detail page.
    @Override
    public void onAction(int resType, int volume, int time, String resPath, String resTitle, String thumbPath, int widgetType,
                         String widgetUuid, ArrayList<BookTag> bookTags, String content, String frameContentType) {
        // Arguments map by position onto startOpenBook: resType becomes the id and volume becomes
        // from. needOpenDetail is true, so the direct-open route is never taken. Example: volume 2
        // shows the series whose id is resType.
        startOpenBook(resType, volume, time, resPath, resTitle, thumbPath, widgetType, widgetUuid, true, bookTags, null, content, frameContentType);
    }

    @Override
    public void onBookSelected(BookItem bookItem) {
        showBook(bookItem);
    }

    @Override
    public void onSeriesClicked(Channel channel, Series series, boolean isShowSub, int typeShowMore) {
        openSeries(channel, series, isShowSub, typeShowMore);
    }

    @Override
    public void onSeriesChanged(Channel channel, Series series) {
        // With isShowSub false, only a series of type 14 goes to a secondary channel page; any
        // other series gets its detail page.
        openSeries(channel, series, false, 0);
    }

    @Override
    public void onSeriesOpened(Channel channel, Series series, boolean isShowSub, int typeShowMore) {
        openSeries(channel, series, isShowSub, typeShowMore);
    }

    // An item free to members only, picked by a guest: the member has to sign in first.
    @Override
    public void onClose() {
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, false, new LoginDialogFragment.Listener() {
            @Override
            public void onLoginResult(boolean success) {
                // Only a successful sign-in is reported; a failed or cancelled one shows nothing.
                if (success) {
                    Toast.makeText(BookStoreActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ----- DownloadListener: a channel's or category's full list -----

    @Override
    public void onDownload(int resType, String resTitle, int volume, String resPath, int widgetType, String resPeriod, Channel channel) {
        // The title is resPeriod when it is non-empty, otherwise resTitle. The current time in
        // milliseconds is passed as text.
        pageTags.add(FragmentNavigator.showMoreBook(getFragmentManager(), R.id.fl_book_store_page, TextUtils.isEmpty(resPeriod) ? resTitle : resPeriod,
                resType, resPath, widgetType, String.valueOf(System.currentTimeMillis()), R.id.fl_book_store_page, this, this, this, channel));
    }

    // ----- NoteActionListener: news rows -----

    // News rows with a summary may be expanded and collapsed.
    @Override
    public boolean hasNote(BookPage bookPage) {
        // True for any non-null summary, including an empty one; isNoteEnabled applies the same
        // test.
        return bookPage.summary != null;
    }

    @Override
    public boolean isNoteEnabled(BookPage bookPage) {
        return bookPage.summary != null;
    }

    // A news row opens its web page.
    @Override
    public void onNoteChanged(BookPage bookPage) {
        // Rows without a URL do nothing. When no app can open the URL, startActivity throws, and
        // the exception is logged instead of crashing the screen.
        if (!TextUtils.isEmpty(bookPage.url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bookPage.url)));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    // A news channel's "more" shows all its news.
    @Override
    public void onChannelSelected(Channel channel) {
        // The first series of the channel, or null when its list is null or empty.
        Series series = channel.series != null && !channel.series.isEmpty() ? channel.series.get(0) : null;
        pageTags.add(FragmentNavigator.showWebUrlDetail(getFragmentManager(), R.id.fl_book_store_page, this, this, channel, series));
    }

    // ----- NoteListener: a category picked -----

    @Override
    public void onNoteCatalogSelected(Channel channel, Catalog catalog) {
        pageTags.add(FragmentNavigator.showCategoryDetail(getFragmentManager(), R.id.fl_book_store_page, catalog, this, this, this, channel));
    }

    // ----- BookmarkListener, CatalogListener: a book picked -----

    @Override
    public void onBookmark(BookItem bookItem) {
        showBook(bookItem);
    }

    @Override
    public void onCatalogSelected(BookItem bookItem) {
        showBook(bookItem);
    }

    // ----- PlayListener: a media file to play -----

    @Override
    public void onPlay(String fileUrl, int position) {
        // The position is not used here; an empty URL is ignored, and a failure to start a viewer
        // is logged.
        if (TextUtils.isEmpty(fileUrl)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // ----- QuitListener: the top page closes -----

    @Override
    public void onQuit() {
        // Pops only the topmost back stack entry.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // Detail pages on the back stack close one at a time. Only with an empty stack does the
        // default back behaviour run.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    // The member's messages fetched (WorkerResultBroadcaster.runSyncFinish) are saved for the
    // message page, on the executor whatever thread posts them.
    @Subscribe
    public void onMessagesFetched(PageOptions fetched) {
        // Fetches not marked enabled are ignored.
        if (fetched.enabled) {
            WorkerResultBroadcaster.runPersonalRequest(fetched.title, 83, fetched.optionFlag, fetched.typeCode, fetched.level);
        }
    }

    // The member's services fetched (WorkerResultBroadcaster.broadcastServiceResult) are saved for
    // the services page.
    @Subscribe
    public void onServicesFetched(ResultEvent fetched) {
        // Failed fetches are ignored.
        if (fetched.success) {
            WorkerResultBroadcaster.runGetServiceListRequest(fetched.response, fetched.userId);
        }
    }

    /**
     * Maps a scan result to a detail page: item type 2 is a series and anything else is a book,
     * both shown without a name or cover.
     */
    class QrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            QRResult result = (QRResult) intent.getSerializableExtra("bundle_key_qr_entity");
            // A failure action, or a success that carries no entity, ends in the same toast.
            if ("qr_worker_success".equals(intent.getAction()) && result != null) {
                if (result.itemType == 2) {
                    showSeries(result.itemId, null, null);
                } else {
                    showBook(result.itemId, null, null);
                }
            } else {
                Toast.makeText(BookStoreActivity.this, R.string.qr_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved for onCreate, which reads it back under the same key.
        outState.putStringArrayList("KEY_PAGE_TAGS", pageTags);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate before the activity is torn down.
        BroadcastSender.unregisterReceiver(qrReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
