package com.bravano.vvportal.db.core.connection;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.BookContentDatabaseHelper;

/**
 * Shares one open book-content database among callers by counting opens: the first open opens it,
 * the close that matches the last open closes it. Each openDatabase must be matched by one
 * closeDatabase.
 */
public class DbConnectionManager2 {
    private static final DbConnectionManager2 INSTANCE = new DbConnectionManager2();

    private BookContentDatabaseHelper helper;
    private DbConnection2 connection;
    private int openCount;

    private DbConnectionManager2() {
    }

    public static DbConnectionManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * The first open after the count reaches 0 builds a fresh helper and connection; later opens
     * return the same one.
     */
    public synchronized DbConnection2 openDatabase() {
        if (openCount == 0) {
            helper = new BookContentDatabaseHelper(VVPApplication.appContext);
            connection = new DbConnection2(helper.getWritableDatabase());
        }
        openCount++;
        return connection;
    }

    public synchronized void closeDatabase() {
        // Surplus closes leave the count at 0 instead of going negative; closing the helper also
        // closes the connection's database.
        if (openCount > 0 && --openCount == 0) {
            helper.close();
            connection = null;
        }
    }
}
