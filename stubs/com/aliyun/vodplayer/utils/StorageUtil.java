package com.aliyun.vodplayer.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Stand-in for the Aliyun downloader's storage helper (com.aliyun.vodplayer.utils.StorageUtil):
 * free space in KB of the external and the internal storage; 0 when it cannot be read.
 */
public class StorageUtil {
    // Free space below which no download starts, and the least a download may leave, in KB.
    public static final long MIN_STORAGE_SIZE = 100 * 1024;
    public static final long MINIST_STORAGE_SIZE = 50 * 1024;

    public static boolean isExternalMemoryPath(String path) {
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path != null && path.startsWith(external);
    }

    public static long getAvailableExternalMemorySize() {
        return availableKb(Environment.getExternalStorageDirectory().getPath());
    }

    public static long getAvailableInternalMemorySize() {
        return availableKb(Environment.getDataDirectory().getPath());
    }

    private static long availableKb(String path) {
        try {
            return new StatFs(path).getAvailableBytes() / 1024;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
