/*
 * Shares one database wrapper among callers by counting opens. The first open creates the writable
 * database with the password, and later opens return the same wrapper with their password ignored.
 * The last close closes it. init must run before open or close.
 */
package com.bravano.vvportal.search.db;

import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class RefCountedDatabase {
    private SQLiteOpenHelper dbHelper;
    private AtomicInteger refCount;
    private DatabaseWrapper database;

    public void init(SQLiteOpenHelper dbHelper) {
        refCount = new AtomicInteger();
        this.dbHelper = dbHelper;
    }

    protected abstract DatabaseWrapper createWrapper(SQLiteDatabase database);

    public synchronized DatabaseWrapper open(String password) {
        if (refCount.incrementAndGet() == 1) {
            database = createWrapper(dbHelper.getWritableDatabase(password));
        }
        return database;
    }

    public synchronized void close() {
        // Extra closes set the count back to 0 rather than leaving it negative.
        if (refCount.decrementAndGet() <= 0) {
            if (database != null) {
                database.close();
            }
            refCount.set(0);
        }
    }
}
