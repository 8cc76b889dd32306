/*
 * Wraps one writable SQLiteDatabase and passes each query, insert, update, delete and transaction
 * call straight to it, so DAOs can work on the bookshelf database without holding it themselves.
 * It has no close of its own; its lifetime follows the open count that DbConnectionManager keeps.
 */
package com.bravano.vvportal.db.core.connection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the bookshelf database (bookshelf.db); handed out by {@link DbConnectionManager},
 * which alone closes it.
 */
public class DbConnection {
    private final SQLiteDatabase database;

    /**
     * Package-private, so only code in this package, such as the manager, can create one.
     */
    DbConnection(SQLiteDatabase database) {
        this.database = database;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * Android's transaction rules hold: each beginTransaction needs an endTransaction, and the
     * work is committed only if setTransactionSuccessful was called before that end.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * A null cursor is accepted, so callers can pass whatever a query returned without checking it
     * first.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
