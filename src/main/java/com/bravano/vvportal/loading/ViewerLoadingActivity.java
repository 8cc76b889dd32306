package com.bravano.vvportal.loading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.download3.ResourceChecker;
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.loading.event.LoadingEvent;
import com.bravano.vvportal.loading.event.LoadingEvent2;
import com.bravano.vvportal.loading.event.LoadingEvent3;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;

/**
 * Shown while a book is made ready to read (ReadingTaskManager starts it with KEY_BOOK_ID and
 * KEY_BOOK_TYPE): it asks the page loader for the book, shows the progress posted on the EventBus,
 * and opens the viewer for the book's type once its files are in place (type 0 PDF, 1 EPUB, any
 * other audio/video).
 */
public class ViewerLoadingActivity extends BaseActivity implements PageLoadTask.LoadListener {
    private int bookId;
    private int bookType;
    private boolean opened;
    private boolean waiting;
    private boolean firstPagesIn;
    private ProgressBar progressBar;
    private TextView stateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer_loading);
        progressBar = (ProgressBar) findViewById(R.id.pb_viewer_loading);
        stateText = (TextView) findViewById(R.id.tv_viewer_loading);

        // -1 when no id is given. The type defaults to 0, which opens the PDF viewer.
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", 0);
        // Registered before the load is requested, so no progress or ready event posted by the
        // load is missed.
        EventBus.getDefault().register(this);
        BroadcastSender.registerReceiver(denyReceiver, new IntentFilter("action_no_wifi_deny_click"));
        // The load is requested only on a fresh start; a re-created screen does not request the
        // book a second time.
        if (savedInstanceState == null) {
            requestBook();
        }
    }

    private void requestBook() {
        // The book is opened for reading: its download renders each page as it comes.
        VVPApplication.instance.bookOpened = VVPApplication.instance.isReading = true;
        VVPApplication.instance.openedBookId = VVPApplication.instance.readingBookId = bookId;
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both connections are closed in finally, whether the load returns or throws.
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 db2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    PageLoader.getInstance().loadPageFull(db, db2, bookId, bookType, 0, true, true);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // A failed load ends this screen through the same LoadingEvent that a denied
                    // Wi-Fi prompt posts.
                    LoadingHelper.cancelLoading(bookId);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    // A PDF download's progress reaches 100 once the book's first pages are in. An EPUB download
    // (type 1) posts 99 as each file ends, and again once it is in place: its files are checked
    // again then.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(LoadingEvent3 event) {
        if (event.bookId == bookId) {
            progressBar.setProgress(event.progress);
            // Once set it stays set, so a later, lower progress value does not undo it.
            firstPagesIn |= event.progress >= 100;
            // waiting is set only after checkFiles found the book not in place; the viewer then
            // opens as soon as the first pages are in.
            if (waiting && firstPagesIn) {
                openViewer();
            } else if (event.type == 1 && event.progress >= 99 && !opened) {
                // checkFiles reads the databases, so it runs on the executor rather than the main
                // thread.
                VVPApplication.instance.executor.execute(() -> checkFiles(false));
            }
        }
    }

    /**
     * The book's download has started: the viewer opens at once when the whole book, or what it
     * opens with, is in place (or it is a course); else it waits for the progress to reach the
     * first pages.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReady(LoadingEvent2 event) {
        // A null request, or a request for another book, is ignored.
        if (event.request != null && event.request.bookId == bookId) {
            // In ASYNC mode this runs off the main thread, so checkFiles may open the databases
            // here directly.
            checkFiles(event.allDownloaded);
        }
    }

    private void checkFiles(boolean allDownloaded) {
        // A course opens at once: its player fetches each lesson as it plays.
        boolean inPlace = allDownloaded || AppStateChecks.isTypeTwoToFour(bookType);
        if (!inPlace) {
            try {
                // Every open is matched by a close in finally, even when the check throws.
                inPlace = ResourceChecker.checkResourceStatus(DbConnectionManager.getInstance().openDatabase(),
                        DbConnectionManager2.getInstance().openDatabase(), bookId, bookType);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
                DbConnectionManager2.getInstance().closeDatabase();
            }
        }
        final boolean ready = inPlace;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set on the main thread, where onProgress reads it. If the first pages came in
                // before this check ended, the viewer opens now instead of waiting.
                waiting = !ready && !firstPagesIn;
                if (!waiting) {
                    openViewer();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelled(LoadingEvent event) {
        // Ignored once opening has begun: for an EPUB book the reader is still being chosen, and a
        // late failure must not finish the screen.
        if (event.bookId == bookId && event.cancelled && !opened) {
            stateText.setText(R.string.viewer_loading_failed);
            Toast.makeText(this, R.string.viewer_loading_failed, Toast.LENGTH_SHORT).show();
            // The failed load's viewer data is dropped before the screen closes.
            VVPApplication.instance.releaseViewerData();
            finish();
        }
    }

    private void openViewer() {
        // Progress, the ready check and the EPUB re-check can each reach this; only the first call
        // opens a viewer.
        if (opened || isFinishing()) return;
        // Set before the EPUB task starts, so events that arrive while it runs do not start a
        // second task.
        opened = true;
        if (bookType == 1) {
            // An EPUB book's state is loaded as its reader loads it, to tell which reader it is for.
            new PageLoadTask(this, bookId, 1, true).executeOnExecutor(VVPApplication.instance.executor);
        } else {
            startViewer(bookType == 0 ? BookActivity.class : MultimediaActivity.class, null);
        }
    }

    /**
     * An EPUB book with a fixed layout, audio or video, which EpubActivity's page engine does not
     * show, opens in the WebView reader (EPubX2Activity) with its state; the others in EpubActivity.
     */
    @Override
    public void onResult(BookItem book, Object bookmarks, int type, boolean loadQuestions, HashMap<Integer, Boolean> checkedStates, HashMap<String, QuestionBankData> questionMap) {
        EpubBookState state = new EpubBookState();
        state.bookId = bookId;
        state.backgroundColor = EpubSettings.getPageColor();
        // When fillState returns false, readsBook is not called and EpubActivity opens without a
        // state.
        if (EpubActivity.fillState(state, book, bookmarks) && EPubX2Activity.readsBook(state.bookUrl)) {
            startViewer(EPubX2Activity.class, state);
        } else {
            startViewer(EpubActivity.class, null);
        }
    }

    private void startViewer(Class<?> viewer, EpubBookState epubState) {
        // The viewer gets the same extras (book id and type, lesson and playlist flags).
        Intent intent = new Intent(this, viewer);
        // Every extra of the launching intent is copied.
        intent.putExtras(getIntent());
        if (epubState != null) {
            intent.putExtra("epubState", epubState);
        }
        startActivity(intent);
        // The loading screen leaves the back stack, so Back from the viewer does not return to it.
        finish();
    }

    // The reader kept to Wi-Fi only when asked: the book is not opened.
    private final BroadcastReceiver denyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through the bus so that onCancelled runs on the main thread, as for a failed
            // load.
            LoadingHelper.cancelLoading(bookId);
        }
    };

    @Override
    protected void onDestroy() {
        // Both registrations from onCreate are undone here, so no broadcast or event reaches a
        // destroyed screen.
        BroadcastSender.unregisterReceiver(denyReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
