/*
 * Creates and migrates the SQLite table that stores one text result per book and layout setting.
 * create builds the table plus a composite index over book id, font size, line height, font kind
 * and island. upgrade adds the line height and font kind columns to a table that lacks them.
 */
package com.bravano.vvportal.epubx.db;

import android.database.sqlite.SQLiteDatabase;

public class ComputeRecordSchema {

    public static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epubx_compute_record" +
                "(" +
                "compute_record_book_id INTEGER DEFAULT 0," +
                "compute_record_fontsize INTEGER DEFAULT 0," +
                "compute_record_line_height REAL DEFAULT 0," +
                "compute_record_font_kind INTEGER DEFAULT 0," +
                "compute_record_island INTEGER DEFAULT 0," +
                "compute_record_result TEXT DEFAULT ''," +
                "compute_record_last_read_time INTEGER DEFAULT 0" +
                ")");

        db.execSQL("CREATE INDEX tbl_epubx_compute_record_bi_mi" +
                " ON epubx_compute_record" +
                "(" +
                "compute_record_book_id" +
                ",compute_record_fontsize" +
                ",compute_record_line_height" +
                ",compute_record_font_kind" +
                ",compute_record_island" +
                ")");
    }

    /**
     * Meant only for a table without these two columns; SQLite rejects ADD for a column that
     * already exists, so running it after create fails.
     */
    public static void upgrade(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE epubx_compute_record" +
                " ADD compute_record_line_height REAL DEFAULT 0");
        db.execSQL("ALTER TABLE epubx_compute_record" +
                " ADD compute_record_font_kind INTEGER DEFAULT 0");
    }
}
