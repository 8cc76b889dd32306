/*
 * Defines the book_info table keyed by book_id, together with ALTER steps that add columns to an
 * existing table. createTable already includes every column the add methods add, so those methods
 * apply only to a table that lacks them. SQLite rejects an ADD of a column that already exists
 * with a duplicate column error. Each add method issues plain DDL on the given database and does
 * not depend on the others.
 */
package com.bravano.vvportal.db.schema2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class BookInfoSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE book_info(book_id INTEGER DEFAULT 0 PRIMARY KEY," +
                "book_page INTEGER DEFAULT 0," +
                "book_free_page INTEGER DEFAULT 0," +
                "book_size INTEGER DEFAULT 0," +
                "book_width INTEGER DEFAULT 0," +
                "book_height INTEGER DEFAULT 0," +
                "book_bgm INTEGER DEFAULT 0," +
                "book_bgm_start TEXT DEFAULT ''," +
                "book_bgm_end TEXT DEFAULT ''," +
                "book_bgm_loop INTEGER DEFAULT 0," +
                "book_page_bgm_loop INTEGER DEFAULT 0," +
                "book_display INTEGER DEFAULT 0," +
                "book_menu_visible INTEGER DEFAULT 0," +
                "book_font_url TEXT DEFAULT ''," +
                "book_file_url TEXT DEFAULT ''," +
                "book_type INTEGER DEFAULT 0," +
                "book_update_time INTEGER DEFAULT 0," +
                "book_big_zip_url TEXT DEFAULT ''," +
                "book_big_pdf_url TEXT DEFAULT ''," +
                "book_first_pdf_url TEXT DEFAULT ''," +
                "book_big_pdf_map_url TEXT DEFAULT ''," +
                "book_big_auth_url TEXT DEFAULT ''," +
                "book_big_auth_map_url TEXT DEFAULT ''," +
                "book_orientation INTEGER DEFAULT 0," +
                "book_type_setting INTEGER DEFAULT 0," +
                "book_page_show_type INTEGER DEFAULT 0," +
                "ppt_page_show_type INTEGER DEFAULT 0," +
                "bgm_play_state INTEGER DEFAULT 0," +
                "read_auth_ts INTEGER DEFAULT 0," +
                "book_update_status INTEGER DEFAULT 0," +
                "question_text_size INTEGER DEFAULT 0" +
                ")");
        // Composite index on (book_id, book_bgm), for lookups that combine a book id with its bgm
        // value.
        db.execSQL("CREATE INDEX tbl_book_info_bi_bb ON book_info(book_id,book_bgm)");
    }

    /**
     * Adds the five display-related columns one statement at a time, with no transaction opened
     * here. If one column already exists, its ALTER throws and the statements after it do not run.
     */
    public static void addDisplayColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book_info ADD book_orientation INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD book_type_setting INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD book_page_show_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD ppt_page_show_type INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE book_info ADD bgm_play_state INTEGER DEFAULT 0");
    }

    /**
     * After adding read_auth_ts, updates every row whose book_type is 0: book_update_time is set
     * to 0 and book_big_auth_url to the literal "getAuthKey". Rows of other types keep their
     * values.
     */
    public static void addReadAuthColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book_info ADD read_auth_ts INTEGER DEFAULT 0");
        // The argument is bound as the text "0". Because book_type has INTEGER affinity, SQLite
        // compares that text numerically, so it matches stored integer 0.
        String[] args = new String[]{String.valueOf(0)};
        ContentValues cv = new ContentValues();
        cv.put("book_update_time", 0L);
        cv.put("book_big_auth_url", "getAuthKey");
        db.update("book_info", cv, "book_type =?", args);
    }

    /**
     * Adds book_update_status. CourseInfoSchema.upgradeTable also calls this, so a database should
     * go through only one of those paths.
     */
    public static void addUpdateStatusColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book_info ADD book_update_status INTEGER DEFAULT 0");
    }

    /**
     * Adds question_text_size, which is the last column in createTable.
     */
    public static void addQuestionTextSizeColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE book_info ADD question_text_size INTEGER DEFAULT 0");
    }
}
