/*
 * Reads the tracks of one video from transcode_info and returns them sorted. A book's tracks are
 * replaced by clearing them with deleteByBook and writing new ones with insertAll. Every method
 * works on a DbConnection2 the caller opened and keeps open across calls.
 */
package com.bravano.vvportal.db.dao.media;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.multimedia.video.model.VideoTrack;

import java.util.ArrayList;

/**
 * The video tracks of lessons and PDF videos, in transcode_info. A VideoTrack holds the row's
 * columns in order: service id, book id, video id, audio flag, format, size, definition,
 * duration, width, height, status and encrypt.
 */
public class VideoTrackDao {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile VideoTrackDao instance = null;

    private VideoTrackDao() {
    }

    public static VideoTrackDao getInstance() {
        if (instance == null) {
            synchronized (VideoTrackDao.class) {
                if (instance == null) {
                    instance = new VideoTrackDao();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the tracks of one video, best first (see VideoTrack.compareByOrder).
     */
    public ArrayList<VideoTrack> queryVideoTracks(DbConnection2 dbConnection2, int bookId, int serviceId, String videoId) {
        // The list is returned even when no row matches, so callers never get null.
        ArrayList<VideoTrack> tracks = new ArrayList<>();
        // A null video id can match no row, and SQLite takes no null argument.
        if (videoId == null) {
            return tracks;
        }
        // A null column list selects every column, and the constructor call below reads each one
        // by name.
        Cursor cursor = dbConnection2.query("transcode_info", null,
                "service_id =? AND book_id =? AND video_id =?",
                new String[]{String.valueOf(serviceId), String.valueOf(bookId), videoId},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // is_audio counts as true only when it is exactly 1; any other stored value reads
                // as false.
                tracks.add(new VideoTrack(
                        cursor.getInt(cursor.getColumnIndex("service_id")),
                        cursor.getInt(cursor.getColumnIndex("book_id")),
                        cursor.getString(cursor.getColumnIndex("video_id")),
                        cursor.getInt(cursor.getColumnIndex("is_audio")) == 1,
                        cursor.getInt(cursor.getColumnIndex("format")),
                        cursor.getLong(cursor.getColumnIndex("size")),
                        cursor.getInt(cursor.getColumnIndex("definition")),
                        cursor.getLong(cursor.getColumnIndex("duration")),
                        cursor.getInt(cursor.getColumnIndex("width")),
                        cursor.getInt(cursor.getColumnIndex("height")),
                        cursor.getInt(cursor.getColumnIndex("status")),
                        cursor.getInt(cursor.getColumnIndex("encrypt"))));
            }
        }
        // The cursor is closed once every row has been copied out, before the sort, which needs
        // only the list.
        dbConnection2.close(cursor);
        VideoTrack.sortList(tracks);
        return tracks;
    }

    /**
     * Removes the tracks of every video in the book, not of a single video.
     */
    public void deleteByBook(DbConnection2 dbConnection2, int bookId) {
        dbConnection2.delete("transcode_info", "book_id =?", new String[]{String.valueOf(bookId)});
    }

    public void insertAll(DbConnection2 dbConnection2, ArrayList<VideoTrack> tracks) {
        // One ContentValues is reused for all tracks, so it is cleared each time to keep none of
        // the previous track's values.
        ContentValues values = new ContentValues();
        for (VideoTrack track : tracks) {
            values.clear();
            values.put("service_id", track.qualityLevel);
            values.put("book_id", track.index);
            values.put("video_id", track.name);
            // hidden is stored as 1 or 0 to match the exact test for 1 when the row is read back.
            values.put("is_audio", track.hidden ? 1 : 0);
            values.put("format", track.width);
            values.put("size", track.fileSize);
            values.put("definition", track.bitrate);
            values.put("duration", track.timestamp);
            values.put("width", track.height);
            values.put("height", track.frameRate);
            values.put("status", track.rotation);
            values.put("encrypt", track.order);
            // Rows go in one at a time with no transaction here; a caller that needs all or none
            // must wrap the call in one. The row id that insert returns is not used.
            dbConnection2.insert("transcode_info", "book_id", values);
        }
    }
}
