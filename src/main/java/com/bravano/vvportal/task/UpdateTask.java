package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.logs.ErrorLogger;


public class UpdateTask extends AsyncTask<Integer, Void, Integer> {
    private UpdateCallback callback;
    private boolean finished;
    private int result;

    public UpdateTask(UpdateCallback callback) {
        this.callback = callback;
    }

    private void notifyResult(int result) {
        if (callback != null) {
            callback.onUpdated(result);
        }
    }

    /**
     * The first parameter is the member id; calling with no parameters throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Integer updateInBackground(Integer... integers) {
        int memberId = integers[0];
        DbConnection connection = DbConnectionManager.getInstance().openDatabase();
        int result = 0;
        try {
            result = LocalDataRepository.getInstance().countUnreadMessages(connection, memberId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Closing in finally keeps openDatabase and closeDatabase paired even when the count
            // throws.
            DbConnectionManager.getInstance().closeDatabase();
        }
        return result;
    }

    // A callback attached after completion receives the stored result at once.
    public void setCallback(UpdateCallback callback) {
        this.callback = callback;
        if (finished) {
            notifyResult(result);
        }
    }

    protected void storeAndDeliver(Integer integer) {
        // State is stored before notifying so a callback attached after completion receives the
        // same count.
        finished = true;
        result = integer;
        notifyResult(result);
    }

    @Override
    protected Integer doInBackground(Integer[] objects) {
        return updateInBackground(objects);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        storeAndDeliver(integer);
    }

    public interface UpdateCallback {
        void onUpdated(int result);
    }
}
