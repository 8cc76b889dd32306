package com.bravano.vvportal.database;

import com.bravano.vvportal.database.core.session.StatsSession;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Sends the records of one statistics action to the server, as a file PUT into the session's
 * folder. Runs on the calling thread.
 */
public class StatsUploader {
    private static final StatsUploader instance = new StatsUploader();

    public static StatsUploader getInstance() {
        return instance;
    }

    /**
     * The file is named after the action and made unique, e.g. "bookmark_123.sta". A failed send
     * is logged and the records are dropped.
     */
    public void upload(StatsSession session, String action, JSONArray ja) {
        File f = null;
        try {
            f = File.createTempFile(action + "_", ".sta", FileCacheUtil.getStatisticDir());
            StatsFileUtil.writeStringToFile(ja.toString(), f);
            if (!StatsFileUtil.uploadFile(session.uploadUrl + f.getName(), f)) {
                ErrorLogger.log("stats upload failed: " + f.getName());
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (f != null) {
                f.delete();
            }
        }
    }
}
