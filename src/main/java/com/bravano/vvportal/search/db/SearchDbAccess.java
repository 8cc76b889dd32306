/*
 * Concrete wrapper that stores the given SQLCipher database for queries and inserts.
 */
package com.bravano.vvportal.search.db;

import net.sqlcipher.database.SQLiteDatabase;

public class SearchDbAccess extends DatabaseWrapper {
    public SearchDbAccess(SQLiteDatabase database) {
        setDatabase(database);
    }
}
