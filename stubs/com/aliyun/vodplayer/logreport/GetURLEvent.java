package com.aliyun.vodplayer.logreport;

import com.alivc.player.VcPlayerLog;
import com.aliyun.clientinforeport.AlivcEventPublicParam;

/**
 * Stand-in for the Aliyun player's play-URL request report (com.aliyun.vodplayer.logreport.
 * GetURLEvent): written to the player log.
 */
public class GetURLEvent {

    public static void sendStartEvent(AlivcEventPublicParam param, String source) {
        VcPlayerLog.d("GetURLEvent", "start (" + source + ") " + param);
    }

    public static void sendEndEvent(AlivcEventPublicParam param) {
        VcPlayerLog.d("GetURLEvent", "end " + param);
    }
}
