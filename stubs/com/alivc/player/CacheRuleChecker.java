package com.alivc.player;

import android.text.TextUtils;

/**
 * Stand-in for the Aliyun player SDK's cache rule (com.alivc.player.CacheRuleChecker): a stream
 * may be cached into the cache folder when it is a single file (not HLS), no longer than the
 * longest duration and no larger than the largest size allowed.
 */
public class CacheRuleChecker {
    private final String cacheDir;
    private final int maxDurationMs;
    private final long maxSizeMB;

    public CacheRuleChecker(String cacheDir, int maxDurationMs, long maxSizeMB) {
        this.cacheDir = cacheDir;
        this.maxDurationMs = maxDurationMs;
        this.maxSizeMB = maxSizeMB;
    }

    public boolean canUrlCache(String url) {
        return !TextUtils.isEmpty(cacheDir) && !TextUtils.isEmpty(url)
                && !url.toLowerCase().split("\\?")[0].endsWith(".m3u8");
    }

    public boolean canCache(long durationMs, long sizeBytes) {
        return !TextUtils.isEmpty(cacheDir) && durationMs <= maxDurationMs
                && sizeBytes <= maxSizeMB * 1024 * 1024;
    }
}
