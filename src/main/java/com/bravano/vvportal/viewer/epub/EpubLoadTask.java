/*
 * Opens the book held by the facade from EpubPageFacade.getInstance() on a background thread, then
 * reports success or failure to an EpubActivity through onBookLoaded. The load fails if there is
 * no book state, or if open() fails, in which case the facade is released. Otherwise it loads the
 * table of contents, clamps the stored position, records the page total and lays out the matching
 * range. The result and a finished flag are kept, so an activity attached later with setActivity
 * still receives the outcome.
 */
package com.bravano.vvportal.viewer.epub;

import android.os.AsyncTask;

import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.layout.EpubPageFacade;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;

public class EpubLoadTask extends AsyncTask<Void, Void, Boolean> {
    EpubActivity activity;
    private Boolean result;
    private boolean finished;

    public EpubLoadTask(EpubActivity activity) {
        this.activity = activity;
    }

    private void notifyActivity() {
        if (this.activity != null) {
            this.activity.onBookLoaded(result);
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        EpubPageFacade psf = EpubPageFacade.getInstance();
        EpubBookState pageData = psf.getSettings();
        boolean result;
        if (pageData == null) {
            result = false;
        } else if (psf.open()) {
            psf.loadToc();
            // The stored position is clamped and written back before use, so the section range
            // below is computed from the corrected value.
            pageData.leftMargin = psf.clampPage(pageData.leftMargin);
            ChapterInfo rangeData = psf.rangeForSection(pageData.leftMargin, pageData.pageScale);
            pageData.rightMargin = psf.getTotalPages();
            psf.layoutAt(rangeData, 3);
            result = true;
        } else {
            psf.release();
            result = false;
        }

        return result;
    }

    /**
     * If the task has already finished, the stored result is delivered at once, so a replacement
     * activity is not left waiting. Passing null detaches the old activity without losing the
     * result.
     */
    public void setActivity(EpubActivity activity) {
        this.activity = activity;
        if (this.finished) {
            this.notifyActivity();
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The result is stored before notifying, so that a later setActivity can replay it.
        this.result = aBoolean;
        this.finished = true;
        this.notifyActivity();
    }
}
