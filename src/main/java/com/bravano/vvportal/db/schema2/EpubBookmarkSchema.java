/*
 * Creates epub_bookmark, which stores per book and member a section number, an integer percent,
 * text and an add time.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class EpubBookmarkSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epub_bookmark(bookmark_book_id INTEGER DEFAULT 0," +
                "bookmark_member_id INTEGER DEFAULT 0," +
                "bookmark_section_no INTEGER DEFAULT 0," +
                "bookmark_percent INTEGER DEFAULT 0," +
                "bookmark_text TEXT DEFAULT ''," +
                "bookmark_add_time INTEGER DEFAULT 0" +
                ")");
        // Indexed on (book, member) with no uniqueness, so a member can keep any number of
        // bookmarks per book.
        db.execSQL("CREATE INDEX tbl_epub_bookmark_bi_mi ON epub_bookmark(bookmark_book_id,bookmark_member_id)");
    }
}
