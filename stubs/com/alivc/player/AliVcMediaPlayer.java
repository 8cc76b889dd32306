/*
 * The real player decodes the stream and renders it onto the given surface. This one keeps the
 * surface unused and drives every callback from a main-looper Handler and an uptime clock, so its
 * state follows timing alone.
 */
package com.alivc.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.aliyun.clientinforeport.AlivcEventPublicParam;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Aliyun native player (com.alivc.player.AliVcMediaPlayer), as on a device
 * without one: no picture or sound, but a position clock. prepare reads the stream's duration and
 * size, then reports prepared; play runs the clock, and reaching the end reports completed (or
 * starts over when circle play is on). Callbacks come on the main thread.
 */
public class AliVcMediaPlayer {
    private static Context appContext;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer.MediaPlayerPreparedListener preparedListener;
    private MediaPlayer.MediaPlayerCompletedListener completedListener;
    private MediaPlayer.MediaPlayerErrorListener errorListener;
    private MediaPlayer.MediaPlayerInfoListener infoListener;
    private MediaPlayer.MediaPlayerVideoSizeChangeListener sizeListener;
    private MediaPlayer.MediaPlayerBufferingUpdateListener bufferingListener;
    private MediaPlayer.MediaPlayerSeekCompleteListener seekListener;
    private MediaPlayer.MediaPlayerStoppedListener stoppedListener;
    private MediaPlayer.MediaPlayerCircleStartListener circleListener;

    private Surface surface;
    private Map<String, Object> tag = new HashMap<>();
    private boolean prepared;
    private boolean playing;
    private boolean firstFrameShown;
    private boolean circlePlay;
    private int duration;
    private int width;
    private int height;
    private int volume = 100;
    private float speed = 1f;
    // The position when the clock last started or stopped, and the uptime it started at.
    private int position;
    private long startedAt;
    // Bumped on every prepare and destroy, so a late metadata read is dropped.
    private int generation;

    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            onEndReached();
        }
    };

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public AliVcMediaPlayer(Context context, Surface surface) {
        if (appContext == null) init(context);
        this.surface = surface;
    }

    /**
     * Reads the stream's duration and video size off the main thread, then reports prepared (and
     * the size), with the clock at startPosition. A missing local file reports an error.
     */
    public void prepare(final String url, final int startPosition, int type, String key, int circleCount) {
        stopClock();
        prepared = false;
        firstFrameShown = false;
        final int gen = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean missing = TextUtils.isEmpty(url) || isLocal(url) && !new File(localPath(url)).exists();
                // A remote or content URL that cannot be read still reports prepared, with
                // duration and size 0, because readMetadata returns zeros rather than null. The
                // real player reports an error for a stream it cannot open.
                final int[] meta = missing ? null : readMetadata(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) return;
                        if (meta == null) {
                            if (errorListener != null) errorListener.onError(
                                    AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE.getCode(), "cannot open " + url);
                            return;
                        }
                        duration = meta[0];
                        width = meta[1];
                        height = meta[2];
                        position = Math.max(0, Math.min(startPosition, duration));
                        prepared = true;
                        if (preparedListener != null) preparedListener.onPrepared();
                        if (bufferingListener != null) bufferingListener.onBufferingUpdateListener(100);
                        if (sizeListener != null && width > 0 && height > 0) sizeListener.onVideoSizeChange(width, height);
                    }
                });
            }
        }).start();
    }

    private static boolean isLocal(String url) {
        return url.startsWith("/") || url.startsWith("file:");
    }

    private static String localPath(String url) {
        return url.startsWith("file:") ? Uri.parse(url).getPath() : url;
    }

    // {duration ms, width, height}; zeros where the stream does not tell.
    private static int[] readMetadata(String url) {
        int[] meta = new int[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (isLocal(url)) {
                retriever.setDataSource(localPath(url));
            } else if (url.startsWith("content:") && appContext != null) {
                retriever.setDataSource(appContext, Uri.parse(url));
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            meta[0] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            meta[1] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            meta[2] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            VcPlayerLog.w("AliVcMediaPlayer", "no metadata for " + url + ": " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return meta;
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void play() {
        if (!prepared || playing) return;
        if (position >= duration) position = 0;
        startClock();
        if (!firstFrameShown) {
            firstFrameShown = true;
            if (infoListener != null) infoListener.onInfo(3, 0);
        }
    }

    public void resume() {
        play();
    }

    public void pause() {
        if (playing) stopClock();
    }

    public void stop() {
        stopClock();
        position = 0;
        if (stoppedListener != null) stoppedListener.onStopped();
    }

    public void destroy() {
        stopClock();
        generation++;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(int msec) {
        if (!prepared) return;
        boolean wasPlaying = playing;
        stopClock();
        position = Math.max(0, Math.min(msec, duration));
        if (wasPlaying) startClock();
        if (seekListener != null) seekListener.onSeekCompleted();
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentPosition() {
        if (!playing) return position;
        // The real player reports where its decoder is. Here the position is worked out from
        // elapsed uptime scaled by speed: from position 2000 at speed 1.5, 2 s later it is 2000 +
        // 3000 = 5000 ms, capped at the duration.
        long elapsed = (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return (int) Math.min(duration, position + elapsed);
    }

    public int getDuration() {
        return duration;
    }

    // Everything counts as buffered once prepared.
    public int getBufferPosition() {
        return prepared ? duration : 0;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public void setPlaySpeed(float speed) {
        if (speed <= 0) return;
        boolean wasPlaying = playing;
        stopClock();
        this.speed = speed;
        if (wasPlaying) startClock();
    }

    public void setVolume(int volume) {
        // Only stored, clamped so 150 gives 100. The real player applies it to the sound, but no
        // sound plays here.
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public int getVolume() {
        return volume;
    }

    public void setCirclePlay(boolean circlePlay) {
        this.circlePlay = circlePlay;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    public void setTag(Map<String, Object> params) {
        if (params != null) tag.putAll(params);
    }

    // 10003 is the playback rate; other properties are not kept and give the caller's default.
    public double getPropertyDouble(int key, double defaultValue) {
        return key == 10003 ? speed : defaultValue;
    }

    public long getPropertyLong(int key, long defaultValue) {
        return defaultValue;
    }

    // The frame is blank: no picture is decoded.
    public Bitmap snapShot() {
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    // Render, network and cache settings: nothing is drawn or fetched, so they have no effect.
    public void setSurfaceChanged() {
    }

    public void setRenderMirrorMode(MediaPlayer.VideoMirrorMode mode) {
    }

    public void setRenderRotate(MediaPlayer.VideoRotate rotate) {
    }

    public void setVideoScalingMode(MediaPlayer.VideoScalingMode mode) {
    }

    public void setTimeout(int timeout) {
    }

    public void setMaxBufferDuration(int durationMs) {
    }

    public void setPlayingCache(boolean enable, String dir, int maxDurationMs, long maxSizeMB) {
    }

    public void setPublicParameter(AlivcEventPublicParam param) {
    }

    public void enableNativeLog() {
        VcPlayerLog.enableLog();
    }

    public void disableNativeLog() {
        VcPlayerLog.disableLog();
    }

    private void startClock() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(endReached);
        // The end is timed, not detected from the stream. With a duration of 8000, position 2000
        // and speed 2, endReached runs 3000 ms later.
        handler.postDelayed(endReached, (long) ((duration - position) / speed));
    }

    private void stopClock() {
        if (playing) position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(endReached);
    }

    private void onEndReached() {
        if (!playing) return;
        if (circlePlay) {
            position = 0;
            startClock();
            if (circleListener != null) circleListener.onCircleStart();
        } else {
            stopClock();
            position = duration;
            if (completedListener != null) completedListener.onCompleted();
        }
    }

    public void setPreparedListener(MediaPlayer.MediaPlayerPreparedListener listener) {
        preparedListener = listener;
    }

    public void setCompletedListener(MediaPlayer.MediaPlayerCompletedListener listener) {
        completedListener = listener;
    }

    public void setErrorListener(MediaPlayer.MediaPlayerErrorListener listener) {
        errorListener = listener;
    }

    public void setInfoListener(MediaPlayer.MediaPlayerInfoListener listener) {
        infoListener = listener;
    }

    public void setVideoSizeChangeListener(MediaPlayer.MediaPlayerVideoSizeChangeListener listener) {
        sizeListener = listener;
    }

    public void setBufferingUpdateListener(MediaPlayer.MediaPlayerBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setSeekCompleteListener(MediaPlayer.MediaPlayerSeekCompleteListener listener) {
        seekListener = listener;
    }

    public void setStoppedListener(MediaPlayer.MediaPlayerStoppedListener listener) {
        stoppedListener = listener;
    }

    public void setCircleStartListener(MediaPlayer.MediaPlayerCircleStartListener listener) {
        circleListener = listener;
    }

    // No sound is decoded, so there is no PCM data to hand on.
    public void setPcmDataListener(MediaPlayer.MediaPlayerPcmDataListener listener) {
    }
}
