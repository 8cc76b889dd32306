package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.FileCacheUtil;

public class CountTask extends AsyncTask<Void, Void, Integer> {
    private CountCallback callback;
    private boolean finished;
    private int result;

    public CountTask(CountCallback callback) {
        this.callback = callback;
    }

    private void notifyProgress(int result) {
        if (callback != null) {
            callback.onCounted(result);
        }
    }

    /**
     * Returns -1 if the SD card is not mounted or an unexpected error occurs. Otherwise it returns
     * the cache-clear status, which is 0 if the clear throws. Both connections are opened before
     * the try, so the finally block closes them on every path, including the early return.
     */
    protected Integer syncCount(Void... voids) {
        int status;
        DbConnection connection = DbConnectionManager.getInstance().openDatabase();
        DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
        try {
            if (!FileCacheUtil.isSdCardMounted()) {
                return -1;
            }
            // Holding the PageLoader lock keeps the clear from running alongside other work
            // guarded by the same lock.
            synchronized (PageLoader.getInstance().getLock()) {
                status = 0;
                try {
                    status = StatsFileUtil.clearCacheDir();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // Database rows are removed only when the directory clear returned 1, so a failed
                // or partial clear leaves them intact.
                if (status == 1) {
                    LocalDataRepository.getInstance().clearReadRecordsForMember(connection);
                    BookDao2.getInstance().clearBookData(connection2);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return -1;
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
        return status;
    }

    // A callback attached after completion receives the stored result at once.
    public void setCallback(CountCallback callback) {
        this.callback = callback;
        if (finished) {
            notifyProgress(result);
        }
    }

    protected void storeAndDeliver(Integer integer) {
        // State is stored before notifying so a callback attached later through setCallback gets
        // the same value.
        finished = true;
        result = integer;
        notifyProgress(integer);
    }

    @Override
    protected Integer doInBackground(Void[] objects) {
        return syncCount(objects);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        storeAndDeliver(integer);
    }

    public interface CountCallback {
        void onCounted(int result);
    }
}
