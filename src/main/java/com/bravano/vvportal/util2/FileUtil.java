package com.bravano.vvportal.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and image-file helpers.
 */
public class FileUtil {

    // Goes down while a folder holds a single entry that is itself a folder, so an archive
    // wrapped in one top folder gives the folder with its files.
    public static String getDeepestFilePath(File dir) {
        File current = dir;
        File[] children = current.listFiles();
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
        return new String(out.toByteArray(), "UTF-8");
    }

    // Copies the stream to the file at path, making its folder; the caller closes the stream.
    public static void writeStreamToFile(InputStream in, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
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
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // The image type read from the file's header, e.g. "image/gif"; null when it is no image.
    public static String getImageMimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    // A blank white page for pages that cannot be decoded.
    public static Bitmap getBlankPageBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
