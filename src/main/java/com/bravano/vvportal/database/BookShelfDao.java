/*
 * Reads and writes the book_shelf table, where each row is identified by member_id, id and type.
 * Type 1 rows hold single books and type 2 rows hold series. Every method works on a DbConnection
 * that the caller opens and keeps, and each cursor opened here is closed before the method
 * returns. Methods that act on the signed-in user read VVPApplication.instance.user and do
 * nothing, or return false, when it is null. copyShelf combines existsOnShelf and insertShelfItem
 * to merge one member's shelf into another's.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.model.Progress;

import java.util.ArrayList;

public class BookShelfDao {
    private static volatile BookShelfDao instance = null;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that read it without locking.
     */
    public static BookShelfDao getInstance() {
        if (instance == null) {
            synchronized (BookShelfDao.class) {
                if (instance == null) {
                    instance = new BookShelfDao();
                }
            }
        }
        return instance;
    }

    private BookShelfDao() {
    }

    /**
     * Returns 1 when at least one row matches the member, id and type, otherwise 0; a null cursor
     * counts as absent. Only the id column is fetched because only the row count matters.
     */
    public int existsOnShelf(DbConnection c, int id, int type, int memberId) {
        String selection = "member_id =? AND "
                + "id =? AND "
                + "type =?";
        String[] args = {String.valueOf(memberId), String.valueOf(id), String.valueOf(type)};

        Cursor cursor = c.query(
                "book_shelf",
                new String[]{"id"},
                selection,
                args,
                null, null, null);

        int exists = (cursor != null && cursor.getCount() != 0) ? 1 : 0;
        c.closeCursor(cursor);
        return exists;
    }

    /**
     * Clears the caller's ContentValues before filling it, so one instance can be reused across
     * many inserts, as copyShelf does; returns whatever c.insert returns.
     */
    public long insertShelfItem(DbConnection c, ContentValues cv, int memberId, int epubId, int type, long addTime, int order, int addBookCount) {
        cv.clear();
        cv.put("member_id", memberId);
        cv.put("id", epubId);
        cv.put("type", type);
        cv.put("add_time", addTime);
        cv.put("order_no", order);
        cv.put("item_add_book_count", addBookCount);
        return c.insert("book_shelf",
                "id",
                cv);
    }

    /**
     * Sets item_add_book_count to 0 on the current user's type 2 row for the given series, and
     * leaves other columns untouched.
     */
    public void resetAddBookCount(DbConnection c, int seriesId) {
        if (VVPApplication.instance.user == null) return;

        ContentValues cv = new ContentValues();
        cv.put("item_add_book_count", 0);

        String whereClause = "member_id =? AND "
                + "type =? AND "
                + "id =?";

        String[] whereArgs = {
                String.valueOf(VVPApplication.instance.user.id)
                , String.valueOf(2)
                , String.valueOf(seriesId)};

        c.update("book_shelf", cv, whereClause, whereArgs);
    }

    /**
     * Copies every shelf row of memberIdFrom to memberIdTo and keeps add_time, order_no and
     * item_add_book_count. Rows the target already has are skipped, so a second run adds nothing.
     * For example, if the source has (5, type 1) and (7, type 2) and the target already has (5,
     * type 1), only (7, type 2) is inserted.
     */
    public void copyShelf(DbConnection c, int memberIdFrom, int memberIdTo) {
        String condition = "member_id =?";
        String[] args = {String.valueOf(memberIdFrom)};

        Cursor cursor = c.query(
                "book_shelf",
                null,
                condition,
                args,
                null, null, null);

        if (cursor == null) return;

        // One ContentValues is reused for every insert; insertShelfItem clears it each time, so no
        // value leaks from one row to the next.
        ContentValues shelfValues = new ContentValues();
        while (cursor.moveToNext()) {
            int epubId = cursor.getInt(cursor.getColumnIndex("id"));
            int kind = cursor.getInt(cursor.getColumnIndex("type"));
            if (existsOnShelf(c, epubId, kind, memberIdTo) != 1) {
                long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                int addBookCount = cursor.getInt(cursor.getColumnIndex("item_add_book_count"));
                insertShelfItem(c, shelfValues, memberIdTo, epubId, kind, addTime, orderNo, addBookCount);
            }
        }
        cursor.close();
    }

    /**
     * Deletes the current user's type 1 rows whose id matches each entry's progressItem.id, with
     * one delete per entry; an empty list deletes nothing.
     */
    public void removeBooks(DbConnection c, ArrayList<Progress> list) {
        if (VVPApplication.instance.user == null) return;
        String whereClause = "member_id =? AND "
                + "id =? AND "
                + "type =?";

        // The middle argument is a placeholder that the loop overwrites with each book id before
        // every delete.
        String[] whereArgs = {String.valueOf(VVPApplication.instance.user.id), "", String.valueOf(1)};
        for (Progress p : list) {
            whereArgs[1] = String.valueOf(p.progressItem.id);
            c.delete("book_shelf", whereClause, whereArgs);
        }
    }

    /**
     * Looks up the current user's type 2 shelf row for the series, joined to the series table, to
     * get its book id string and identifier. It returns false when there is no user, no matching
     * row, or an empty series_identifier; otherwise the result comes from
     * LocalDataRepository.hasNewTags.
     */
    public boolean syncSeriesBooks(DbConnection c, int sid, String mi, boolean autoGetNewInfo) {
        if (VVPApplication.instance.user == null) return false;

        String bookIds = "";
        String tagStr = "";
        String sql = "SELECT bs.item_add_book_count,"
                + "s.series_book_id,"
                + "s.series_identifier"

                + " FROM book_shelf AS bs"
                + " INNER JOIN series AS s"
                + " ON bs.id = s.series_id"

                + " WHERE bs.member_id =?"
                + " AND bs.type =?"
                + " AND bs.id =?";

        String[] args = {
                String.valueOf(VVPApplication.instance.user.id)
                , String.valueOf(2)
                , String.valueOf(sid)};

        Cursor cursor = c.rawQuery(sql, args);

        if (cursor != null) {
            // If several rows match, each one overwrites the previous values, so the last row
            // wins.
            while (cursor.moveToNext()) {
                bookIds = cursor.getString(cursor.getColumnIndex("series_book_id"));
                tagStr = cursor.getString(cursor.getColumnIndex("series_identifier"));
            }
        }
        c.closeCursor(cursor);

        if (!TextUtils.isEmpty(tagStr)) {
            return LocalDataRepository.getInstance().hasNewTags(c, sid, mi, bookIds, autoGetNewInfo);
        }
        return false;
    }

    /**
     * Inserts a row with the current time and order_no 0 and leaves item_add_book_count unset.
     * Unlike copyShelf, it does not check whether the row already exists.
     */
    public long addToShelf(DbConnection c, int memberId, int id, int type) {
        ContentValues cv = new ContentValues();
        cv.put("member_id", memberId);
        cv.put("id", id);
        cv.put("type", type);
        cv.put("add_time", System.currentTimeMillis());
        cv.put("order_no", 0);
        return c.insert("book_shelf",
                "id",
                cv);
    }
}
