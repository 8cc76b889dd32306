/*
 * Stand-in for SQLCipher's Cursor (net.zetetic:android-database-sqlcipher): its native library
 * can't load here, so this wraps a plain android.database cursor.
 */
package net.sqlcipher;

public class Cursor extends android.database.CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
