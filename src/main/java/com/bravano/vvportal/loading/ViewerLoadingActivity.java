package com.bravano.vvportal.loading;

import android.content.Intent;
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
import com.bravano.vvportal.loading.event.LoadingEvent;
import com.bravano.vvportal.loading.event.LoadingEvent2;
import com.bravano.vvportal.loading.event.LoadingEvent3;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.MultimediaActivity;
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
        if (savedInstanceState == null) {
            requestBook();
        }
    }

    private void requestBook() {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(LoadingEvent3 event) {
        if (event.bookId == bookId) {
            progressBar.setProgress(event.progress);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReady(LoadingEvent2 event) {
        if (event.request != null && event.request.bookId == bookId) {
            openViewer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelled(LoadingEvent event) {
        if (event.bookId == bookId && event.cancelled && !opened) {
            stateText.setText(R.string.viewer_loading_failed);
            Toast.makeText(this, R.string.viewer_loading_failed, Toast.LENGTH_SHORT).show();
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

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
