/*
 * Checks that ImageCacheAdapter finds a bitmap put under a size-prefixed URL when it is looked up
 * by the bare URL. It also checks that the bitmap is written through the app's executor to the
 * disk cache, and that a URL never put gives null.
 */
package com.bravano.vvportal.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.HashUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheAdapterTest {

    /**
     * A 4×4 bitmap erased to solid red, so any pixel read back after the disk round trip, such as
     * (1, 1), must be Color.RED.
     */
    private Bitmap red() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    @Test
    public void aWrappedUrlSharesTheBareUrlsEntryAndTheImageReachesDisk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageCacheAdapter cache = new ImageCacheAdapter();
        Bitmap bitmap = red();
        cache.putBitmap("#W300#H200http://files.test/cover.png", bitmap);
        assertSame(bitmap, cache.getBitmap("http://files.test/cover.png"));

        // The disk write runs on the app's executor, so shutting it down and waiting up to five
        // seconds lets the write finish before the file is looked for; the cast needs that
        // executor to be an ExecutorService.
        ExecutorService executor = (ExecutorService) VVPApplication.instance.executor;
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The key is the MD5 of the bare URL, not of the URL with the #W300#H200 prefix, so the
        // file is only found if the prefix is dropped before the key is made.
        String key = HashUtil.getStringMd5("http://files.test/cover.png");
        assertTrue(new File(FileCacheUtil.getImgCacheDir(), key).isFile());
        Bitmap fromDisk = VVPApplication.instance.diskCache.getCachedBitmap(key);
        assertNotNull(fromDisk);
        assertEquals(Color.RED, fromDisk.getPixel(1, 1));
    }

    @Test
    public void aMissingImageIsNull() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(new ImageCacheAdapter().getBitmap("http://files.test/none.png"));
    }
}
