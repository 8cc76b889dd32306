/*
 * Drives playback through a PlayerRouter that holds an AliyunPlayer as primary and a NativePlayer
 * as secondary, both reporting to one PlayerListener. That listener records size, duration,
 * buffering and a state code, then passes each event on to the ControllerListener. Opening a
 * source resets the state to 0, and only a player's prepared report raises it to 2; play and
 * pausePlayback move it to 3 and 4. Audio focus is requested when a source is opened and given up
 * on release and on completion.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.multimedia.playback.model.PlaybackItem;
import com.bravano.vvportal.viewer.state.MediaInfo;

import io.reactivex.functions.Consumer;

import org.json.JSONException;

public class PlaybackController {

    public interface ControllerListener {
        void onVideoSizeChanged();
        void onPrepared(int duration);
        void onError(int what, int extra);
        void onPlaybackEnded();
        void onPlayStarted();
        void onBufferingUpdate();
        void onPlayPaused();
    }

    private final Context context;

    private final AudioFocusHelper focusHelper;

    private final PlayerRouter router;

    private final ControllerListener callback;

    /**
     * Chooses which player isPrepared asks: true means the primary, false the secondary. open sets
     * it and release clears it.
     */
    private boolean autoPlay;

    private int videoWidth;

    private int videoHeight;

    private int bufferPercent;

    private int duration;

    // -1 error, 0 idle, 2 prepared, 3 started, 4 paused, 5 completed
    private int state = 0;

    private final PlayerRouter.PlayerListener playerListener = new PlayerRouter.PlayerListener() {
        @Override
        public void onPause() {
            callback.onPlayPaused();
        }

        @Override
        public void onPrepared(int videoWidth, int videoHeight, int duration) {
            state = 2;
            PlaybackController.this.videoWidth = videoWidth;
            PlaybackController.this.videoHeight = videoHeight;
            PlaybackController.this.duration = duration;
            callback.onPrepared(duration);
        }

        @Override
        public void onStart() {
            callback.onPlayStarted();
        }

        @Override
        public void onError(int errCode, int ext) {
            state = -1;
            callback.onError(errCode, ext);
        }

        // Focus is given up once playback ends, after the callback has run.
        @Override
        public void onCompletion() {
            state = 5;
            callback.onPlaybackEnded();
            focusHelper.abandonFocus();
        }

        @Override
        public void onBufferingUpdate(int percent) {
            bufferPercent = percent;
            callback.onBufferingUpdate();
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            callback.onVideoSizeChanged();
        }
    };

    public PlaybackController(Context context, ControllerListener callback, AudioFocusHelper.FocusCallback focusCallback) {
        this.context = context;
        this.callback = callback;
        focusHelper = new AudioFocusHelper(this.context, focusCallback);
        router = new PlayerRouter();
        router.setPrimaryPlayer(new AliyunPlayer(playerListener));
        router.setSecondaryPlayer(new NativePlayer(playerListener));
    }

    /**
     * Releases whatever was open, which also clears autoPlay, before asking for focus and opening.
     * Any exception is reported as onError(1, 0) and leaves the state at -1.
     */
    private void openSource(boolean autoPlay, Uri uri) {
        try {
            release();
            focusHelper.requestFocus();
            router.openSource(autoPlay, context, uri);
        } catch (Exception ex) {
            Log.e("AndroidWrapper", "setDataSourceAndCreatePlayer Error " + uri, ex);
            callback.onError(1, 0);
            state = -1;
        }
    }

    /**
     * With the state values this class assigns, this is true only for a prepared player in state 2
     * or 3.
     */
    private boolean isActive() {
        return router.isPrepared(autoPlay) && state != -1 && state != 0 && state != 1 && state != 4 && state != 5;
    }

    /**
     * Like isActive, but also true in states 4 and 5, so paused or finished media still reports
     * its duration and position.
     */
    private boolean hasSource() {
        return router.isPrepared(autoPlay) && state != -1 && state != 0 && state != 1;
    }

    public void stop() {
        router.stopPlayer();
        state = 0;
    }

    public void setVolume(float left, float right) {
        router.setVolume(left, right);
    }

    public void seek(int msec) {
        if (router.seekTo(msec) && hasSource()) {
        }
    }

    /**
     * autoPlay is set after openSource because the release() inside it resets the flag; in the
     * other order the flag would always end up false.
     */
    public void open(Uri uri, boolean video) {
        this.openSource(video, uri);
        autoPlay = video;
    }

    /**
     * Local media opens its file path, or nothing when info.source is null. Remote media needs a
     * PlaybackItem keyed by info.extra: a cached one opens at once, and otherwise it is loaded
     * asynchronously, cached and then opened. A null result opens nothing, and load failures go to
     * onError.
     */
    public void openMedia(final MediaInfo info, boolean local, Consumer<Throwable> onError) throws JSONException {
        if (local) {
            if (info.source != null) {
                openLocal(info.source.filePath);
            }
        } else {
            PlaybackItem item = VVPApplication.instance.playbackItemCache.get(info.extra);
            if (item == null) {
                PdfDownloadUtil.loadPlaybackItemAsync(new Consumer<PlaybackItem>() {
                    @Override
                    public void accept(PlaybackItem item) {
                        if (item != null) {
                            VVPApplication.instance.playbackItemCache.put(info.extra, item);
                            openSts(item.vid, item.accessKeyId, item.accessKeySecret, item.securityToken);
                        }
                    }
                }, onError, info.pageNo, info.extra);
            } else {
                openSts(item.vid, item.accessKeyId, item.accessKeySecret, item.securityToken);
            }
        }
    }

    /**
     * The router forwards this only to a ready primary player, which for AliyunPlayer means
     * open(uri, true) has already run init. The state stays 0 until onPrepared sets it to 2;
     * openSts follows the same rule.
     */
    public void openLocal(String src) {
        router.prepareLocal(src);
        state = 0;
    }

    public void openSts(String video, String acID, String acSct, String token) {
        router.prepareSts(video, acID, acSct, token);
        state = 0;
    }

    public void setSurface(Surface surface) {
        router.setSurface(surface);
    }

    public void release() {
        router.releasePlayer();
        state = 0;
        autoPlay = false;
        focusHelper.abandonFocus();
    }

    public boolean isReady() {
        return router.isPrepared(autoPlay);
    }

    public boolean requestFocus() {
        return focusHelper.requestFocus();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The state becomes 3 only when some player was started and the source is prepared; starting
     * earlier leaves the state unchanged. pausePlayback follows the same rule with 4.
     */
    public void play() {
        if (router.startPlayer() && hasSource()) {
            state = 3;
        }
    }

    public void pausePlayback() {
        if (router.pausePlayer() && hasSource()) {
            state = 4;
        }
    }

    /**
     * Needs state 2 or 3 as well as the router's answer, so a paused or completed state gives
     * false even if a player reports playing.
     */
    public boolean isPlaying() {
        return isActive() && router.isPlaying();
    }

    public boolean isPaused() {
        return state == 4;
    }

    /**
     * Gives 0 until a source is prepared, and again after stop, release or an error.
     */
    public int getDuration() {
        return hasSource() ? duration : 0;
    }

    public int getPosition() {
        return hasSource() ? router.getPosition() : 0;
    }
}
