/*
 * Saves reading progress in the background and then calls SaveCallback.onFinished. The save only
 * runs when forceSave is set, mode equals 1 and a current user exists. It passes the book, user,
 * page, offset and the current time in seconds to ReadingTaskManager, then calls
 * DbTaskRunner.deleteItemSync for that book and page on a freshly opened database connection.
 * Completion is remembered, so a listener attached later through setListener is still notified.
 */
package com.bravano.vvportal.viewer.epub;

import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.bookops.ReadingTaskManager;

public class ProgressSaveTask extends AsyncTask<Void, Void, Void> {
    private final int mode;
    private final int pageNo;
    private final int bookId;
    private final float offset;
    private boolean finished;
    private final boolean forceSave;
    private SaveCallback listener;

    public ProgressSaveTask(SaveCallback listener, boolean forceSave, int mode, int bookId, int chapterNumber, float offset) {
        this.listener = listener;
        this.forceSave = forceSave;
        this.mode = mode;
        this.bookId = bookId;
        // The chapterNumber argument is stored as pageNo and used for both the progress save and
        // the delete.
        this.pageNo = chapterNumber;
        this.offset = offset;
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onFinished();
        }

    }

    @Override
    protected Void doInBackground(Void... integers) {
        if (this.forceSave && VVPApplication.instance.user != null && 1 == this.mode) {
            // Dividing System.currentTimeMillis() by 1000 passes the timestamp in whole seconds.
            ReadingTaskManager.getInstance().saveProgress(this.bookId, VVPApplication.instance.user.id, this.pageNo, this.offset, System.currentTimeMillis() / 1000L);
            DbConnection dbConn = DbConnectionManager.getInstance().openDatabase();

            try {
                DbTaskRunner.deleteItemSync(dbConn, this.bookId, this.pageNo);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        }

        return null;
    }

    /**
     * A listener set after onPostExecute is notified immediately. A listener set before completion
     * is only notified from onPostExecute.
     */
    public void setListener(SaveCallback listener) {
        this.listener = listener;
        if (this.finished) {
            this.notifyListener();
        }

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        this.finished = true;
        this.notifyListener();
    }

    public interface SaveCallback {
        void onFinished();
    }
}
