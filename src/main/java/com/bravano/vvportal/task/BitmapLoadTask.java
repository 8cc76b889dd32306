package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final String imageUrl;
    private final String cacheKey;
    private BitmapCallback callback;

    public BitmapLoadTask(String imageUrl, String cacheKey, BitmapCallback callback) {
        this.imageUrl = imageUrl;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    /**
     * Only reads the in-memory cache; nothing is fetched from imageUrl here. Returns null if
     * either the URL or the key is empty, or on a cache miss.
     */
    protected Bitmap loadBitmap(Void... voids) {
        Bitmap result = null;
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(cacheKey)) {
            result = VVPApplication.instance.memoryCache.getBitmap(cacheKey);
        }
        return result;
    }

    protected void deliverBitmap(Bitmap result) {
        if (callback != null) {
            callback.onBitmapLoaded(result, imageUrl, cacheKey);
        }
        // Cleared after delivery so the task keeps no reference to the caller and reports at most
        // once.
        callback = null;
    }

    protected void cancelWith(Bitmap result) {
        super.onCancelled(result);
        callback = null;
    }

    @Override
    protected Bitmap doInBackground(Void[] objects) {
        return loadBitmap(objects);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task drops its callback, so onBitmapLoaded is never called for it.
        callback = null;
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        cancelWith(bitmap);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap, String url, String cacheKey);
    }
}
