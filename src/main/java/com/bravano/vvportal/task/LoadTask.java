package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.FileCacheUtil;

public class LoadTask extends AsyncTask<Void, Void, Long> {
    private LoadCallback callback;
    private boolean loaded;
    private long result;

    public LoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * The callback is kept after delivery, so every setCallback after completion triggers another
     * onLoaded.
     */
    private void notifyCallback(long result) {
        if (callback != null) {
            callback.onLoaded(result);
        }
    }

    /**
     * Reports 0 when the SD card is unmounted or the size calculation throws, so 0 does not
     * distinguish an empty folder from a failure.
     */
    protected Long loadInBackground(Void... voids) {
        long result = 0L;
        if (FileCacheUtil.isSdCardMounted()) {
            try {
                result = StatsFileUtil.calcFolderSize(FileCacheUtil.getBookDir(), this);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return result;
    }

    // A callback attached after completion receives the stored result at once.
    public void setCallback(LoadCallback callback) {
        this.callback = callback;
        if (loaded) {
            notifyCallback(result);
        }
    }

    protected void storeAndDeliver(Long aLong) {
        // Stored before notifying so setCallback can replay the value later.
        loaded = true;
        result = aLong;
        notifyCallback(result);
    }

    @Override
    protected Long doInBackground(Void[] objects) {
        return loadInBackground(objects);
    }

    @Override
    protected void onPostExecute(Long aLong) {
        storeAndDeliver(aLong);
    }


    public interface LoadCallback {
        void onLoaded(long result);
    }
}
