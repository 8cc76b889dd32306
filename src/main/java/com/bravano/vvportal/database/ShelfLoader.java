/*
 * Builds the data for the shelf screen. loadShelfAndRecords loads the purchased ids once, then the
 * signed-in user's type 1 book rows and the given member's type 2 series rows, each newest
 * add_time first, and appends the series after the books. It then picks recommended books from
 * reading history, limited to books that are on the shelf or inside a shelved series. Each series
 * gets an id-to-position map, and computeProgress turns its books' serial values into a status and
 * a completion percent, which refreshProgress stores on the series. Decoding of rows is delegated
 * to LocalDataRepository.readBook and readSeries.
 */
package com.bravano.vvportal.database;

import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.download.queue.DownloadQueueManager;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;
import java.util.HashMap;

public class ShelfLoader {
    private static volatile ShelfLoader instance = null;

    private ShelfLoader() {
    }

    /**
     * Same double-checked lazy singleton pattern as the other DAO singletons.
     */
    public static ShelfLoader getInstance() {
        if (instance == null) {
            synchronized (ShelfLoader.class) {
                if (instance == null) {
                    instance = new ShelfLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty list when no user is signed in. Otherwise each type 1 row becomes a
     * Progress with page 1 that carries add_time, order_no and a BookItem that readBook decodes
     * from the b.* columns of the same cursor.
     */
    private ArrayList<Progress> loadBookShelfItems(DbConnection c, DbConnection2 c2, ArrayList<String> recordIds) {
        ArrayList<Progress> bookList = new ArrayList<>();
        if (VVPApplication.instance.user == null) return bookList;

        String sql = "SELECT bs.add_time,"
                + "bs.order_no,"

                // 书的字段
                + "b.*"

                + " FROM book_shelf AS bs"
                + " INNER JOIN book AS b"
                + " ON bs.id = b.book_id"

                + " WHERE bs.member_id =?"
                + " AND bs.type =?"

                + " ORDER BY bs.add_time DESC ";

        String[] args = {String.valueOf(VVPApplication.instance.user.id), String.valueOf(1)};
        Cursor cursor = c.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                BookItem book = LocalDataRepository.getInstance().readBook(c, c2, cursor, true, false, recordIds, true, true);

                Progress p = new Progress(1, addTime, orderNo, book, false);
                bookList.add(p);
            }
        }

        c.closeCursor(cursor);
        return bookList;
    }

    /**
     * Filters on the id parameter, not the signed-in user's id, but still returns an empty list
     * when no user is signed in. The shelf id is also selected under the alias bs_id so that it
     * has its own column name next to s.*.
     */
    private ArrayList<Progress> loadSeriesShelfItems(DbConnection c, DbConnection2 c2, ArrayList<String> recordIds, int id) {
        ArrayList<Progress> seriesList = new ArrayList<>();
        if (VVPApplication.instance.user == null) return seriesList;

        String sql = "SELECT bs.add_time,"
                + "bs.order_no,"
                + "bs.item_add_book_count,"
                + "bs.id AS bs_id,"

                // series字段
                + "s.*"

                + " FROM book_shelf AS bs"
                + " INNER JOIN series AS s"
                + " ON bs.id = s.series_id"

                + " WHERE bs.member_id =?"
                + " AND bs.type =?"

                + " ORDER BY bs.add_time DESC ";

        String[] args = {String.valueOf(id), String.valueOf(2)};
        Cursor cursor = c.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                int addBookCount = cursor.getInt(cursor.getColumnIndex("item_add_book_count"));
                Series series = LocalDataRepository.getInstance().readSeries(c, c2, cursor, true, false, recordIds, true, -1);
                // Order matters: the count is set and the index map is built before
                // refreshProgress, which reads series.bookList to set serial and seq.
                series.addBookCount = addBookCount;
                series.bookIdIndexMap = indexBooksById(series);
                refreshProgress(series);

                Progress p = new Progress(2, addTime, orderNo, series, false);
                seriesList.add(p);
            }
        }

        c.closeCursor(cursor);
        return seriesList;
    }

    /**
     * Returns at most 6 books on a pad and 4 otherwise, taken in last_read_time order from reading
     * history. A read book qualifies if it is a type 1 shelf row, or if any shelved series
     * (progressPage 2) has a book with the same id. An empty or null shelf gives an empty result.
     * For example, on a phone, if records A to E all qualify, A to D are returned and the loop
     * stops at 4.
     */
    private ArrayList<BookItem> loadRecommendations(DbConnection c, DbConnection2 c2, ArrayList<Progress> shelfList, ArrayList<String> recordIds) {
        ArrayList<BookItem> result = new ArrayList<>();

        if (shelfList == null || shelfList.isEmpty()) return result;

        int shouldHaveCnt = DisplayUtil.isPad() ? 6 : 4;

        ArrayList<BookItem> records = loadReadRecordBooks(c, c2, recordIds);
        int recordSize = records.size();

        for (int i = 0; i < recordSize; i++) {
            boolean should;

            BookItem book = records.get(i);
            final boolean isOnShelf = isBookOnShelf(c, book.id);
            should = isOnShelf;

            for (int j = 0; j < shelfList.size(); j++) {
                Progress progress = shelfList.get(j);
                // Series are searched only when the book is not already on the shelf by itself.
                if (progress.progressPage == 2 && !isOnShelf) {
                    ArrayList<BookItem> bookTpLis = ((Series) progress.progressItem).bookList;
                    for (BookItem b : bookTpLis) {
                        if (b.id == book.id) {
                            should = true;
                            break;
                        }
                    }
                    if (should) break;
                }
            }

            if (should) {
                result.add(book);
            }

            // An equality check works because result grows by at most one per pass.
            if (result.size() == shouldHaveCnt) break;
        }

        return result;
    }

    /**
     * The kind argument is matched against the id column, as a book id, among the current user's
     * type 1 rows; the result is false when no user is signed in.
     */
    private boolean isBookOnShelf(DbConnection c, int kind) {
        boolean exists = false;
        if (VVPApplication.instance.user != null) {
            String selection = "member_id =? AND "
                    + "id =? AND "
                    + "type =?";
            String[] selectionArgs = {String.valueOf(VVPApplication.instance.user.id), String.valueOf(kind), String.valueOf(1)};
            Cursor cursor = c.query("book_shelf",
                    new String[]{"id"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            exists = cursor != null && cursor.getCount() != 0;

            c.closeCursor(cursor);
        }
        return exists;
    }

    /**
     * 加载阅读记录书籍列表
     */
    private ArrayList<BookItem> loadReadRecordBooks(DbConnection c, DbConnection2 c2, ArrayList<String> recordIds) {
        ArrayList<BookItem> bookList = new ArrayList<>();
        if (VVPApplication.instance.user == null) return bookList;

        // The LEFT JOIN keeps read_record rows that have no matching book, so readBook can receive
        // rows whose b columns are null.
        String sql = "SELECT b.*"

                + " FROM read_record AS r"
                + " LEFT JOIN book AS b"
                + " ON r.book_id = b.book_id"

                + " WHERE r.member_id =?"

                + " ORDER BY r.last_read_time DESC ";

        String[] args = {String.valueOf(VVPApplication.instance.user.id)};
        Cursor cursor = c.rawQuery(sql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookItem book = LocalDataRepository.getInstance()
                        .readBook(c, c2, cursor, true, false, recordIds, true, true);
                bookList.add(book);
            }
        }
        c.closeCursor(cursor);

        return bookList;
    }

    /**
     * A series counts as readable when DownloadQueueManager.hasIdInList reports it.
     */
    private boolean isSeriesReadable(Series series) {
        return DownloadQueueManager.getInstance().hasIdInList(series);
    }

    /**
     * 计算系列的状态和完成百分比
     */
    public int[] computeProgress(Series series, int startIndex) {
        // A null series gives status 0 and percent 0.
        if (series == null) return new int[]{0, 0};

        ArrayList<BookItem> bookDetailList = series.bookList;
        final int size = bookDetailList.size();
        int finishCount = 0;
        int notDownloadCount = 0;
        int readingCount = 0;
        int downloadedCount = 0;

        // Books are counted by serial: 3 finished, 4 not downloaded, 0 downloaded, 1 reading; any
        // other value is counted in none of these.
        for (int i = 0; i < size; i++) {
            BookItem b = bookDetailList.get(i);
            if (b.serial == 3) {
                finishCount++;
            } else if (b.serial == 4) {
                notDownloadCount++;
            } else if (b.serial == 0) {
                downloadedCount++;
            } else if (b.serial == 1) {
                readingCount++;
            }
        }


        final int status;
        int percent;
        // An empty book list makes finishCount equal size, so it yields status 3 and 100 percent.
        if (finishCount == size) {
            status = 3;
            percent = 100;
        } else if (downloadedCount == size) {
            status = 0;
            percent = 0;
        } else {
            // The percent is truncated and raised to at least 1, so a partly done series never
            // shows 0. For example, 1 of 3 finished gives 33, and 0 of 5 finished gives 0, which
            // becomes 1.
            percent = (int) ((double) finishCount / (double) size * 100);
            if (percent == 0) percent = 1;
            // Reading takes precedence; otherwise any not-downloaded book leads to status 4 and
            // the rest to 2, each passed through resolveStatus.
            if (readingCount != 0) {
                status = 1;
            } else if (notDownloadCount != 0) {
                // 上次状态-系列是否可读
                status = resolveStatus(series, startIndex, 4);
            } else {
                status = resolveStatus(series, startIndex, 2);
            }
        }
        return new int[]{status, percent};
    }

    // 上次状态为 2、0、-1 或系列不可读时使用给定状态，否则沿用上次状态
    private int resolveStatus(Series series, int startIndex, int status) {
        // refreshProgress passes -1, so on that path the given status is always returned, although
        // isSeriesReadable is still evaluated first unless startIndex is 2 or 0.
        return startIndex == 2 ||
                startIndex == 0 ||
                !isSeriesReadable(series) ||
                startIndex == -1 ? status : startIndex;
    }

    /**
     * Maps each book id to its position in bookList; a null or empty list gives an empty map, and
     * a duplicate id keeps its last position.
     */
    HashMap<Integer, Integer> indexBooksById(Series series) {
        HashMap<Integer, Integer> map = new HashMap<>();
        if (series.bookList == null || series.bookList.isEmpty()) {
            return map;
        }
        int size = series.bookList.size();

        for (int i = 0; i < size; i++) {
            map.put(series.bookList.get(i).id, i);
        }

        return map;
    }

    /**
     * Deletes the rows that match member, id and type, and returns what c.delete returns.
     */
    public int countOnShelf(DbConnection c, int myId, int id, int kind) {
        String selection = "member_id =? AND "
                + "id =? AND "
                + "type =?";
        String[] args = {String.valueOf(myId), String.valueOf(id), String.valueOf(kind)};

        return c.delete(
                "book_shelf",
                selection,
                args);
    }

    /**
     * @return map<"shelf",书架数据>
     * map<"record",阅读记录>
     */
    public HashMap<String, ArrayList> loadShelfAndRecords(DbConnection c, DbConnection2 c2, int id) {
        // 我的书架
        final ArrayList<Progress> bookShelf = new ArrayList<>();

        final HashMap<String, ArrayList> dataMap = new HashMap<>();

        // The purchased ids are loaded once and passed to every row decoder below.
        final ArrayList<String> recordIds = BookDao.getInstance().loadPurchasedIds(c);

        ArrayList<Progress> bookTpList = loadBookShelfItems(c, c2, recordIds);

        ArrayList<Progress> seriesTpList = loadSeriesShelfItems(c, c2, recordIds, id);

        // Books come first and then series, so each group keeps its own add_time order but the
        // combined list is not sorted as a whole.
        if (!bookTpList.isEmpty()) {
            bookShelf.addAll(bookTpList);
        }
        if (!seriesTpList.isEmpty()) {
            bookShelf.addAll(seriesTpList);
        }

        // Recommendations are checked against the combined list, so series membership is included.
        ArrayList<BookItem> recordList = loadRecommendations(c, c2, bookShelf, recordIds);
        dataMap.put("shelf", bookShelf);
        dataMap.put("record", recordList);
        return dataMap;
    }

    /**
     * Stores the status from computeProgress in series.serial and the percent in series.seq.
     */
    public void refreshProgress(Series series) {
        int[] tpArr = computeProgress(series, -1);
        int startIndex = tpArr[0];
        int endIndex = tpArr[1];

        series.serial = startIndex;
        series.seq = endIndex;
    }
}
