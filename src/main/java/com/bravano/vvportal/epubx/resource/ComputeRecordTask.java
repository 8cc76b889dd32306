/*
 * Saves one book's computed page record on a background thread through ReadingTaskManager. The
 * record is keyed by font size, scale, font code and orientation, and stamped with the current
 * time in seconds. needsSave is passed through unchanged as the create-or-modify flag, and
 * onPostExecute does nothing.
 */
package com.bravano.vvportal.epubx.resource;

import android.os.AsyncTask;

import com.bravano.vvportal.bookops.ReadingTaskManager;

public class ComputeRecordTask extends AsyncTask<Void, Integer, Void> {
    private final int bookId;
    private final int fontSize;
    private final int screenCode;
    private final boolean landscape;
    private final String recordJson;
    private boolean needsSave;

    private final float fontScale;

    public ComputeRecordTask(int bookId, int fontSize, float fontScale,
                             int screenCode, boolean landscape, String recordJson, boolean createOrModify) {
        this.bookId = bookId;
        this.fontSize = fontSize;
        this.fontScale = fontScale;
        this.screenCode = screenCode;
        this.landscape = landscape;
        this.recordJson = recordJson;
        this.needsSave = createOrModify;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ReadingTaskManager.getInstance().saveComputeRecord(bookId, fontSize, fontScale,
                screenCode, landscape, recordJson, (System.currentTimeMillis() / 1000), needsSave);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}
