/*
 * Wraps one native AliVcMediaPlayer for on-demand video, creating it on the first prepare and
 * tearing it down on destroy. Surface, public parameters, cache, loop, mirror and rotation
 * settings are kept in fields, so they can be set before a player exists; initPlayer pushes them
 * into each new player, and their setters also forward at once when a player is alive. Native
 * callbacks are relayed to IAliyunVodPlayer listeners held in fields, which can be replaced at any
 * time. The expected order is setPlaySource, optional setters, prepare, then play, pause, seek or
 * stop, and destroy last. While no player exists, playback operations do nothing and getters
 * return zero or null.
 */
package com.aliyun.vodplayer.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.AliyunErrorCode;
import com.alivc.player.MediaPlayer;
import com.alivc.player.TBMPlayer;
import com.alivc.player.VcPlayerLog;
import com.aliyun.clientinforeport.AlivcEventPublicParam;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;

import java.lang.ref.WeakReference;
import java.util.Map;

public class VodPlayerCore {
    private static final String tag = VodPlayerCore.class.getSimpleName();
    /**
     * Shared by every instance. It is read only in initPlayer, so toggling it affects only players
     * created afterwards, not one already running.
     */
    private static boolean nativeLogEnabled = false;
    public static void enableLog() {
        nativeLogEnabled = true;
    }
    public static void disableLog() {
        nativeLogEnabled = false;
    }

    private Context context = null;

    private AliVcMediaPlayer player = null;
    /**
     * Passed to the native prepare as its type argument; nothing else in the class assigns it.
     */
    private int type = 1;
    private String url = null;
    /**
     * The key and circleCount are filled by setPlaySource. Encrypted tracks get values derived
     * from TBMPlayer; other tracks get a null key and a count of 10. Both reach the player only at
     * the next prepare.
     */
    private String key = null;
    private int circleCount = 10;
    private Surface surface = null;
    /**
     * Consumed by a single prepare and then reset to 0, so it applies to one preparation only.
     */
    private int startPosition = 0;

    /**
     * Cache settings are kept here only when setPlayingCache is called before a player exists.
     * initPlayer applies them only if cacheEnabled is true.
     */
    private boolean cacheEnabled = false;
    private String cacheDir = null;
    private int cacheDuration = 0;
    private long cacheSize = 0;

    private boolean circlePlay = false;

    AlivcEventPublicParam publicParam = null;

    /**
     * Native player initialisation happens once per core, before any AliVcMediaPlayer is
     * constructed in initPlayer.
     */
    public VodPlayerCore(Context context){
        this.context = context;
        AliVcMediaPlayer.init(context);
    }


    /**
     * Each native callback reads these fields when its event fires, so a replaced or nulled
     * listener takes effect on the next event without rebuilding the player.
     */
    private IAliyunVodPlayer.OnVideoSizeChangedListener videoSizeChangedListener = null;
    private IAliyunVodPlayer.OnBufferingUpdateListener bufferingUpdateListener = null;
    private IAliyunVodPlayer.OnSeekCompleteListener seekCompleteListener = null;
    private IAliyunVodPlayer.OnCompletionListener completionListener = null;
    private IAliyunVodPlayer.OnPreparedListener preparedListener = null;
    private IAliyunVodPlayer.OnErrorListener errorListener = null;
    private IAliyunVodPlayer.OnInfoListener infoListener = null;
    private IAliyunVodPlayer.OnStoppedListener stoppedListener = null;
    private IAliyunVodPlayer.OnPcmDataListener pcmDataListener = null;
    private IAliyunVodPlayer.OnCircleStartListener circleStartListener = null;

    /**
     * Reached only through PcmDataForwarder; the PCM buffer and length are passed through as
     * received.
     */
    private void dispatchPcmData(byte[] data, int len) {
        if (pcmDataListener != null) {
            pcmDataListener.onPcmData(data, len);
        }
    }


    /**
     * Builds the native player from the current surface and public parameters, wires every
     * callback, then replays the stored settings. It is called only from preparePlayer when player
     * is null.
     */
    private void initPlayer() {
        VcPlayerLog.d(tag, "initAlivcMediaPlayer surface = " + surface);
        player = new AliVcMediaPlayer(context, surface);
        player.setPublicParameter(publicParam);

        player.setVideoSizeChangeListener(new MediaPlayer.MediaPlayerVideoSizeChangeListener() {
            @Override
            public void onVideoSizeChange(int width, int height) {
                // The field is read once into a local, so a concurrent set to null between the
                // check and the call cannot cause a NullPointerException. The other callbacks use
                // the same pattern.
                IAliyunVodPlayer.OnVideoSizeChangedListener listener = videoSizeChangedListener;
                if (listener != null) {
                    listener.onVideoSizeChanged(width, height);
                }
            }
        });

        player.setBufferingUpdateListener(new MediaPlayer.MediaPlayerBufferingUpdateListener() {
            @Override
            public void onBufferingUpdateListener(int percent) {
                IAliyunVodPlayer.OnBufferingUpdateListener listener = bufferingUpdateListener;
                if (listener != null) {
                    listener.onBufferingUpdate(percent);
                }
            }
        });

        player.setSeekCompleteListener(new MediaPlayer.MediaPlayerSeekCompleteListener() {
            @Override
            public void onSeekCompleted() {
                IAliyunVodPlayer.OnSeekCompleteListener listener = seekCompleteListener;
                if (listener != null) {
                    listener.onSeekComplete();
                }
            }
        });

        player.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
            @Override
            public void onCompleted() {
                IAliyunVodPlayer.OnCompletionListener listener = completionListener;
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });

        player.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                IAliyunVodPlayer.OnPreparedListener listener = preparedListener;
                if (listener != null) {
                    listener.onPrepared();
                }

            }
        });

        player.setErrorListener(new MediaPlayer.MediaPlayerErrorListener() {
            @Override
            public void onError(int code, String errorStr) {
                IAliyunVodPlayer.OnErrorListener listener = errorListener;
                if (listener != null) {
                    // The single native error code is passed as both the first and second
                    // arguments of the listener.
                    listener.onError(code, code, errorStr);
                }
            }
        });

        player.setInfoListener(new MediaPlayer.MediaPlayerInfoListener() {
            @Override
            public void onInfo(int arg0, int arg1) {
                IAliyunVodPlayer.OnInfoListener listener = infoListener;
                if (listener != null) {
                    listener.onInfo(arg0, arg1);
                }
            }
        });

        player.setStoppedListener(new MediaPlayer.MediaPlayerStoppedListener() {
            @Override
            public void onStopped() {
                IAliyunVodPlayer.OnStoppedListener listener = stoppedListener;
                if (listener != null) {
                    listener.onStopped();
                }
            }
        });

        // These two callbacks go through static forwarders that hold the core weakly, unlike the
        // anonymous classes above, which keep an implicit strong reference to it.
        player.setCircleStartListener(new CircleStartForwarder(this));
        player.setPcmDataListener(new PcmDataForwarder(this));

        if (nativeLogEnabled) {
            player.enableNativeLog();
        }else {
            player.disableNativeLog();
        }

        if (cacheEnabled) {
            player.setPlayingCache(true, cacheDir, cacheDuration, cacheSize);
        }

        player.setCirclePlay(circlePlay);

        // These go through the public setters, which now see a non-null player and convert the
        // stored values to the native enums.
        setMirrorMode(mirrorMode);
        setRotate(rotate);
    }

    /**
     * It holds the core through a WeakReference, so the native player's reference to this listener
     * does not keep the core reachable. Once the core is collected, PCM callbacks are silently
     * dropped.
     */
    private static class PcmDataForwarder implements MediaPlayer.MediaPlayerPcmDataListener {
        private WeakReference<VodPlayerCore> playerRef;
        public PcmDataForwarder(VodPlayerCore player) {
            playerRef = new WeakReference<VodPlayerCore>(player);
        }
        @Override
        public void onPcmData(byte[] data, int len) {
            VodPlayerCore player = playerRef.get();
            if (player != null) {
                player.dispatchPcmData(data, len);
            }
        }
    }

    private void dispatchCircleStart() {
        IAliyunVodPlayer.OnCircleStartListener listener = circleStartListener;
        if (listener != null) {
            listener.onCircleStart();
        }
    }

    /**
     * Same weak-reference relay as PcmDataForwarder, here for loop-restart events.
     */
    private static class CircleStartForwarder implements MediaPlayer.MediaPlayerCircleStartListener {
        private WeakReference<VodPlayerCore> playerRef;
        public CircleStartForwarder(VodPlayerCore player) {
            playerRef = new WeakReference<VodPlayerCore>(player);
        }
        @Override
        public void onCircleStart() {
            VodPlayerCore player = playerRef.get();
            if (player != null) {
                player.dispatchCircleStart();
            }
        }
    }


    /**
     * Detaches the listener fields below, then destroys the native player and nulls it. A later
     * prepare builds a fresh player from the stored settings.
     */
    private void releasePlayer() {
        videoSizeChangedListener = null;
        bufferingUpdateListener = null;
        seekCompleteListener = null;
        completionListener = null;
        preparedListener = null;
        errorListener = null;
        infoListener = null;
        stoppedListener = null;

        if (player != null) {
            VcPlayerLog.w(tag, "innerDestroy start");
            player.destroy();
            player = null;
            VcPlayerLog.w(tag, "innerDestroy end");
        }
    }

    private void stopPlayer() {
        if (player != null) {
            VcPlayerLog.d(tag, "innerStop");
            player.stop();
        }
    }

    private void pausePlayer() {
        if (player != null) {
            VcPlayerLog.d(tag, "innerPause");
            player.pause();
        }
    }

    /**
     * If the native player already reports it is playing, resume is called; otherwise play is
     * called.
     */
    private void playOrResume() {
        if (player != null) {
            VcPlayerLog.d(tag, "innerPlay");
            if (player.isPlaying()) {
                player.resume();
            }else {
                player.play();
            }
        }
    }

    private void resumePlayer() {
        if (player != null) {
            VcPlayerLog.d(tag, "innerResume");
            player.resume();
        }
    }

    /**
     * Forwarded only to a live player; nothing is remembered for a later one.
     */
    public void notifySurfaceChanged() {
        if (player != null) {
            player.setSurfaceChanged();
        }
    }

    /**
     * Creates the player on demand and then prepares it. For example, setStartPosition(5000)
     * followed by prepare() starts at 5000 and resets startPosition to 0, so a second prepare
     * starts at 0. The url, key and circleCount must already be set by setPlaySource.
     */
    private void preparePlayer() {
        if (player == null) {
            initPlayer();
        }
        VcPlayerLog.d(tag, "innerPrepare， key = " + key);
        player.prepare(url, startPosition, type, key, circleCount);
        startPosition = 0;
    }

    /**
     * The type parameter here shadows the type field; it is passed straight to the native property
     * query.
     */
    public double getDoubleProperty(int type, double param1) {
        return player != null ? player.getPropertyDouble(type, param1) : 0;
    }

    public long getLongProperty(int type, long param1) {
        return player != null ? player.getPropertyLong(type, param1) : 0;
    }

    /**
     * Like the other accessors, this has a null guard. It returns null if called before prepare()
     * or after destroy().
     */
    public Bitmap snapShot() {
        return player == null ? null : player.snapShot();
    }

    /**
     * Converts the 0–1 scale to the native integer scale by multiplying by 100 and truncating. For
     * example, 0.5 becomes 50 and 0.333 becomes 33.
     */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume((int)(volume * 100));
        }
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * The surface is also stored, so a player created later by initPlayer is constructed with it.
     */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            VcPlayerLog.d(tag, "setVideoSurface surface = " + surface);
            player.setVideoSurface(surface);
        }
    }

    public void setPublicParam(AlivcEventPublicParam param) {
        this.publicParam = param;
        if (player != null) {
            player.setPublicParameter(publicParam);
        }
    }

    /**
     * Only records the source and does not touch a running player; the track must be non-null
     * because it is dereferenced at once. For encrypted tracks the key and loop count are derived
     * from playAuth, the video id and the track's key parameter.
     */
    public void setPlaySource(MediaTrack track, String playAuth ) {
        url = track.getUrl();
        if (track.isEncrypted()) {
            String vitdeoId = track.getVideoId();
            key = TBMPlayer.getKey(playAuth, vitdeoId, track.getKeyParam());
            circleCount = TBMPlayer.getCircleCount(playAuth, vitdeoId, "");
        } else {
            key = null;
            circleCount = 10;
        }
    }
    public void setBufferingUpdateListener(IAliyunVodPlayer.OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    public void setCircleStartListener(IAliyunVodPlayer.OnCircleStartListener listener) {
        this.circleStartListener = listener;
    }

    public void setCompletionListener(IAliyunVodPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setErrorListener(IAliyunVodPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setInfoListener(IAliyunVodPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setPcmDataListener(IAliyunVodPlayer.OnPcmDataListener listener) {
        this.pcmDataListener = listener;
    }

    public void setPreparedListener(IAliyunVodPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setSeekCompleteListener(IAliyunVodPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    public void setStoppedListener(IAliyunVodPlayer.OnStoppedListener listener) {
        this.stoppedListener = listener;
    }

    public void setVideoSizeChangedListener(IAliyunVodPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    private int errorCode = AliyunErrorCode.ALIVC_SUCCESS.getCode();

    private IAliyunVodPlayer.VideoMirrorMode mirrorMode = IAliyunVodPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_NONE;
    /**
     * Maps by ordinal position, not by name. An IAliyunVodPlayer mode whose ordinal matches the
     * native HORIZONTAL ordinal becomes HORIZONTAL, and any ordinal with no native match falls
     * back to NONE. The mode is stored first, so initPlayer can reapply it.
     */
    public void setMirrorMode(IAliyunVodPlayer.VideoMirrorMode mode) {
        this.mirrorMode = mode;
        if (player != null) {
            MediaPlayer.VideoMirrorMode playerMode;
            if (mode.ordinal() == MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_NONE.ordinal()) {
                playerMode = MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_NONE;
            }else if (mode.ordinal() == MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_HORIZONTAL.ordinal()) {
                playerMode = MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_HORIZONTAL;
            }else if (mode.ordinal() == MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_VERTICAL.ordinal()) {
                playerMode = MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_VERTICAL;
            }else {
                playerMode = MediaPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_NONE;
            }
            player.setRenderMirrorMode(playerMode);
        }
    }


    private IAliyunVodPlayer.VideoRotate rotate = IAliyunVodPlayer.VideoRotate.ROTATE_0;
    /**
     * Maps by the numeric rotation value, not by ordinal. A value equal to the native ROTATE_90
     * value selects ROTATE_90, and any unmatched value falls back to ROTATE_0. The value is stored
     * so initPlayer can reapply it.
     */
    public void setRotate(IAliyunVodPlayer.VideoRotate degree) {
        this.rotate = degree;
        if (player != null) {
            MediaPlayer.VideoRotate rotate;
            if (degree.getRotate() == MediaPlayer.VideoRotate.ROTATE_0.getRotate()) {
                rotate = MediaPlayer.VideoRotate.ROTATE_0;
            }else if (degree.getRotate() == MediaPlayer.VideoRotate.ROTATE_90.getRotate()) {
                rotate = MediaPlayer.VideoRotate.ROTATE_90;
            }else if (degree.getRotate() == MediaPlayer.VideoRotate.ROTATE_180.getRotate()) {
                rotate = MediaPlayer.VideoRotate.ROTATE_180;
            }else if(degree.getRotate() == MediaPlayer.VideoRotate.ROTATE_270.getRotate()) {
                rotate = MediaPlayer.VideoRotate.ROTATE_270;
            }else {
                rotate = MediaPlayer.VideoRotate.ROTATE_0;
            }

            player.setRenderRotate(rotate);
        }
    }

    /**
     * Not stored, so tags set while no player exists are dropped.
     */
    public void setTag(Map<String , Object> params) {
        if (player != null) {
            player.setTag(params);
        }
    }


    /**
     * Stored so initPlayer can apply it to a player created later; also forwarded at once if a
     * player is alive.
     */
    public void setCirclePlay(boolean isCirclePlay) {
        this.circlePlay = isCirclePlay;
        if (player != null) {
            player.setCirclePlay(circlePlay);
        }
    }

    /**
     * Without a player the values are remembered for initPlayer. With a player they go straight to
     * it and are not stored, so a player rebuilt after destroy uses whatever was stored earlier.
     */
    public void setPlayingCache(boolean enable, String savePath, int cacheTime, long maxSizeMB) {
        if (player == null) {
            this.cacheEnabled = enable;
            this.cacheDir = savePath;
            this.cacheDuration = cacheTime;
            this.cacheSize = maxSizeMB;
        }else {
            player.setPlayingCache(enable, savePath, cacheTime, maxSizeMB);
        }
    }

    public void prepare() {
        preparePlayer();
    }

    /**
     * Not stored, so the speed applies only to the current player.
     */
    public void setPlaySpeed(float speed) {
        if (player != null) {
            player.setPlaySpeed(speed);
        }
    }

    /**
     * Delegates to doSeekTo, which ignores the call while no player exists.
     */
    public void seekTo(int  ms) {
        doSeekTo(ms);
    }

    public void play() {
        playOrResume();
    }

    /**
     * The position is passed through in milliseconds.
     */
    public void doSeekTo(int msec) {
        if (player != null) {
            VcPlayerLog.d(tag, "innerSeekTo "+msec);
            player.seekTo(msec);
        }
    }

    public void resume() {
        resumePlayer();
    }

    /**
     * Forwarded only to a live player and not kept for a later one.
     */
    public void setMaxBufferDuration(int maxBufferDuration) {
        if (player != null) {
            player.setMaxBufferDuration(maxBufferDuration);
        }
    }

    public void pause() {
        pausePlayer();
    }

    /**
     * The integer is compared with the ordinal of the native SCALE_TO_FIT value. An equal value
     * selects SCALE_TO_FIT, and any other integer selects SCALE_TO_FIT_WITH_CROPPING.
     */
    public void setScalingMode(int mode) {
        if (player != null) {
            MediaPlayer.VideoScalingMode scalingMode = (mode == MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT.ordinal()) ?
                    MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT : MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
            player.setVideoScalingMode(scalingMode);
        }
    }

    public void stop() {
        stopPlayer();
    }

    /**
     * Forwarded only to a live player and not kept for a later one.
     */
    public void setTimeout(int timeout) {
        if (player != null) {
            player.setTimeout(timeout);
        }
    }

    /**
     * After this, getters return zero or null until prepare creates a new player.
     */
    public void destroy() {
        releasePlayer();
    }


    /**
     * Reverses the scale used by setVolume. For example, a native volume of 50 is returned as 0.5.
     */
    public float getVolume() {
        return player == null ? 0.0f : (float) player.getVolume() / 100;
    }

    /**
     * This and the getters below return 0 when no player exists, so callers cannot tell a missing
     * player from a real zero value.
     */
    public int getVideoWidth() {
        if (player == null) {
            return 0;
        }
        VcPlayerLog.d(tag, "getVideoWidth  ");
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player == null ? 0 : player.getVideoHeight();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public int getBufferPosition() {
        return player == null ? 0 : player.getBufferPosition();
    }
}
