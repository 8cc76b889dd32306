package com.alivc.player;

import android.content.Context;

/**
 * Stand-in for the Aliyun player SDK's error codes (com.alivc.player.AliyunErrorCode): the codes
 * the player, its requests and its downloader report, each with a short description.
 */
public enum AliyunErrorCode {
    ALIVC_SUCCESS(0, "Success."),
    ALIVC_ERROR_NO_INPUTFILE(4001, "No source to play."),
    ALIVC_ERROR_PLAYAUTH_PARSE_FAILED(4002, "The play auth could not be read."),
    ALIVC_ERR_REQUEST_ERROR(4003, "The service refused the request."),
    ALIVC_ERR_DATA_ERROR(4004, "The service answered with unreadable data."),
    ALIVC_ERR_NO_NETWORK(4005, "The network is not available."),
    ALIVC_ERR_QEQUEST_MTS_SERVER_ERROR(4006, "The media transcoding service failed."),
    ALIVC_ERR_DOWNLOAD_NO_PERMISSION(4101, "Downloads are not allowed for this video."),
    ALIVC_ERR_DOWNLOAD_NO_MATCH(4102, "No stream matches the download."),
    ALIVC_ERR_DOWNLOAD_NO_SPACE(4103, "Not enough storage for the download.");

    private final int code;
    private final String description;

    AliyunErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription(Context context) {
        return description;
    }
}
