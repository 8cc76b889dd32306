package com.alivc.player.logreport;

import com.alivc.player.VcPlayerLog;
import com.aliyun.clientinforeport.AlivcEventPublicParam;

/**
 * Stand-in for the Aliyun player SDK's error report (com.alivc.player.logreport.ErrorEvent): the
 * report is written to the player log with the request it belongs to.
 */
public class ErrorEvent {

    public static class ErrorEventArgs {
        public int error_code;
        public String error_msg;
        public String servier_requestID;
        public long videoTimeStampMs;
    }

    public static void sendEvent(ErrorEventArgs args, AlivcEventPublicParam param) {
        VcPlayerLog.e("ErrorEvent", "request " + (param != null ? param.getRequestId() : null)
                + " error " + args.error_code + " (" + args.error_msg + ") at " + args.videoTimeStampMs
                + " ms, server request " + args.servier_requestID);
    }
}
