package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates transcode_info, with one row per service, book and video id holding format, size,
 * definition, duration, dimensions, status and an encrypt flag, plus a composite index.
 */
public class TranscodeInfoTable {

    public static void create(SQLiteDatabase db) {
        final String createTable = "CREATE TABLE transcode_info("
                + "service_id INTEGER DEFAULT 0,"
                + "book_id INTEGER DEFAULT 0,"
                + "video_id TEXT DEFAULT '',"
                + "is_audio INTEGER DEFAULT 0,"
                + "format INTEGER DEFAULT 0,"
                + "size INTEGER DEFAULT 0,"
                + "definition INTEGER DEFAULT 0,"
                + "duration INTEGER DEFAULT 0,"
                + "width INTEGER DEFAULT 0,"
                + "height INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0,"
                + "encrypt INTEGER DEFAULT 0"
                + ")";
        db.execSQL(createTable);

        // The index covers service, book and video id, followed by encrypt, so queries that filter
        // on these columns in that order can use it.
        final String createIndex = "CREATE INDEX tbl_transcode_info_si_bi_vi ON transcode_info("
                + "service_id,"
                + "book_id,"
                + "video_id,"
                + "encrypt"
                + ")";
        db.execSQL(createIndex);
    }
}
