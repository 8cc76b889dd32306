package com.aliyun.vodplayer.logreport;

import com.alivc.player.VcPlayerLog;
import com.aliyun.clientinforeport.AlivcEventPublicParam;

/**
 * Stand-in for the Aliyun player's quality switch report (com.aliyun.vodplayer.logreport.
 * SwitchDefinitionEvent): written to the player log.
 */
public class SwitchDefinitionEvent {

    public static void sendStartEvent(AlivcEventPublicParam param) {
        VcPlayerLog.d("SwitchDefinitionEvent", "start " + param);
    }

    public static void sendEndEvent(AlivcEventPublicParam param, String from, String to) {
        VcPlayerLog.d("SwitchDefinitionEvent", from + " -> " + to + " " + param);
    }
}
