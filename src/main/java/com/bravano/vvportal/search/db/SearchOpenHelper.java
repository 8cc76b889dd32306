/*
 * Opens the search database at schema version 1 and creates its table and index through
 * SearchTableCreator when the file is new. Version upgrades change nothing.
 */
package com.bravano.vvportal.search.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SearchOpenHelper extends SQLiteOpenHelper {
    public SearchOpenHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    private void createTables(SQLiteDatabase db) {
        SearchTableCreator.createTables(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
