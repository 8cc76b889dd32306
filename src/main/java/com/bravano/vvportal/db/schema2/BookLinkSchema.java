/*
 * Defines the book_link table and an upgrade that adds link_image_show_icon. Each row belongs to a
 * book and page (link_book_id, link_page) and carries position and size values, show and event
 * types and values, font settings and an audio order.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class BookLinkSchema {
    /**
     * No primary key or uniqueness is declared, so duplicate rows are accepted.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_link(link_id INTEGER DEFAULT 0," +
                "link_book_id INTEGER DEFAULT 0," +
                "link_page INTEGER DEFAULT 0," +
                "link_pos_x INTEGER DEFAULT 0," +
                "link_pos_y INTEGER DEFAULT 0," +
                "link_pos_w INTEGER DEFAULT 0," +
                "link_pos_h INTEGER DEFAULT 0," +
                "link_show_type INTEGER DEFAULT 0," +
                "link_show_value TEXT DEFAULT ''," +
                "link_event_type INTEGER DEFAULT 0," +
                "link_event_value TEXT DEFAULT ''," +
                "link_show_font_color TEXT DEFAULT ''," +
                "link_show_font_size INTEGER DEFAULT 0," +
                "link_event_font_color TEXT DEFAULT ''," +
                "link_event_font_size INTEGER DEFAULT 0," +
                "link_audio_order INTEGER DEFAULT 0," +
                "link_image_show_icon INTEGER DEFAULT 0" +
                ")");
        // The index column order favours lookups that fix the book id first, then show type, event
        // type and page. A query that filters on page alone cannot use the index as a prefix.
        db.execSQL("CREATE INDEX tbl_book_link_lbi_lst_let_lp ON book_link(link_book_id,link_show_type,link_event_type,link_page)");
    }

    /**
     * Only for a book_link table that lacks this column. createTable already includes it, and
     * SQLite rejects a duplicate ADD.
     */
    public static void addImageShowIconColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book_link ADD link_image_show_icon INTEGER DEFAULT 0");
    }
}
