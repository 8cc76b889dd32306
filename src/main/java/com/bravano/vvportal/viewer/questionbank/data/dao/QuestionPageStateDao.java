/*
 * Stores and reads, per book and member, whether each page's questions were checked, in the
 * check_status table, through one shared instance. savePageState writes one page's flag;
 * queryPageStates returns all of a member's flags for a book.
 */
package com.bravano.vvportal.viewer.questionbank.data.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.connection.DbConnection2;

import java.util.HashMap;

/**
 * Whether a member has checked the questions of a page (check_status table).
 */
public class QuestionPageStateDao {
    /**
     * volatile lets getInstance's double-checked locking publish the instance across threads.
     */
    private static volatile QuestionPageStateDao instance = null;

    private QuestionPageStateDao() {
    }

    public static QuestionPageStateDao getInstance() {
        if (instance == null) {
            synchronized (QuestionPageStateDao.class) {
                if (instance == null) {
                    instance = new QuestionPageStateDao();
                }
            }
        }
        return instance;
    }

    // One row per book, page and member.
    public void savePageState(DbConnection2 dbConnection2, int bookId, int pageIndex, int memberId, boolean state) {
        String[] args = new String[]{String.valueOf(bookId), String.valueOf(pageIndex), String.valueOf(memberId)};
        ContentValues values = new ContentValues();
        values.put("status", state ? 1 : 0);
        // Update first; when no row matched, the same values, now with the three keys added, are
        // inserted. E.g. saving page 3 twice updates the row the first call inserted.
        if (dbConnection2.update("check_status", values, "book_id =? AND page_index =? AND member_id =?", args) == 0) {
            values.put("book_id", bookId);
            values.put("page_index", pageIndex);
            values.put("member_id", memberId);
            dbConnection2.insert("check_status", null, values);
        }
    }

    // The member's checked state of each page of the book that has one.
    public HashMap<Integer, Boolean> queryPageStates(DbConnection2 dbConnection2, int bookId, int memberId) {
        HashMap<Integer, Boolean> states = new HashMap<>();
        Cursor cursor = dbConnection2.query("check_status", new String[]{"page_index", "status"},
                "book_id =? AND member_id =?", new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A stored 1 reads as true, anything else as false; pages with no row are absent
                // from the map rather than false, and a later row for the same page replaces an
                // earlier one.
                states.put(cursor.getInt(cursor.getColumnIndex("page_index")), cursor.getInt(cursor.getColumnIndex("status")) == 1);
            }
        }
        dbConnection2.close(cursor);
        return states;
    }
}
