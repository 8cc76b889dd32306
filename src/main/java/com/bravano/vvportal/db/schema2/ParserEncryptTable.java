/*
 * Creates parser_encrypt_info, which holds one integer value per book and page number, together
 * with an index on those two columns.
 */
package com.bravano.vvportal.db.schema2;

import android.database.sqlite.SQLiteDatabase;

public class ParserEncryptTable {

    public static void create(SQLiteDatabase db) {
        final String createTable = "CREATE TABLE parser_encrypt_info("
                + "parser_book_id INTEGER DEFAULT 0,"
                + "parser_page_no INTEGER DEFAULT 0,"
                + "parser_value INTEGER DEFAULT 0"
                + ")";
        db.execSQL(createTable);

        // Lookups by book id alone, or by book id and page number, can use this index.
        final String createIndex = "CREATE INDEX tbl_parser_encrypt_info_pbi_ppn ON parser_encrypt_info("
                + "parser_book_id,"
                + "parser_page_no"
                + ")";
        db.execSQL(createIndex);
    }
}
