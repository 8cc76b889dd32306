/*
 * Creates book_link_setting, which holds display, colour, opacity and blink settings per
 * link_book_id and link_type, indexed by link_book_id.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class BookLinkSettingSchema {
    /**
     * Nothing makes (link_book_id, link_type) unique, so repeated inserts are stored as separate
     * rows.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_link_setting(link_book_id INTEGER DEFAULT 0," +
                "link_type INTEGER DEFAULT 0," +
                "link_display INTEGER DEFAULT 0," +
                "link_border_color TEXT DEFAULT ''," +
                "link_fill_color TEXT DEFAULT ''," +
                "link_border_opacity INTEGER DEFAULT 0," +
                "link_fill_opacity INTEGER DEFAULT 0," +
                "link_blink INTEGER DEFAULT 0" +
                ")");
        db.execSQL("CREATE INDEX tbl_book_link_setting_lbi ON book_link_setting(link_book_id)");
    }
}
