/*
 * Creates book_menu, which holds per-book menu entries with level, page, order and text, indexed
 * by menu_book_id.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class BookMenuSchema {
    /**
     * menu_order is not part of the index, so an ordered read sorts after the book id lookup.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_menu(menu_book_id INTEGER DEFAULT 0," +
                "menu_level INTEGER DEFAULT 0," +
                "menu_page INTEGER DEFAULT 0," +
                "menu_order INTEGER DEFAULT 0," +
                "menu_value TEXT DEFAULT ''" +
                ")");
        db.execSQL("CREATE INDEX tbl_book_menu_mbi ON book_menu(menu_book_id)");
    }
}
