/*
 * Declares the player's calls: four prepareAsync overloads, one per source type, then playback,
 * quality, render, cache and logging calls. It also declares the player's states, its mirror,
 * rotation and scaling settings, and one listener interface per callback.
 */
package com.aliyun.vodplayer.media;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.aliyun.clientinforeport.AlivcEventPublicParam;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import cn.touchv.aj37cv1.R;

/**
 * Stand-in for the Aliyun VOD player's interface (com.aliyun.vodplayer.media.IAliyunVodPlayer),
 * which the tree's core.VodPlayerImpl implements: the player's calls, states, render settings and
 * callbacks.
 */
public interface IAliyunVodPlayer {

    enum PlayerState {
        Idle, Prepared, Started, Paused, Stopped, Completed, Replay, ChangeQuality, Released, Error
    }

    enum VideoMirrorMode {
        VIDEO_MIRROR_MODE_NONE, VIDEO_MIRROR_MODE_HORIZONTAL, VIDEO_MIRROR_MODE_VERTICAL
    }

    enum VideoRotate {
        /**
         * Each rotation carries its angle in degrees, which getRotate returns; for example,
         * ROTATE_270 gives 270.
         */
        ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

        private final int degrees;

        VideoRotate(int degrees) {
            this.degrees = degrees;
        }

        public int getRotate() {
            return degrees;
        }
    }

    enum VideoScalingMode {
        VIDEO_SCALING_MODE_SCALE_TO_FIT, VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnErrorListener {
        void onError(int what, int extra, String msg);
    }

    interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    interface OnRePlayListener {
        void onReplaySuccess();
    }

    interface OnAutoPlayListener {
        void onAutoPlayStarted();
    }

    interface OnStoppedListener {
        void onStopped();
    }

    interface OnPcmDataListener {
        void onPcmData(byte[] data, int size);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    interface OnCircleStartListener {
        void onCircleStart();
    }

    interface OnLoadingListener {
        void onLoadStart();

        void onLoadEnd();

        void onLoadProgress(int percent);
    }

    interface OnFirstFrameStartListener {
        void onFirstFrameStart();
    }

    interface OnChangeQualityListener {
        // The reasons a switch fails, as string resources.
        int MSG_SAME_QUALITY = R.string.alivc_quality_same;
        int MSG_NO_PALYER = R.string.alivc_quality_no_player;
        int MSG_PLAYER_STATE_WRONG = R.string.alivc_quality_wrong_state;

        void onChangeQualitySuccess(String quality);

        void onChangeQualityFail(int code, String msg);
    }

    void setThreadExecutorService(ExecutorService executorService);

    void setUiPlayer(boolean isUi);

    void prepareAsync(AliyunPlayAuth playAuth);

    void prepareAsync(AliyunLocalSource localSource);

    void prepareAsync(AliyunVidSource vidSource);

    void prepareAsync(AliyunVidSts vidSts);

    void setRenderRotate(VideoRotate rotate);

    void setRenderMirrorMode(VideoMirrorMode mirrorMode);

    void start();

    void pause();

    void resume();

    void stop();

    void seekTo(int position);

    void setNetworkTimeout(int timeout);

    long getCurrentPosition();

    long getDuration();

    int getBufferingPosition();

    PlayerState getPlayerState();

    void setMuteMode(boolean mute);

    int getVolume();

    void setVolume(int volume);

    void reset();

    void release();

    void replay();

    AliyunMediaInfo getMediaInfo();

    void setAutoPlay(boolean autoPlay);

    void setCirclePlay(boolean circlePlay);

    boolean isPlaying();

    String getCurrentQuality();

    void changeQuality(String quality);

    void changeQuality(String quality, AliyunPlayAuth playAuth);

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder holder);

    void setPlayingCache(boolean isCache, String saveDir, int expireDurationMs, long maxCacheSizeMB);

    void setPlaySpeed(float speed);

    void setScreenBrightness(int brightness);

    int getScreenBrightness();

    int getVideoWidth();

    int getVideoHeight();

    void setMaxBufferDuration(int durationMs);

    void setPublicParam(AlivcEventPublicParam param);

    void surfaceChanged();

    Bitmap snapShot();

    void setVideoScalingMode(VideoScalingMode mode);

    Map<String, String> getAllDebugInfo();

    void enableNativeLog();

    void disableNativeLog();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnRePlayListener(OnRePlayListener listener);

    void setOnAutoPlayListener(OnAutoPlayListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnStoppedListner(OnStoppedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnPcmDataListener(OnPcmDataListener listener);

    void setOnCircleStartListener(OnCircleStartListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnChangeQualityListener(OnChangeQualityListener listener);

    void setOnLoadingListener(OnLoadingListener listener);

    void setOnFirstFrameStartListener(OnFirstFrameStartListener listener);
}
