/*
 * Creates bookmark, which stores one page per row for a book and member pair, indexed on that
 * pair.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class BookmarkSchema {
    public static void createTable(SQLiteDatabase db) {
        // No uniqueness is declared, so one member can hold several bookmark rows for the same
        // book.
        db.execSQL("CREATE TABLE bookmark(bookmark_book_id INTEGER DEFAULT 0," +
                "bookmark_member_id INTEGER DEFAULT 0," +
                "bookmark_book_page INTEGER DEFAULT 0" +
                ")");
        db.execSQL("CREATE INDEX tbl_bookmark_bi_mi ON bookmark(bookmark_book_id,bookmark_member_id)");
    }
}
