package com.bravano.vvportal.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.SafetyFile.StsFSCNativeClass;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and image-file helpers. Protected book files (page images, link media, lyrics, book texts)
 * are read through the file-protection library's decryption (StsFSCNativeClass).
 */
public class FileUtil {

    // Goes down while a folder holds a single entry that is itself a folder, so an archive
    // wrapped in one top folder gives the folder with its files.
    public static String getDeepestFilePath(File dir) {
        File current = dir;
        File[] children = current.listFiles();
        // This stops at a folder with zero or several entries, or whose one entry is a file. A
        // folder that cannot be listed (listFiles gives null) is returned as it is.
        while (children != null && children.length == 1 && children[0].isDirectory()) {
            current = children[0];
            children = current.listFiles();
        }
        return current.getAbsolutePath();
    }

    // The whole file as UTF-8 text; a missing file throws FileNotFoundException.
    public static String readFileText(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        // Bytes are decoded only after the whole file is read, so a multi-byte character split
        // across two 8192-byte reads stays whole.
        return new String(out.toByteArray(), "UTF-8");
    }

    // Copies the stream to the file at path, making its folder; the caller closes the stream.
    public static void writeStreamToFile(InputStream in, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; a folder that could not be made shows up as
        // FileNotFoundException from FileOutputStream.
        if (parent != null && !parent.exists()) parent.mkdirs();
        // An existing file at path is overwritten, not appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    // Largest power of two that keeps both sides at least the requested size.
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Example: 4000×3000 asked for 1000×750. Halves are 2000×1500, so 1 goes to 2, then to
            // 4, and stops at 8 (500 < 1000); the result is 4, which gives exactly 1000×750.
            // Requested sizes are expected to be positive.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // The image type read from the file's header, e.g. "image/gif"; null when it is no image.
    public static String getImageMimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    public static boolean isFileExists(String path) {
        // A null or empty path is false without touching the file system; a folder at path counts
        // as existing.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    // A blank white page for pages that cannot be decoded.
    public static Bitmap getBlankPageBitmap() {
        // One white pixel, so it costs 4 bytes of pixels whatever the page size.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    // The protected text file at path, decrypted with the app's file key into a copy beside it
    // ("<path>.decode") that the caller deletes; a missing file throws FileNotFoundException.
    public static File getDecodedFile(String path) throws IOException {
        // Keep the table unchanged; the key it yields has to match the one the text files were
        // protected with.
        String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
        // The copy lands beside the source, so that folder must be writable; an earlier copy there
        // is overwritten.
        File decoded = new File(path + ".decode");
        writeBytes(decoded, decrypt(readBytes(new File(path)), key));
        return decoded;
    }

    // The path a book file is used at in its unpacked form, e.g. the book's font folder, which
    // FontManager.ensureFontReady unpacks from "<path>.zip".
    public static String getDecodedFile(File file) {
        // Nothing is decrypted or unpacked here; the absolute path is returned as it is.
        return file.getAbsolutePath();
    }

    // Like decryptFile, but a copy already in the media cache is used again.
    public static String decryptToCache(int bookId, String path, String key) {
        if (TextUtils.isEmpty(path)) return null;
        File cached = decryptedCopy(bookId, path);
        // Any file already under the cached name is reused, whatever key is passed. decryptFile
        // deletes a copy whose write failed, so such a copy does not stay behind to be reused.
        return cached.isFile() ? cached.getAbsolutePath() : decryptFile(bookId, path, key);
    }

    // Decrypts the protected file at path into the book's media cache (emptied by
    // MediaCacheManager) and gives the copy's path; null when it is missing or cannot be copied.
    public static String decryptFile(int bookId, String path, String key) {
        // A missing path gives null before any cache file is made.
        if (!isFileExists(path)) return null;
        File copy = decryptedCopy(bookId, path);
        try {
            // An earlier copy under the same name is overwritten.
            writeBytes(copy, decrypt(readBytes(new File(path)), key));
            return copy.getAbsolutePath();
        } catch (IOException e) {
            ErrorLogger.log(e);
            // A half-written copy is removed, so decryptToCache cannot reuse it.
            copy.delete();
            return null;
        }
    }

    // The protected image at path, decrypted and sampled down to about the requested size; null
    // when it is missing or no image.
    public static Bitmap decodeEncryptedSampledBitmap(String path, String key, int reqWidth, int reqHeight) {
        if (!isFileExists(path)) return null;
        byte[] data;
        try {
            // The whole file is held in memory twice, read and decrypted, so a large image costs
            // that much heap.
            data = decrypt(readBytes(new File(path)), key);
        } catch (IOException e) {
            ErrorLogger.log(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size. For bytes that are no image, outWidth and outHeight
        // stay -1, the sample size comes out 1, and the second pass returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        // This must be cleared, or the second decode returns no pixels either.
        options.inJustDecodeBounds = false;
        // Both passes decode the same bytes, so the file is read and decrypted only once.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // Stores a rendered page as PNG for decodeEncryptedSampledBitmap. The protection library
    // offers decryption only, and its stand-in passes bytes through, so the bytes are written as
    // they are and key is not applied here. A failed write leaves no file.
    public static void saveEncryptedBitmap(String path, Bitmap bitmap, String key) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(path);
        try {
            writeBytes(file, png.toByteArray());
        } catch (IOException e) {
            ErrorLogger.log(e);
            file.delete();
        }
    }

    // One copy per source file: <media cache>/md5(path).
    private static File decryptedCopy(int bookId, String path) {
        // The name depends on the path only, not on the file's contents or the key, so a replaced
        // source keeps its old cached copy under decryptToCache.
        return new File(FileCacheUtil.getMediaCacheDir(bookId), FileCacheUtil.getHashedName(path));
    }

    private static byte[] decrypt(byte[] data, String key) {
        // The output length is whatever the native call returns and may differ from data.length.
        return StsFSCNativeClass.getDeCryptData(data, data.length, key);
    }

    private static byte[] readBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        return out.toByteArray();
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only -1 ends the loop; a read of 0 bytes just goes round again.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
