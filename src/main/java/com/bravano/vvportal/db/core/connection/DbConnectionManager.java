package com.bravano.vvportal.db.core.connection;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database2.BookshelfDatabaseHelper;

/**
 * Shares one open bookshelf database among callers by counting opens: the first open opens it,
 * the close that matches the last open closes it. Each openDatabase must be matched by one
 * closeDatabase.
 */
public class DbConnectionManager {
    private static final DbConnectionManager INSTANCE = new DbConnectionManager();

    private BookshelfDatabaseHelper helper;
    private DbConnection connection;
    private int openCount;

    private DbConnectionManager() {
    }

    public static DbConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each open cycle gets a new helper: once the count has fallen to 0 the old one is closed and
     * replaced here.
     */
    public synchronized DbConnection openDatabase() {
        if (openCount == 0) {
            helper = new BookshelfDatabaseHelper(VVPApplication.appContext);
            connection = new DbConnection(helper.getWritableDatabase());
        }
        openCount++;
        return connection;
    }

    public synchronized void closeDatabase() {
        // An extra close at count 0 is ignored. Example: open, open, close keeps it open; the
        // second close shuts it.
        if (openCount > 0 && --openCount == 0) {
            helper.close();
            connection = null;
        }
    }
}
