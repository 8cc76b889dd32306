/*
 * Thin base around one SQLCipher database. Subclasses hand it the open database through
 * setDatabase, which must happen before insert, query or close. closeCursor closes a cursor and
 * ignores null.
 */
package com.bravano.vvportal.search.db;

import android.content.ContentValues;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public abstract class DatabaseWrapper {
    private SQLiteDatabase database;

    public long insert(String table, String nullColumnHack, ContentValues initialValues){
        return database.insert(table, nullColumnHack, initialValues);
    }

    public Cursor query(String sql, String[] args) {
        return database.rawQuery(sql, args);
    }

    void close(){
        database.close();
    }

    protected void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
