package com.bravano.vvportal.task;

import android.os.AsyncTask;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.model.OrderResult;
import com.bravano.vvportal.pay.PayHelper;


public class SaveTask extends AsyncTask<Void, Void, Void> {
    private final boolean deleteAll;
    private final boolean skipSave;
    private final OrderResult item;
    private SaveCallback callback;
    private boolean finished;

    /**
     * No callback is taken here; one must be attached through setCallback, which notifies
     * immediately if the task already finished.
     */
    public SaveTask(boolean deleteAll, boolean skipSave, OrderResult item) {
        this.deleteAll = deleteAll;
        this.skipSave = skipSave;
        this.item = item;
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onSaved(deleteAll, skipSave, item);
        }
    }

    /**
     * Saves only when item is non-null and skipSave is false. deleteAll is never read here and is
     * only passed back to the callback.
     */
    protected Void saveInBackground(Void... voids) {
        if (item != null && !skipSave) {
            DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
            try {
                PayHelper.savePayResult(dbConnection, item);
                return null;
            } catch (Exception e) {
                // The exception is printed and swallowed, so the callback fires the same way
                // whether the save succeeded or not.
                e.printStackTrace();
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
            }
        }
        return null;
    }

    // A callback attached after completion is notified at once.
    public void setCallback(SaveCallback callback) {
        this.callback = callback;
        if (finished) {
            notifyCallback();
        }
    }

    protected void storeAndDeliver(Void aVoid) {
        // Set before notifying so a callback attached later is still told the task finished.
        finished = true;
        notifyCallback();
    }

    @Override
    protected Void doInBackground(Void[] objects) {
        return saveInBackground(objects);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        storeAndDeliver(aVoid);
    }

    public interface SaveCallback {
        void onSaved(boolean deleteAll, boolean skipSave, OrderResult orderResult);
    }
}
