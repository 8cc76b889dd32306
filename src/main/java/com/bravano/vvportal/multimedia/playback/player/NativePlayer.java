/*
 * Wraps android.media.MediaPlayer behind the MediaPlayer interface. init or open creates the
 * platform player and registers this object for its prepared, completion, error, buffering and
 * video-size events, each forwarded to the PlayerRouter listener given at construction. open loads
 * a uri and prepares asynchronously, while prepareLocal resets the existing player and loads a
 * file path, so it needs init or open first. release frees the player and clears the field, after
 * which setSurface and release do nothing.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * MediaPlayer backed by android.media.MediaPlayer, for audio from a uri or a local file. Its
 * callbacks are forwarded to the shared PlayerRouter listener, as AliyunPlayer does.
 */
public class NativePlayer implements MediaPlayer, android.media.MediaPlayer.OnPreparedListener,
        android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener,
        android.media.MediaPlayer.OnBufferingUpdateListener, android.media.MediaPlayer.OnVideoSizeChangedListener {

    private final PlayerRouter.PlayerListener listener;

    private android.media.MediaPlayer player;

    public NativePlayer(PlayerRouter.PlayerListener playerListener) {
        this.listener = playerListener;
    }

    @Override
    public void init(Context context, Uri uri) {
        // Each call builds a new platform player; the uri is not used here, so the source comes
        // later from open or prepareLocal.
        player = new android.media.MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void open(Context context, Uri uri) throws IOException {
        init(context, uri);
        player.setDataSource(context, uri);
        // Returns at once; the listener's onPrepared, fed by onPrepared below, reports when the
        // source is ready to play.
        player.prepareAsync();
    }

    @Override
    public void prepareLocal(String sourcePath) {
        try {
            // reset returns the player to its idle state, where a new data source can be set.
            player.reset();
            player.setDataSource(sourcePath);
            player.prepareAsync();
        } catch (IOException e) {
            // A bad path reaches the listener as an I/O error with extra 0 instead of being
            // thrown.
            listener.onError(android.media.MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    @Override
    public void prepareSts(String vid, String acID, String acSecret, String securityToken) {
        // Aliyun VOD sources play only through AliyunPlayer.
        listener.onError(android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED, 0);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getPosition() {
        // In milliseconds.
        return player.getCurrentPosition();
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPrepared() {
        // This and isReady only report that a platform player exists, not that preparation has
        // finished.
        return player != null;
    }

    @Override
    public boolean isReady() {
        return player != null;
    }

    @Override
    public void release() {
        if (player != null) {
            player.reset();
            player.release();
            // With the field cleared, a second release and any later setSurface do nothing.
            player = null;
        }
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        listener.onPrepared(mp.getVideoWidth(), mp.getVideoHeight(), mp.getDuration());
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        listener.onCompletion();
    }

    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        listener.onError(what, extra);
        // Returning true marks the error as handled, so the platform does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
        listener.onBufferingUpdate(percent);
    }

    @Override
    public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
        listener.onVideoSizeChanged(width, height);
    }
}
