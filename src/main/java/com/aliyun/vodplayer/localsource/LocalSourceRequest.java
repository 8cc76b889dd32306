/*
 * Builds a LocalSourceResult for a source path in the background and reports it through
 * sendSuccessResult with an empty request id. If the path names an existing file,
 * MediaMetadataRetriever supplies the duration, width, height, title and a cover frame. Any other
 * path is treated as a network stream, and its title is taken from the URL's last path segment. An
 * empty source path returns without sending any result.
 */
package com.aliyun.vodplayer.localsource;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.aliyun.vodplayer.core.data.local.model.LocalSourceResult;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.BitmapUtils;

import java.io.File;

public class LocalSourceRequest extends BaseRequest {

    private AliyunLocalSource localSource;
    /**
     * Created afresh in each runInBackground call. loadMetadata writes into it and needs it to be
     * non-null.
     */
    private LocalSourceResult result;

    public LocalSourceRequest(Context context, AliyunLocalSource localSource, OnRequestListener listener) {
        super(context, listener);
        this.localSource = localSource;
    }

    /**
     * Expects result to be set and the source to be an existing file. A RuntimeException, such as
     * one thrown by setDataSource, stops the filling: fields already set keep their values and the
     * rest stay at their defaults. The retriever is released in finally on every path.
     */
    private void loadMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String dataSource = localSource.getSource();
            retriever.setDataSource(dataSource);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds. A missing or non-numeric value makes
            // Integer.valueOf throw, which is caught, so the duration stays 0.
            int duration = 0;
            try {
                duration = Integer.valueOf(durationStr);
            } catch (Exception e) {
            }
            result.duration = duration;
            String videoHeightStr = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int videoHeight = 0;
            if (!TextUtils.isEmpty(videoHeightStr)) {
                try {
                    videoHeight = Integer.valueOf(videoHeightStr);
                } catch (Exception e) {
                }
            }
            result.height = videoHeight;
            String videoWidthStr = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int videoWidth = 0;
            if (!TextUtils.isEmpty(videoWidthStr)) {
                try {
                    videoWidth = Integer.valueOf(videoWidthStr);
                } catch (Exception e) {
                }
            }
            result.width = videoWidth;
            // Title fallback order is the caller's title, then the embedded title tag, then the
            // file name. For example, "/sdcard/v/clip.mp4" with no tag gives "clip.mp4".
            String videoTitle = localSource.getTitle();
            if (TextUtils.isEmpty(videoTitle)) {
                videoTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            }
            if (TextUtils.isEmpty(videoTitle)) {
                videoTitle = new File(dataSource).getName();
            }
            result.title = videoTitle;
            // With no cover from the caller, a frame is grabbed and written by BitmapUtils into
            // the video's own folder, using the title for the name. If no frame is available,
            // coverPath stays empty.
            String coverPath = localSource.getCoverPath();
            if (TextUtils.isEmpty(coverPath)) {
                Bitmap bitmap = retriever.getFrameAtTime();
                if (bitmap != null) {
                    File video = new File(dataSource);
                    coverPath = BitmapUtils.bitmap2File(bitmap, result.title,
                            video.getParentFile().getAbsolutePath());
                }
            }
            result.coverPath = coverPath;
        } catch (RuntimeException ex) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void runInBackground() {
        String dataSource = localSource.getSource();
        // With no source the listener is never called.
        if (TextUtils.isEmpty(dataSource)) return;
        result = new LocalSourceResult();
        // Whether the file exists is the only test that tells a local source from a network one.
        if (new File(dataSource).exists()) {
            loadMetadata();
        } else {//NetWork StreamSources
            result.coverPath = localSource.getCoverPath();
            result.title = localSource.getTitle();
            if (TextUtils.isEmpty(result.title)) {
                int indexOf = dataSource.indexOf('?');
                dataSource = dataSource.substring(0, indexOf >= 0 ? indexOf
                        : dataSource.length());
                int index = dataSource.lastIndexOf('/');
                if (index >= 0) {//截取最后的“/”之后的部分作为title
                    String videoTitle = dataSource.substring(++index, dataSource
                            .length());
                    result.title = videoTitle;
                }
            }
        }
        // Reads the source again because dataSource may have been trimmed; the result keeps the
        // full string, query included.
        result.sourcePath = localSource.getSource();
        // The format is "mp4" whatever the file's real container is.
        result.format = "mp4";
        sendSuccessResult(result, "");
    }
}
