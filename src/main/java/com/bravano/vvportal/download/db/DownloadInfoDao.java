/*
 * Reads and writes per-user download records in the download_info table as BookRequest objects,
 * through one shared instance. Rows are matched by book id and member id. loadDownloadInfo
 * combines a row with the book's metadata, then either returns it with refreshed flags or inserts
 * a new row with zero progress and status. queryInfo reads a row without metadata, and deleteInfo
 * drops a book's rows. Cursors are closed here through the connection, while the connection itself
 * is left open.
 */
package com.bravano.vvportal.download.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;

public class DownloadInfoDao {
    private static volatile DownloadInfoDao instance = null;

    private DownloadInfoDao() {
    }

    public static DownloadInfoDao getInstance() {
        if (instance == null) {
            synchronized (DownloadInfoDao.class) {
                if (instance == null) {
                    instance = new DownloadInfoDao();
                }
            }
        }
        return instance;
    }


    /**
     * Selection is never stored, so it always starts false, and the offline column counts as true
     * only when it holds 1. Name, type, level and download type come from the caller because
     * getColumns selects no such columns.
     */
    private BookRequest readFromCursor(Cursor cursor, String bookName, String bookType, int bookLevel, int downloadType) {
        return new BookRequest(
                cursor.getInt(cursor.getColumnIndex("download_book_id")),
                downloadType,
                cursor.getInt(cursor.getColumnIndex("download_member_id")),
                cursor.getInt(cursor.getColumnIndex("download_media_progress")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_progress")),
                cursor.getInt(cursor.getColumnIndex("download_media_status")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_status")),
                cursor.getInt(cursor.getColumnIndex("download_is_offline")) == 1,
                false,
                bookName,
                bookType,
                bookLevel
        );
    }

    /**
     * A missing request leads to an insert. For an existing one, the offline flag only moves from
     * false to true and selected is replaced by justClicked. These changes stay on the object, and
     * no row is updated.
     */
    private BookRequest updateInfo(DbConnection2 dbConnection, int bookId, int downloadType, boolean isOffline, boolean justClicked, BookRequest request, BookItem item) {
        if (request == null) {
            request = insertInfo(dbConnection, bookId, downloadType, isOffline, justClicked, item.name, item.code, item.rank);
        } else {
            if (!request.isOffline) {
                request.isOffline = isOffline;
            }
            request.selected = justClicked;
        }
        return request;
    }

    /**
     * Starts the current user's request with all progress and status values at 0. Offline is
     * written as 1 or 2, which readFromCursor reads back as true or false. justClicked sets only
     * the in-memory selection.
     */
    private BookRequest insertInfo(DbConnection2 dbConnection, int bookId, int downloadType, boolean isOffline, boolean justClicked, String bookName, String bookType, int bookLevel) {
        BookRequest request = new BookRequest(bookId, downloadType, VVPApplication.instance.user.id,
                0, 0, 0, 0, isOffline, justClicked, bookName, bookType, bookLevel);

        ContentValues contentValues = new ContentValues();
        contentValues.put("download_book_id", request.bookId);
        contentValues.put("download_member_id", request.memberId);
        contentValues.put("download_media_progress", request.mediaProgress);
        contentValues.put("download_pdf_progress", request.pdfProgress);
        contentValues.put("download_media_status", request.mediaStatus);
        contentValues.put("download_pdf_status", request.pdfStatus);
        contentValues.put("download_is_offline", request.isOffline ? 1 : 2);

        dbConnection.insert("download_info", "download_book_id", contentValues);
        return request;
    }

    private String[] getColumns() {
        return new String[]{
                "download_book_id",
                "download_member_id",
                "download_media_progress",
                "download_pdf_progress",
                "download_media_status",
                "download_pdf_status",
                "download_is_offline"
        };
    }

    /**
     * Returns the first matching row or null. Name and type are empty, level is 0 and download
     * type is -1 because no book metadata is loaded.
     */
    public BookRequest queryInfo(DbConnection2 dbConnection, int bookId, int memberId) {
        Cursor cursor = dbConnection.query("download_info",
                getColumns(),
                "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null,
                null,
                null);

        BookRequest request = null;

        if (cursor != null && cursor.moveToNext()) {
            request = readFromCursor(cursor, "", "", 0, -1);
        }

        dbConnection.close(cursor);

        return request;
    }


    /**
     * Reads the row for this book and the logged-in user; if several rows match, the last one read
     * is kept. updateInfo then inserts a row when none matched, so a call that completes always
     * returns a request.
     */
    public BookRequest loadDownloadInfo(DbConnection2 dbConnection2, DbConnection dbConnection, int bookId, int downloadType, boolean isOffline, boolean justClicked) {
        BookRequest request = null;

        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.user.id)};

        String[] columns = getColumns();

        BookItem item = LocalDataRepository.getInstance().loadBookOnly(dbConnection, dbConnection2, bookId);

        Cursor cursor = dbConnection2.query("download_info",
                columns,
                "download_book_id =? AND download_member_id =?",
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                request = readFromCursor(cursor, item.name, item.code, item.rank, downloadType);
            }
        }

        dbConnection2.close(cursor);

        return updateInfo(dbConnection2, bookId, downloadType, isOffline, justClicked, request, item);
    }

    /**
     * Matches on book id alone, so the rows of every member are deleted.
     */
    public void deleteInfo(DbConnection2 dbConnection, int bookId) {
        dbConnection.delete("download_info", "download_book_id =?", new String[]{String.valueOf(bookId)});
    }
}
