/*
 * Reference-counted search database. The constructor binds a SearchOpenHelper for the given file
 * name, and both open paths return the shared SearchDbAccess.
 */
package com.bravano.vvportal.search.db;

import com.bravano.vvportal.VVPApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class SearchDatabase extends RefCountedDatabase {

    public SearchDatabase(String name) {
        init(new SearchOpenHelper(VVPApplication.instance, name));
    }

    @Override
    public DatabaseWrapper open(String password) {
        return openDb(password);
    }

    @Override
    protected DatabaseWrapper createWrapper(SQLiteDatabase database) {
        return new SearchDbAccess(database);
    }

    public synchronized SearchDbAccess openDb(String password) {
        // The cast holds because createWrapper always builds a SearchDbAccess.
        return (SearchDbAccess) super.open(password);
    }

}
