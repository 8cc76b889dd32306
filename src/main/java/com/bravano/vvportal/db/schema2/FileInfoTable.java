/*
 * Creates the file_info table with its composite index. addVideoColumns adds e_video_service_id
 * and e_video_id to a table created without them; create already defines both, so it applies only
 * to older tables, because SQLite rejects adding a column that already exists.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class FileInfoTable {

    public static void create(SQLiteDatabase db) {
        final String createTable = "CREATE TABLE file_info("
                + "file_book_id INTEGER DEFAULT 0,"
                + "file_type INTEGER DEFAULT 0,"
                + "file_page_no INTEGER DEFAULT 0,"
                + "file_order_no INTEGER DEFAULT 0,"
                + "file_media_id INTEGER DEFAULT 0,"
                + "file_size INTEGER DEFAULT 0,"
                + "file_url TEXT DEFAULT '',"
                + "file_download_status INTEGER DEFAULT 0,"
                + "e_video_id TEXT DEFAULT '',"
                + "e_video_service_id INTEGER DEFAULT 0"
                + ")";
        db.execSQL(createTable);

        // The index starts with file_book_id, so queries that filter on the book, optionally with
        // order, type and download status in that order, can use it.
        final String createIndex = "CREATE INDEX tbl_file_info_fbi_fon_ft_fds ON file_info("
                + "file_book_id,"
                + "file_order_no,"
                + "file_type,"
                + "file_download_status"
                + ")";
        db.execSQL(createIndex);
    }

    public static void addVideoColumns(SQLiteDatabase db) {
        final String addServiceId = "ALTER TABLE file_info ADD "
                + "e_video_service_id INTEGER DEFAULT 0";
        db.execSQL(addServiceId);

        final String addVideoId = "ALTER TABLE file_info ADD "
                + "e_video_id TEXT DEFAULT ''";
        db.execSQL(addVideoId);
    }
}
