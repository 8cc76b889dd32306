package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;

public class ApplyTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Expects course id, book id and order id in that order; fewer values throw
     * ArrayIndexOutOfBoundsException. A book or order id of -1 skips the database work entirely.
     */
    protected Void applyInBackground(Integer... integers) {

        int courseId = integers[0];
        int bookId = integers[1];
        int orderId = integers[2];

        if (bookId == -1 || orderId == -1) {
            return null;
        }
        DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
        try {
            DbTaskRunner.updateAndCheckSync(dbConnection, bookId, orderId, courseId);
        } finally {
            // Runs even when the update throws, so each openDatabase stays paired with a close.
            DbConnectionManager.getInstance().closeDatabase();
        }

        return null;
    }

    @Override
    protected Void doInBackground(Integer[] objects) {
        return applyInBackground(objects);
    }
}
