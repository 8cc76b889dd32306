package com.aliyun.vodplayer.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the Aliyun player's bitmap helper (com.aliyun.vodplayer.utils.BitmapUtils).
 */
public class BitmapUtils {

    // Saves the bitmap as dir/name.jpg; the file's path, or null when it cannot be written.
    public static String bitmap2File(Bitmap bitmap, String name, String dir) {
        File file = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
