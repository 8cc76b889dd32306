package com.aliyun.vodplayer.core.data.local.model;

/**
 * Stand-in for what the Aliyun player reads of a local source (com.aliyun.vodplayer.core.data.
 * local.model.LocalSourceResult); duration in ms.
 */
public class LocalSourceResult {
    public String sourcePath;
    public String title;
    public String coverPath;
    public String format;
    public int duration;
    public int width;
    public int height;
}
