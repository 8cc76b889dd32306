/*
 * Creates epub_read_record, which holds per book and member the section number, a REAL percent and
 * the last read time.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class EpubReadRecordSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE epub_read_record(read_record_book_id INTEGER DEFAULT 0," +
                "read_record_member_id INTEGER DEFAULT 0," +
                "read_record_section_no INTEGER DEFAULT 0," +
                "read_record_percent REAL DEFAULT 0," +
                "read_record_last_read_time INTEGER DEFAULT 0" +
                ")");
        // Indexed on (book, member); nothing prevents several rows for the same pair.
        db.execSQL("CREATE INDEX tbl_epub_read_record_bi_mi ON epub_read_record(read_record_book_id,read_record_member_id)");
    }
}
