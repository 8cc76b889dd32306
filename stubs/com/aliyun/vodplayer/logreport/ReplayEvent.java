package com.aliyun.vodplayer.logreport;

import com.alivc.player.VcPlayerLog;
import com.aliyun.clientinforeport.AlivcEventPublicParam;

/**
 * Stand-in for the Aliyun player's replay report (com.aliyun.vodplayer.logreport.ReplayEvent):
 * written to the player log.
 */
public class ReplayEvent {

    public static void sendEndEvent(AlivcEventPublicParam param, boolean success) {
        VcPlayerLog.d("ReplayEvent", (success ? "replayed " : "replay failed ") + param);
    }
}
