/*
 * Creates media_list keyed by media_id with an index. addColumns adds the subtitle url and file
 * state columns to a table created without them; create already includes both.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class MediaListTable {

    public static void create(SQLiteDatabase db) {
        // media_id is the primary key, so inserting a second row with the same media_id fails.
        final String createTable = "CREATE TABLE media_list("
                + "media_id INTEGER DEFAULT 0 PRIMARY KEY,"
                + "media_type INTEGER DEFAULT 0,"
                + "media_url TEXT DEFAULT '',"
                + "media_file_size INTEGER DEFAULT 0,"
                + "media_book_id INTEGER DEFAULT 0,"
                + "media_subtitle_url TEXT DEFAULT '',"
                + "media_file_state INTEGER DEFAULT 0"
                + ")";
        db.execSQL(createTable);

        // The index leads with media_id and then book id and type.
        final String createIndex = "CREATE INDEX tbl_media_list_mi_mbi_mt ON media_list("
                + "media_id,"
                + "media_book_id,"
                + "media_type"
                + ")";
        db.execSQL(createIndex);
    }

    /**
     * Defaults fill the new columns for existing rows: an empty subtitle url and state 0.
     */
    public static void addColumns(SQLiteDatabase db) {
        final String addSubtitle = "ALTER TABLE media_list ADD "
                + "media_subtitle_url TEXT DEFAULT ''";
        db.execSQL(addSubtitle);

        final String addState = "ALTER TABLE media_list ADD "
                + "media_file_state INTEGER DEFAULT 0";
        db.execSQL(addState);
    }
}
