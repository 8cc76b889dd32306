package com.aliyun.vodplayer.download;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Aliyun downloader's record store (com.aliyun.vodplayer.download.
 * DownloadInfoStore): each download's record is a JSON file in the save folder, named after its
 * video, quality and format.
 */
public class DownloadInfoStore {
    private final File dir;

    public DownloadInfoStore(String dir) {
        this.dir = new File(dir);
    }

    public void save(AliyunDownloadMediaInfo info) {
        try {
            JSONObject o = new JSONObject()
                    .put("vid", info.getVid()).put("title", info.getTitle()).put("quality", info.getQuality())
                    .put("format", info.getFormat()).put("size", info.getSize()).put("duration", info.getDuration())
                    .put("encripted", info.getEncripted()).put("coverUrl", info.getCoverUrl())
                    .put("savePath", info.getSavePath()).put("progress", info.getProgress())
                    .put("status", String.valueOf(info.getStatus()));
            dir.mkdirs();
            File file = new File(dir, info.getVid() + "_" + info.getQuality() + "_" + info.getFormat() + ".json");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            VcPlayerLog.e("DownloadInfoStore", "cannot save " + info.getVid() + ": " + e.getMessage());
        }
    }
}
