package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * One player behind PlayerRouter (AliyunPlayer for video, NativePlayer for audio).
 */
public interface MediaPlayer {
    // Creates the player; sources come later through prepareLocal or prepareSts.
    void init(Context context, Uri uri);

    // Creates the player for the given uri and starts preparing it.
    void open(Context context, Uri uri) throws IOException;

    /**
     * Plays the file at sourcePath on the player made by init.
     */
    void prepareLocal(String sourcePath);

    /**
     * Plays an Aliyun VOD video by id. NativePlayer reports this as unsupported.
     */
    void prepareSts(String vid, String acID, String acSecret, String securityToken);

    void start();

    void stop();

    void pause();

    boolean isPlaying();

    int getPosition();

    void setSurface(Surface surface);

    void setVolume(float left, float right);

    void seekTo(int pos);

    /**
     * NativePlayer reports true for both as soon as a player exists.
     */
    boolean isPrepared();

    boolean isReady();

    void release();
}
