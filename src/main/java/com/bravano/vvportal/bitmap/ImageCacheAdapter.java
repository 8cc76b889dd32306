/*
 * Two-level Volley image cache keyed by the MD5 of the image URL. A lookup tries the application
 * memory cache first; on a miss it tries the disk cache and copies any disk hit back into memory.
 * A store writes to both levels. Before hashing, the URL is trimmed to its embedded http part, so
 * a prefixed key and the plain URL share one entry.
 */
package com.bravano.vvportal.bitmap;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util2.HashUtil;

public class ImageCacheAdapter implements ImageLoader.ImageCache {

    private void cacheBitmap(Bitmap bitmap, String md5Url) {
        VVPApplication.instance.memoryCache.putBitmap(md5Url, bitmap);
    }

    // drops any prefix in front of an embedded http url
    private String extractHttpUrl(String url){
        return (!url.startsWith("http") && url.contains("http")) ? url.substring(url.indexOf("http")) : url;
    }

    @Override
    public Bitmap getBitmap(String httpUrl) {
        String md5Url = HashUtil.getStringMd5(extractHttpUrl(httpUrl));
        Bitmap bm;
        bm = VVPApplication.instance.memoryCache.getBitmap(md5Url);
        if (bm == null) {
            bm = VVPApplication.instance.diskCache.getCachedBitmap(md5Url);
            if (bm != null) {
                cacheBitmap(bm, md5Url);
            }
        }
        return bm;
    }

    @Override
    public void putBitmap(String httpUrl, Bitmap bitmap) {
        // Null bitmaps are ignored. Any exception from hashing or caching is logged and swallowed,
        // so a failed store never reaches the image loader.
        if (bitmap == null) return;
        try {
            String md5Url = HashUtil.getStringMd5(extractHttpUrl(httpUrl));
            VVPApplication.instance.memoryCache.putBitmap(md5Url, bitmap);
            // The disk entry also receives the raw URL, prefix included.
            VVPApplication.instance.diskCache.putBitmapToDisk(md5Url, bitmap, httpUrl);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

}
