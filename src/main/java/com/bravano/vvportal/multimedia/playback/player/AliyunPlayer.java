/*
 * Adapts the Aliyun VOD player to the app's MediaPlayer interface and forwards its events to a
 * PlayerRouter.PlayerListener. init creates a fresh AliyunVodPlayer and attaches the listener
 * fields. prepareLocal or prepareSts then starts asynchronous preparation, and onPrepared marks
 * the instance prepared and reports size and duration. Most control methods call the player
 * directly and so need init first; release resets and drops the player, after which isReady and
 * isPrepared both report false.
 */
package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;

public class AliyunPlayer implements MediaPlayer {

    private AliyunVodPlayer player;

    /**
     * Written in onPrepared and read by isPrepared; being volatile, the write is visible to any
     * thread that asks.
     */
    private volatile boolean prepared;

    private final PlayerRouter.PlayerListener listener;

    private IAliyunVodPlayer.OnPreparedListener preparedListener = new IAliyunVodPlayer.OnPreparedListener() {
        @Override
        public void onPrepared() {
            prepared = true;
            listener.onPrepared(player.getVideoWidth(), player.getVideoHeight(), (int) player.getDuration());
        }
    };

    private IAliyunVodPlayer.OnVideoSizeChangedListener sizeChangedListener = new IAliyunVodPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            listener.onVideoSizeChanged(player.getVideoWidth(), player.getVideoHeight());
        }
    };

    private IAliyunVodPlayer.OnCompletionListener completionListener = new IAliyunVodPlayer.OnCompletionListener() {
        @Override
        public void onCompletion() {
            listener.onCompletion();
        }
    };

    private IAliyunVodPlayer.OnInfoListener infoListener = new IAliyunVodPlayer.OnInfoListener() {
        @Override
        public void onInfo(int i, int i1) {
        }
    };

    private IAliyunVodPlayer.OnErrorListener errorListener = new IAliyunVodPlayer.OnErrorListener() {
        @Override
        public void onError(int what, int extra, String msg) {
            // This server-error code is not reported as an error; the listener gets onStart and
            // then onPause instead. Every other code goes to onError with both values.
            if (what == AliyunErrorCode.ALIVC_ERR_QEQUEST_MTS_SERVER_ERROR.getCode()) {
                listener.onStart();
                listener.onPause();
            } else {
                listener.onError(what, extra);
            }
        }
    };


    private IAliyunVodPlayer.OnBufferingUpdateListener bufferingListener = new IAliyunVodPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(int percent) {
            listener.onBufferingUpdate(percent);
        }
    };

    public AliyunPlayer(PlayerRouter.PlayerListener playerListener) {
        this.listener = playerListener;
    }

    @Override
    public void init(Context context, Uri uri) {
        // Every call builds a new player and clears the prepared flag. All listeners are attached
        // before any prepareAsync, so the prepared and error callbacks reach the router.
        prepared = false;
        player = new AliyunVodPlayer(context);
        player.setOnPreparedListener(preparedListener);
        player.setOnErrorListener(errorListener);
        player.setOnCompletionListener(completionListener);
        player.setOnBufferingUpdateListener(bufferingListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnInfoListener(infoListener);
    }

    @Override
    public void open(Context context, Uri uri) {

    }

    @Override
    public void prepareLocal(String sourcePath) {
        // Wraps the path in a local source and prepares asynchronously; the outcome arrives
        // through preparedListener or errorListener.
        AliyunLocalSource.AliyunLocalSourceBuilder lsb = new AliyunLocalSource.AliyunLocalSourceBuilder();
        lsb.setSource(sourcePath);
        AliyunLocalSource localSource = lsb.build();
        player.prepareAsync(localSource);
    }

    @Override
    public void prepareSts(String vid, String acID, String acSecret, String securityToken) {
        // Builds a VidSts source from the video id and temporary credentials and prepares it
        // asynchronously, like prepareLocal.
        final AliyunVidSts vidSts = new AliyunVidSts();
        vidSts.setVid(vid);
        vidSts.setAcId(acID);
        vidSts.setAkSceret(acSecret);
        vidSts.setSecurityToken(securityToken);
        player.prepareAsync(vidSts);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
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
        // The player gives the position as a long; it is cast to int for the interface.
        return (int) player.getCurrentPosition();
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    /**
     * Only the left level is used; for example, 0.75 becomes 75.
     */
    @Override
    public void setVolume(float left, float right) {
        // The Aliyun player takes its volume as 0..100.
        player.setVolume((int) (left * 100));
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    /**
     * Needs both a player and the flag set by onPrepared; a fresh init or a release makes this
     * false again.
     */
    @Override
    public boolean isPrepared() {
        return player != null && prepared;
    }

    @Override
    public boolean isReady() {
        return player != null;
    }

    /**
     * The player is reset and then released; clearing the field makes a second call do nothing and
     * keeps isReady false until the next init.
     */
    @Override
    public void release() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            prepared = false;
        }
    }
}
