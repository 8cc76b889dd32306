/*
 * Creates book_page_bgm, which maps book pages to media ids, with start and end values stored as
 * text.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class BookPageBgmSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_page_bgm(bgm_id INTEGER DEFAULT 0," +
                "bgm_book_id INTEGER DEFAULT 0," +
                "bgm_media_id INTEGER DEFAULT 0," +
                "bgm_start TEXT DEFAULT ''," +
                "bgm_end TEXT DEFAULT ''," +
                "bgm_book_page INTEGER DEFAULT 0" +
                ")");
        // The index order (book, media, page) serves lookups that fix the book first; filtering on
        // page alone cannot use it.
        db.execSQL("CREATE INDEX tbl_book_page_bgm_bbi_bmi_bbp ON book_page_bgm(bgm_book_id,bgm_media_id,bgm_book_page)");
    }
}
