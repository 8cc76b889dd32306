/*
 * Stores bitmaps as files, named by key, in the image cache directory on external storage, and
 * reads them back with BitmapFactory. Writes run on the application executor and choose PNG, WEBP
 * or JPEG from the image URL's suffix. Reading a file refreshes its modification time, and
 * construction schedules a trim that deletes the least recently modified files once the directory
 * exceeds 50 MB. Recently read or written files are therefore the last to be removed.
 */
package com.bravano.vvportal.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class DiskBitmapCache {

    /**
     * Trimming runs on the executor, so construction does not wait for the directory to be listed
     * and sorted; any failure is only logged.
     */
    public DiskBitmapCache() {
        super();
        // 清理缓存文件
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    trimCache(FileCacheUtil.getImgCacheDir());
                } catch(Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * 清除缓存文件
     */
    private boolean trimCache(File dir) {
        // A null listing skips the trim but still returns true; false is returned only when
        // storage is not mounted.
        File[] files = dir.listFiles();
        if (files != null) {
            if (!FileCacheUtil.isSdCardMounted()) {
                return false;
            }

            // Sizes are summed in bytes, so the threshold below is 52,428,800 bytes.
            int dirSize = 0;
            for (File file : files) {
                dirSize += file.length();
            }

            if (dirSize > 50 * 1024 * 1024) {
                // Removes 40 percent of the files plus one, rounded down, which never exceeds the
                // file count: 10 files gives (int)(4.0+1) = 5 deletions. Sorting by ascending
                // modification time puts the oldest files first.
                int removeFactor = (int) ((0.4 * files.length) + 1);
                Arrays.sort(files, new LastModifiedComparator());
                int i = 0;
                while (i < removeFactor) {
                    files[i].delete();
                    i++;
                }
            }
        }
        return true;
    }

    /**
     * Updates the time a file was last modified to the current time, if it
     * exists.
     */
    private void touchFile(String filename) {
        // Refreshing the modification time keeps a file at the young end of trimCache's sort.
        File file = new File(filename);
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Returns a cached bitmap. Use {@link #putBitmapToDisk(String, android.graphics.Bitmap, String)} to add one to the cache.
     *
     * @param fileName the file name of the file to be cached
     * @return the bitmap or <CODE>null</CODE> if there is not such image
     */

    public Bitmap getCachedBitmap(String fileName) {
        // Returns null when storage is unmounted, the file is missing or the file cannot be
        // decoded.
        Bitmap bitmap = null;
        if (FileCacheUtil.isSdCardMounted()) {
            String imgCatchDir = FileCacheUtil.getImgCacheDir().getAbsolutePath();
            if (!TextUtils.isEmpty(imgCatchDir)) {
                synchronized (this) {

                    File f = new File(imgCatchDir, fileName);

                    if (f.exists()) {
                        String absPath = f.getAbsolutePath();

                        if (!TextUtils.isEmpty(absPath)) {
                            bitmap = BitmapFactory.decodeFile(absPath);
                        }
                    }

                    // A file that does not decode is deleted so it is not read again; a successful
                    // read marks the file as recently used.
                    if(bitmap == null) {
                        f.delete();
                    } else {
                        touchFile(f.getAbsolutePath());
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Inserts or updates an image in the cache.
     */
    public void putBitmapToDisk(final String name, final Bitmap bitmap, final String imgUrl) {
        // The write is asynchronous, so a getCachedBitmap call made right after this may not find
        // the file yet.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    return;
                }

                boolean isSdCardPresent = FileCacheUtil.isSdCardMounted();

                if (isSdCardPresent) {
                    String imgCatchDir = FileCacheUtil.getImgCacheDir().getAbsolutePath();

                    if (!TextUtils.isEmpty(imgCatchDir)) {
                        synchronized (this) {
                            // An existing file with the same name is truncated and overwritten.
                            File f = new File(imgCatchDir, name);
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(f.getAbsolutePath());
                                Bitmap.CompressFormat format;
                                // The format follows the URL suffix: .png gives PNG, where the
                                // quality 80 is ignored; .webp gives WEBP; anything else gives
                                // JPEG, including a URL with a query string after its extension.
                                if (imgUrl.endsWith(".png")) {
                                    format = Bitmap.CompressFormat.PNG;
                                } else if (imgUrl.endsWith(".webp")) {
                                    format = Bitmap.CompressFormat.WEBP;
                                } else {
                                    format = Bitmap.CompressFormat.JPEG;
                                }
                                bitmap.compress(format, 80, out);
                                out.flush();
                            } catch (IOException e) {
                                ErrorLogger.log(e);
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Compares two files according to their last modified dates.
     */

    private class LastModifiedComparator implements Comparator {
        /**
         * Orders files by ascending modification time, so sorting puts the least recently touched
         * first.
         */
        public int compareLastModified(File one, File two) {
            if (one.lastModified() > two.lastModified()) {
                return 1;
            } else if (one.lastModified() == two.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * the function that is used in sort
         *
         * @param f1 object one
         * @param f2 object two
         * @return >0 one>two ,==0 one==two ,<0 one<two
         */
        @Override
        public int compare(Object f1, Object f2) {
            return compareLastModified((File) f1, (File) f2);
        }
    }
}
