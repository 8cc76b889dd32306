/*
 * Creates encrypt_media_info, which records per book and video id the service, format, definition
 * and local save path.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class EncryptMediaInfoSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE encrypt_media_info(book_id INTEGER DEFAULT 0," +
                "video_id TEXT DEFAULT ''," +
                "service_id INTEGER DEFAULT 0," +
                "format INTEGER DEFAULT 0," +
                "definition INTEGER DEFAULT 0," +
                "local_save_path TEXT DEFAULT ''" +
                ")");
        // The index leads with format, so it helps only queries that constrain format; a lookup by
        // book_id alone cannot use it.
        db.execSQL("CREATE INDEX tbl_encrypt_media_info_bi_vi_fo_de ON encrypt_media_info(format,book_id,definition,video_id)");
    }
}
