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
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.download3.ResourceChecker;
import com.bravano.vvportal.loading.event.LoadingEvent;
import com.bravano.vvportal.loading.event.LoadingEvent2;
import com.bravano.vvportal.loading.event.LoadingEvent3;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.EpubActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shown while a book is made ready to read (ReadingTaskManager starts it with KEY_BOOK_ID and
 * KEY_BOOK_TYPE): it asks the page loader for the book, shows the progress posted on the EventBus,
 * and opens the viewer for the book's type once its files are in place (type 0 PDF, 1 EPUB, any
 * other audio/video).
 */
public class ViewerLoadingActivity extends BaseActivity {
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

        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", 0);
        EventBus.getDefault().register(this);
        BroadcastSender.registerReceiver(denyReceiver, new IntentFilter("action_no_wifi_deny_click"));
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
                DbConnection db = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 db2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    PageLoader.getInstance().loadPageFull(db, db2, bookId, bookType, 0, true, true);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    LoadingHelper.cancelLoading(bookId);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    // The download's progress reaches 100 once the book's first pages are in.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(LoadingEvent3 event) {
        if (event.bookId == bookId) {
            progressBar.setProgress(event.progress);
            firstPagesIn |= event.progress >= 100;
            if (waiting && firstPagesIn) {
                openViewer();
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
        if (event.request == null || event.request.bookId != bookId) {
            return;
        }
        // A course opens at once: its player fetches each lesson as it plays.
        boolean inPlace = event.allDownloaded || AppStateChecks.isTypeTwoToFour(bookType);
        if (!inPlace) {
            try {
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
                waiting = !ready && !firstPagesIn;
                if (!waiting) {
                    openViewer();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelled(LoadingEvent event) {
        if (event.bookId == bookId && event.cancelled && !opened) {
            stateText.setText(R.string.viewer_loading_failed);
            Toast.makeText(this, R.string.viewer_loading_failed, Toast.LENGTH_SHORT).show();
            VVPApplication.instance.releaseViewerData();
            finish();
        }
    }

    private void openViewer() {
        if (opened || isFinishing()) return;
        opened = true;
        Class<?> viewer;
        if (bookType == 0) {
            viewer = BookActivity.class;
        } else if (bookType == 1) {
            viewer = EpubActivity.class;
        } else {
            viewer = MultimediaActivity.class;
        }
        // The viewer gets the same extras (book id and type, lesson and playlist flags).
        Intent intent = new Intent(this, viewer);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    // The reader kept to Wi-Fi only when asked: the book is not opened.
    private final BroadcastReceiver denyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadingHelper.cancelLoading(bookId);
        }
    };

    @Override
    protected void onDestroy() {
        BroadcastSender.unregisterReceiver(denyReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
