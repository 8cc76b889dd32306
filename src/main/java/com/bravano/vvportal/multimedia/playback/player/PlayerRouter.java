/*
 * Routes player calls between a primary and a secondary MediaPlayer; a player takes a call only
 * when it is set and reports isReady. Stop, volume, surface and release go to every ready player.
 * Start, pause, seek, isPlaying and getPosition go to the primary when it is ready and otherwise
 * to the secondary, and the boolean results tell whether any player took the call. Preparing a
 * local or STS source goes only to the primary, while openSource and isPrepared pick a player by a
 * flag.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

public class PlayerRouter {

    public interface PlayerListener {
        void onCompletion();
        void onBufferingUpdate(int percent);
        void onVideoSizeChanged(int width, int height);
        void onPrepared(int videoWidth, int videoHeight, int duration);
        void onStart();
        void onError(int errCode, int ext);
        void onPause();
    }

    private MediaPlayer primaryPlayer;

    private MediaPlayer secondaryPlayer;

    public void stopPlayer() {
        // Stops every ready player.
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.stop();
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.stop();
        }
    }

    public void setVolume(float left, float right) {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.setVolume(left, right);
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.setVolume(left, right);
        }
    }

    public void setSurface(Surface surface) {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.setSurface(surface);
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.setSurface(surface);
        }
    }

    public void setPrimaryPlayer(MediaPlayer primaryPlayer) {
        this.primaryPlayer = primaryPlayer;
    }

    public void prepareLocal(String sourcePath) {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.prepareLocal(sourcePath);
        }
    }

    public void prepareSts(String vid, String acID, String acSecret, String securityToken) {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.prepareSts(vid, acID, acSecret, securityToken);
        }
    }

    /**
     * True initialises the primary and false opens the secondary; the chosen player must already
     * be set.
     */
    public void openSource(boolean video, Context context, Uri uri) throws IOException {
        if (video) {
            primaryPlayer.init(context, uri);
        } else {
            secondaryPlayer.open(context, uri);
        }
    }

    /**
     * Returns false only when neither player is ready; a ready primary always takes the seek, even
     * when the secondary is also ready.
     */
    public boolean seekTo(int msec) {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.seekTo(msec);
            return true;
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.seekTo(msec);
            return true;
        }
        return false;
    }

    /**
     * Asks the chosen player directly, without checking readiness, so the chosen player must be
     * set.
     */
    public boolean isPrepared(boolean video) {
        return video ? primaryPlayer.isPrepared() : secondaryPlayer.isPrepared();
    }

    public void releasePlayer() {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.release();
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.release();
        }
    }

    public void setSecondaryPlayer(MediaPlayer secondaryPlayer) {
        this.secondaryPlayer = secondaryPlayer;
    }

    public boolean startPlayer() {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.start();
            return true;
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.start();
            return true;
        }
        return false;
    }

    public boolean pausePlayer() {
        if (primaryPlayer != null && primaryPlayer.isReady()) {
            primaryPlayer.pause();
            return true;
        }
        if (secondaryPlayer != null && secondaryPlayer.isReady()) {
            secondaryPlayer.pause();
            return true;
        }
        return false;
    }

    /**
     * With a ready primary, its answer is used even if the secondary is playing; with no ready
     * player the result is false.
     */
    public boolean isPlaying() {
        return primaryPlayer != null && primaryPlayer.isReady() ? primaryPlayer.isPlaying() :
                secondaryPlayer != null && secondaryPlayer.isReady() ? secondaryPlayer.isPlaying() : false;
    }

    /**
     * As with isPlaying, the primary wins when it is ready, and the result is 0 when neither
     * player is ready.
     */
    public int getPosition() {
        return primaryPlayer != null && primaryPlayer.isReady() ? primaryPlayer.getPosition() :
                secondaryPlayer != null && secondaryPlayer.isReady() ? secondaryPlayer.getPosition() : 0;
    }

}
