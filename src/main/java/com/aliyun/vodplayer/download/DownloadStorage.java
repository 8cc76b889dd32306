/*
 * Static helpers for download metadata: they build save paths, write media info records and test
 * free space. Every helper resolves its directory from AliyunDownloadManager's save directory for
 * the given context. The free-space checks read either external or internal storage, depending on
 * which one holds that directory.
 */
package com.aliyun.vodplayer.download;

import android.content.Context;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.utils.StorageUtil;

/**
 * 下载业务数据的持久化调用.
 */
public class DownloadStorage {

    private static final String TAG = DownloadStorage.class.getSimpleName();

    /**
     * 加载DownloadMediaInfo保存路径.
     * @param context 上下文
     * @return DownloadMediaInfo存储的文件夹
     */
    public static String getSaveDir2(Context context) {
        // The directory is read on every call, so a change to the manager's save directory affects
        // later paths and checks.
        return AliyunDownloadManager.getInstance(context).getSaveDir();
    }

    public static void saveMediaInfo(AliyunDownloadMediaInfo info,Context context) {

        // A new DownloadInfoStore over the save directory is created for each save.
        DownloadInfoStore infoStore = new DownloadInfoStore(DownloadStorage.getSaveDir2(context));

        infoStore.save(info);
    }

    /**
     * 根据vid建立一个错误状态的AliyunDownloadMediaInfo
     *
     * @param vid 视频id
     * @return 错误状态的下载信息
     */
    public static AliyunDownloadMediaInfo createErrorInfo(String vid) {
        // Builds an Error-state record with progress 0 and no save path; the title is never set,
        // so the log prints whatever the default title is.
        AliyunDownloadMediaInfo mediaInfo = new AliyunDownloadMediaInfo();
        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
        mediaInfo.setProgress(0);
        mediaInfo.setSavePath(null);
        mediaInfo.setVid(vid);
        VcPlayerLog.d(TAG,"newErrorDownloadMediaInfoByVid ..title = " + mediaInfo.getTitle());
        return mediaInfo;
    }

    public static String buildSavePath(AliyunDownloadMediaInfo mediaInfo,Context context) {
        // Joins directory, vid, quality and format with "_" and always appends ".mp4"; for
        // example, dir "/d", vid "v1", quality "HD", format "m3u8" gives "/d/v1_HD_m3u8.mp4".
        // Tracks sharing vid, quality and format therefore map to the same file.
        String path = getSaveDir2(context) + '/'
                + mediaInfo.getVid() + '_'
                + mediaInfo.getQuality() + '_'
                + mediaInfo.getFormat() + ".mp4";
        return path;
    }

    /**
     * A free-space reading of 0 or less returns false; otherwise the result is true only below
     * MIN_STORAGE_SIZE.
     */
    public static boolean isStorageInsufficient(Context context) {
        long freeSpace = 0;
        if (StorageUtil.isExternalMemoryPath(DownloadStorage.getSaveDir2(context))) {
            freeSpace = StorageUtil.getAvailableExternalMemorySize();
        } else {
            freeSpace = StorageUtil.getAvailableInternalMemorySize();
        }
        if (freeSpace > 0 && freeSpace < StorageUtil.MIN_STORAGE_SIZE) {
            return true;
        }
        return false;
    }

    /**
     * Subtracts the space the unfinished part of the download is expected to need; as in the other
     * overload, a reading of 0 or less returns false.
     */
    public static boolean isStorageInsufficient(Context context, DownloadSizeEstimate estimate) {
        long freeSpace = 0;
        if (StorageUtil.isExternalMemoryPath(DownloadStorage.getSaveDir2(context))) {
            freeSpace = StorageUtil.getAvailableExternalMemorySize();
        } else {
            freeSpace = StorageUtil.getAvailableInternalMemorySize();
        }
        if (freeSpace > 0) {
            // Multiplies before dividing so that integer truncation happens once. For example,
            // progress 40 and size 1024000 give 60 * 1024000 / 102400 = 600, so free space 10000
            // becomes 9400.
            long estimateFreeSpace = freeSpace -
                (100 - estimate.getProgress()) * estimate.getSize() / (100 * 1024); // 预测剩余存储空间
            // Uses <= against MINIST_STORAGE_SIZE, whereas the overload without an estimate uses <
            // against MIN_STORAGE_SIZE.
            if (estimateFreeSpace <= StorageUtil.MINIST_STORAGE_SIZE) {
                return true;
            }
        }
        return false;
    }


}
