/*
 * Looks up one stored copy of a video by book, video id, format and definition, and records a new
 * copy. Both methods work on a DbConnection2 that the caller has opened and still owns.
 */
package com.bravano.vvportal.db.dao.media;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.multimedia.video.model.VideoSource;

/**
 * Downloaded copies of videos, in encrypt_media_info. A VideoSource's width and bitrate hold the
 * track's format and definition, which together with the book and video id name one copy.
 */
public class VideoSourceDao {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile VideoSourceDao instance = null;

    private VideoSourceDao() {
    }

    public static VideoSourceDao getInstance() {
        if (instance == null) {
            synchronized (VideoSourceDao.class) {
                if (instance == null) {
                    instance = new VideoSourceDao();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored copy of the video in that format and definition, or null.
     */
    public VideoSource find(DbConnection2 dbConnection2, int bookId, String videoId, int format, int definition) {
        VideoSource source = null;
        // A null video id returns null before any query, because Android's query accepts no null
        // selection argument.
        if (videoId == null) {
            return null;
        }
        Cursor cursor = dbConnection2.query("encrypt_media_info",
                new String[]{"service_id", "local_save_path"},
                "format =? AND book_id =? AND definition =? AND video_id =?",
                new String[]{String.valueOf(format), String.valueOf(bookId), String.valueOf(definition), videoId},
                null, null, null);
        // Only the first matching row is used; a null cursor or no match leaves source null.
        if (cursor != null && cursor.moveToNext()) {
            source = new VideoSource(cursor.getInt(cursor.getColumnIndex("service_id")), bookId, videoId,
                    format, definition, cursor.getString(cursor.getColumnIndex("local_save_path")));
        }
        // Runs on both paths, so the cursor is closed whether or not a row matched.
        dbConnection2.close(cursor);
        return source;
    }

    public void insert(DbConnection2 dbConnection2, VideoSource source) {
        ContentValues values = new ContentValues();
        values.put("book_id", source.bookId);
        values.put("video_id", source.videoId);
        values.put("service_id", source.serviceId);
        values.put("format", source.width);
        // width and bitrate carry the format and definition, the same two columns that find
        // matches on.
        values.put("definition", source.bitrate);
        values.put("local_save_path", source.filePath);
        // "book_id" is the null-column hack, the column inserted as null if the values were empty;
        // the returned row id, -1 on failure, is not used.
        dbConnection2.insert("encrypt_media_info", "book_id", values);
    }
}
