/*
 * Builds the search schema: a t_content table holding page number, text and row-range string, plus
 * an index on pageno for SearchDao's pageno <= ? filter.
 */
package com.bravano.vvportal.search.db;

import net.sqlcipher.database.SQLiteDatabase;

public class SearchTableCreator {
    public static void createTables(SQLiteDatabase database) {
        String createTableT_Content = "CREATE TABLE t_content("
                                        +"contentId INTEGER DEFAULT 0 PRIMARY KEY,"
                                        +"pageno INTEGER DEFAULT 0,"
                                        +"content TEXT DEFAULT '',"
                                        +"rowRange TEXT DEFAULT ''"
                                        +")";
        database.execSQL(createTableT_Content);
        database.execSQL("CREATE INDEX tbl_t_content_pageno ON t_content(pageno)");
    }
}
