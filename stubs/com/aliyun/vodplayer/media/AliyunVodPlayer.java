package com.aliyun.vodplayer.media;

import android.content.Context;

import com.aliyun.vodplayer.core.VodPlayerImpl;

/**
 * Stand-in for the Aliyun VOD player (com.aliyun.vodplayer.media.AliyunVodPlayer): the SDK's
 * player class over its core, here the tree's core.VodPlayerImpl, which plays through the
 * AliVcMediaPlayer stand-in.
 */
public class AliyunVodPlayer extends VodPlayerImpl {

    public AliyunVodPlayer(Context context) {
        super(context);
    }
}
