package com.aliyun.clientinforeport;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Aliyun client report's common fields (com.aliyun.clientinforeport.
 * AlivcEventPublicParam): what a player reports with every event, and the id of the request
 * (one playback) the events belong to.
 */
public class AlivcEventPublicParam {

    public enum VideoType {
        vod
    }

    public enum Ui {
        saas_player
    }

    public enum Definition {
        OD, FD, LD, SD, HD, K2, K4, custom
    }

    private final String packageName;
    private String module;
    private String subModule;
    private String product;
    private String logStore;
    private String appVersion;
    private VideoType videoType;
    private Ui ui;
    private Definition definition;
    private String requestId;

    public AlivcEventPublicParam(Context context) {
        packageName = context.getPackageName();
        refreshRequestId();
    }

    public void refreshRequestId() {
        requestId = UUID.randomUUID().toString();
    }

    public String getRequestId() {
        return requestId;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setSubModule(String subModule) {
        this.subModule = subModule;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setLogStore(String logStore) {
        this.logStore = logStore;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setVideoType(VideoType videoType) {
        this.videoType = videoType;
    }

    public void setUi(Ui ui) {
        this.ui = ui;
    }

    public void setDefinition(Definition definition) {
        this.definition = definition;
    }

    // One line naming the app, player, request and definition, for the event log.
    @Override
    public String toString() {
        return packageName + " " + product + "/" + module + "/" + subModule + " " + appVersion + " " + videoType
                + (ui != null ? " " + ui : "") + " " + logStore + " request " + requestId + " definition " + definition;
    }
}
