package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download3.ResourceChecker;

public class SyncTask extends AsyncTask<Void, Void, Boolean> {
    private final int bookId;
    private final String path;
    private final String name;
    private SyncCallback callback;
    private boolean finished;
    private boolean success;
    /**
     * mode and type are used for the check and then passed back to the callback unchanged.
     */
    private int mode;
    private int type;

    public SyncTask(int mode, int type, int bookId, String path, String name, SyncCallback callback) {
        this.mode = mode;
        this.type = type;
        this.bookId = bookId;
        this.path = path;
        this.name = name;
        this.callback = callback;
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onSynced(success, mode, type, bookId, path, name);
        }
    }

    /**
     * Exceptions from the check are not caught here. The finally block still closes both
     * connections before they propagate.
     */
    protected Boolean syncInBackground(Void... voids) {
        DbConnection connection = DbConnectionManager.getInstance().openDatabase();
        DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
        try {
            return ResourceChecker.checkStatusByType(connection, connection2, mode, type, true);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    // A callback attached after completion receives the stored result at once.
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
        if (finished) {
            notifyCallback();
        }
    }

    protected void storeAndDeliver(Boolean aBoolean) {
        // Stored before notifying so setCallback can replay the outcome to a late listener.
        finished = true;
        success = aBoolean;
        notifyCallback();
    }

    @Override
    protected Boolean doInBackground(Void[] objects) {
        return syncInBackground(objects);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        storeAndDeliver(aBoolean);
    }

    public interface SyncCallback {
        /**
         * The last argument receives the name given to the constructor. The other arguments are
         * also passed back exactly as the task was created.
         */
        void onSynced(boolean succeed, int mode, int type, int id, String path, String md5);
    }
}
