package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.bitmap.BitmapBlur;

public class BitmapScaleTask extends AsyncTask {
    private final int pageIndex;
    private ScaleCallback listener;
    private String path;
    private final String key;

    public BitmapScaleTask(int pageIndex, String path, String key, ScaleCallback listener) {
        this.listener = listener;
        this.pageIndex = pageIndex;
        this.path = path;
        this.key = key;
    }

    /**
     * Params must be width, height and the source bitmap, in that order. Width and height must be
     * Integer or the cast throws. Returns null for a null bitmap or if cancelled before blurring
     * starts.
     */
    protected Bitmap scaleBitmap(Object... params) {
        int bmpWidth = (int) params[0];
        int bmpHeight = (int) params[1];
        Bitmap scalingBitmap = (Bitmap) params[2];
        if (scalingBitmap == null || isCancelled()) {
            return null;
        } else {
            return BitmapBlur.blurBitmap(scalingBitmap, bmpWidth, bmpHeight);
        }
    }

    protected void cancelWith(Bitmap result) {
        super.onCancelled(result);
        listener = null;
    }

    protected void deliverResult(Bitmap result) {
        if (listener != null) {
            listener.onScaled(pageIndex, path, key, result);
        }
        // Cleared after one delivery so the task no longer holds the listener.
        listener = null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return scaleBitmap(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Bitmap) o);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Both cancel paths drop the listener, so onScaled is not called after cancellation.
        listener = null;
    }

    @Override
    protected void onCancelled(Object o) {
        cancelWith((Bitmap) o);
    }

    public interface ScaleCallback {
        void onScaled(int pageIndex, String path, String key, Bitmap bitmap);
    }
}
