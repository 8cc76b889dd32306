/*
 * Callbacks through which a reader reports a ready bitmap, page changes, readiness, saved notes
 * and closing.
 */
package com.bravano.vvportal.viewer.callback;

import android.graphics.Bitmap;

public interface ReaderCallback {
    void onImageReady(Bitmap bitmap);

    void onPageChanged(int page);

    void onReady();

    void onNoteSaved(String id, String text, String extra);

    void onClose();
}
