/*
 * Creates download_info, which tracks per book and member the media and pdf progress and status,
 * book info status, update status, an offline flag and a download time.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class DownloadInfoSchema {
    public static void createTable(SQLiteDatabase db) {
        // Every column defaults to 0, so a row inserted with only the two ids starts with zero
        // progress and all status fields at 0.
        db.execSQL("CREATE TABLE download_info(download_book_id INTEGER DEFAULT 0," +
                "download_member_id INTEGER DEFAULT 0," +
                "download_media_progress INTEGER DEFAULT 0," +
                "download_pdf_progress INTEGER DEFAULT 0," +
                "download_media_status INTEGER DEFAULT 0," +
                "download_pdf_status INTEGER DEFAULT 0," +
                "download_book_info_status INTEGER DEFAULT 0," +
                "download_update_status INTEGER DEFAULT 0," +
                "download_is_offline INTEGER DEFAULT 0," +
                "download_time INTEGER DEFAULT 0" +
                ")");
        db.execSQL("CREATE INDEX tbl_download_info_bi_mi ON download_info(download_book_id,download_member_id)");
    }
}
