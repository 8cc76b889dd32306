/*
 * Reads and writes the app's local catalogue (channels, series, books, web pages, categories,
 * messages, service records, praise, reading and search history) through a single shared instance.
 * Writes go to tables on the main DbConnection, while book status, reading progress and page sizes
 * are read or written on DbConnection2 through BookDao2 and ReadingTaskManager. Book and series
 * saves rewrite a stored row only when its stored update_time is not newer than the incoming one.
 * Loads build a tree from channel rows down to series, books and web pages, and restore the order
 * given by comma-separated id strings. saveBook, saveBooks and recordPurchase are synchronized and
 * therefore share one lock.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookPage;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Bookmark;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.CatalogItem;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.IntPair;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.util.BroadcastSender;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocalDataRepository {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * instance.
     */
    private static volatile LocalDataRepository instance;

    private LocalDataRepository() {
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check inside it stops two threads that both saw null from each building an instance.
     */
    public static LocalDataRepository getInstance() {
        if (instance == null) {
            synchronized (LocalDataRepository.class) {
                if (instance == null) {
                    instance = new LocalDataRepository();
                }
            }
        }
        return instance;
    }

    // saveBook and saveBooks run one at a time: a book's check and its insert are one step, so two
    // screens saving the same book at once leave one row.
    public synchronized void saveBook(DbConnection dbConnection, DbConnection2 dbConnection2, BookItem bookItem) {
        // The same ContentValues serves both the insert and the update. A stored row is rewritten
        // only when its update_time is at or before bookItem.date. For example, stored 100 and
        // incoming 100 rewrites the row without touching status, incoming 120 rewrites it and
        // refreshes status on dbConnection2, and incoming 90 changes nothing.
        ContentValues values = toBookValues(new ContentValues(), bookItem);
        String bookId = String.valueOf(bookItem.id);
        // Type 1 selects the book table; existsByType passes checkBooks false, so this is a plain
        // row check.
        if (!existsByType(dbConnection, 1, bookId)) {
            dbConnection.insert(
                    "book",
                    "book_id",
                    values);
        } else {
            String whereClause = "book_id =?";
            String[] whereArgs = {bookId};
            // getUpdateTime returns 0 when no row matches, but the row was just found to exist
            // here, so the stored time is read.
            long updateTime = getUpdateTime(dbConnection, 1, bookItem.id);
            if (updateTime <= bookItem.date) {
                dbConnection.update(
                        "book",
                        values,
                        whereClause,
                        whereArgs);
                // Status is refreshed only for a strictly newer date; an equal date still rewrites
                // the row.
                if (updateTime < bookItem.date) {
                    BookDao2.getInstance().updateBookStatus(dbConnection2, bookItem);
                }
            }
        }
    }

    /**
     * Checks only that the row exists: checkBooks false skips checkSeriesBooks' test that every
     * book of a series is stored.
     */
    private boolean existsByType(DbConnection dbConnection, int type, String id) {
        return checkSeriesBooks(dbConnection, type, id, false);
    }

    /**
     * No encryption check, page size or reading progress, so the returned book keeps readBook's
     * defaults of page 1 and progress 1.0. Returns null when no row has this id.
     */
    public BookItem loadBookOnly(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId) {
        return loadBook(dbConnection, dbConnection2, bookId, false, false, null, false, false);
    }

    /**
     * Batch form of saveBook. It reads every stored id and update time once, writes all rows in
     * one transaction on dbConnection, then refreshes statuses in a second transaction on
     * dbConnection2. An empty list returns before any query.
     */
    public synchronized void saveBooks(DbConnection dbConnection, DbConnection2 dbConnection2, ArrayList<BookItem> bookItems) {
        if (bookItems.isEmpty()) return;

        ContentValues values = new ContentValues();
        int length = bookItems.size();
        // These snapshots are taken before any write and are never refreshed, so the second loop
        // still compares against the times that were stored before this save.
        ArrayList<Integer> bookIds = queryIntColumn(dbConnection, "book", "book_id");
        SparseArray<Long> bookUpdateTimeMap = getUpdateTimeMap(dbConnection, 1);

        try {
            dbConnection.beginTransaction();
            for (int i = 0; i < length; i++) {
                BookItem bookItem = bookItems.get(i);
                values = toBookValues(values, bookItem);
                // bookIds is a plain list, so each contains call scans every stored id.
                if (bookIds.contains(bookItem.id)) {
                    String whereClause = "book_id =?";
                    String[] whereArgs = {String.valueOf(bookItem.id)};
                    Long updateTime = bookUpdateTimeMap.get(bookItem.id);
                    // An existing row whose stored time is later than the incoming date is left as
                    // it is; there is no else branch.
                    if (updateTime != null && updateTime <= bookItem.date) {
                        dbConnection.update(
                                "book",
                                values,
                                whereClause,
                                whereArgs);
                    }
                } else {
                    dbConnection.insert(
                            "book",
                            "book_id",
                            values);
                }
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }

        // Because bookUpdateTimeMap holds the times from before the first transaction, a book
        // updated there still counts as newer here. Reading the times again would return the new
        // dates and no status would be refreshed.
        try {
            dbConnection2.beginTransaction();
            for (int i = 0; i < length; i++) {
                BookItem bookItem = bookItems.get(i);
                values = toBookValues(values, bookItem);
                if (bookIds.contains(bookItem.id)) {
                    Long updateTime = bookUpdateTimeMap.get(bookItem.id);
                    // Both conditions together reduce to stored time strictly less than
                    // bookItem.date, which matches saveBook's rule for refreshing status.
                    if (updateTime != null && updateTime <= bookItem.date &&
                            updateTime < bookItem.date) {
                        BookDao2.getInstance().updateBookStatus(dbConnection2, bookItem);
                    }
                }
            }
            dbConnection2.setTransactionSuccessful();
        } finally {
            dbConnection2.endTransaction();
        }
    }

    /**
     * Replaces every channel stored for this location and app with the given list, then saves the
     * covers, tag periods, web pages, books, series and categories nested inside it. Each group
     * runs in its own transaction, and books are saved before the book tag periods that follow
     * them.
     */
    public void saveChannels(DbConnection dbConnection, DbConnection2 dbConnection2, ArrayList<Channel> channels, int location, int appId) {
        // The delete runs before the empty check, so an empty list still clears the stored
        // channels for this location and app.
        dbConnection.delete("channel", "channel_location =? AND channel_app_id =?",
                new String[]{String.valueOf(location), String.valueOf(appId)});
        if (channels.isEmpty()) return;

        ContentValues values = new ContentValues();
        dbConnection.beginTransaction();
        try {
            for (Channel channel : channels) {
                values = toChannelValues(values, channel);
                dbConnection.insert("channel", "channel_id", values);
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }
        // Covers are written in a separate pass after all channel rows have been inserted.
        dbConnection.beginTransaction();
        try {
            for (Channel channel : channels) {
                values = toChannelValues(values, channel);
                // channel.type is the value toChannelValues stores as channel_id, so covers are
                // keyed the same way as the channel row and loadChannelCovers can find them by
                // channel id.
                replaceChannelCovers(dbConnection, values, channel.type, channel.type2);
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }
        // Saves the tag periods attached to each series.
        dbConnection.beginTransaction();
        try {
            for (Channel channel : channels) {
                for (Series series : channel.series) {
                    BookDao.getInstance().savePeriods(dbConnection, series.tags);
                }
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }
        // saveWebUrls deletes and re-inserts each series' web_url rows and updates the matching
        // service titles.
        dbConnection.beginTransaction();
        try {
            for (Channel channel : channels) {
                for (Series series : channel.series) {
                    getInstance().saveWebUrls(dbConnection, series.seriesUnits, series.id);
                }
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }
        // Kept outside a dbConnection transaction because saveBooks opens and commits its own
        // transactions on both connections.
        for (Channel channel : channels) {
            for (Series series : channel.series) {
                getInstance().saveBooks(dbConnection, dbConnection2, series.bookList);
            }
        }
        // Book tag periods are saved in a pass of their own, after the books.
        dbConnection.beginTransaction();
        try {
            for (Channel channel : channels) {
                for (Series series : channel.series) {
                    for (BookItem bookItem : series.bookList) {
                        BookDao.getInstance().savePeriods(dbConnection, bookItem.tags);
                    }
                }
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }
        // saveSeries runs without a transaction of its own.
        for (Channel channel : channels) {
            getInstance().saveSeries(dbConnection, channel.series);
        }
        // Categories are keyed by channel.type, the same value written as channel_id.
        try {
            dbConnection.beginTransaction();
            for (Channel channel : channels) {
                getInstance().saveCategories(dbConnection, channel.catalogs, channel.type);
            }
            dbConnection.setTransactionSuccessful();
        } finally {
            dbConnection.endTransaction();
        }
    }

    /**
     * The app id is a fixed constant, not a parameter. Books are loaded with purchase checks and
     * reading progress. When the query cursor is null, an empty list is returned.
     */
    public ArrayList<Channel> loadChannelsByLocation(DbConnection dbConnection, DbConnection2 dbConnection2, int location) {
        ArrayList<Channel> channels = new ArrayList<>();
        String whereClause = "channel_location =? AND channel_app_id =?";
        String[] whereArgs = {String.valueOf(location), String.valueOf(1526448599)};
        Cursor channelCursor = dbConnection.query(
                "channel",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                "channel_order DESC ");
        if (channelCursor != null) {
            // Purchased ids are loaded once and shared by every series and book in the result, so
            // no per-book lookup is needed.
            channels = readChannels(dbConnection, dbConnection2, channelCursor, true, BookDao.getInstance().loadPurchasedIds(dbConnection), true);
            dbConnection.closeCursor(channelCursor);
        }
        return channels;
    }

    /**
     * Same query as loadChannelsByLocation but for any app id. Books are loaded without purchase
     * checks or reading progress, so each book's encryption flag comes from its series. Always
     * returns a list, never null.
     */
    public ArrayList<Channel> loadChannelsByApp(DbConnection dbConnection, DbConnection2 dbConnection2, int location, int appId) {
        ArrayList<Channel> channels = null;
        String whereClause = "channel_location =? AND channel_app_id =?";
        String[] whereArgs = {String.valueOf(location), String.valueOf(appId)};
        Cursor channelCursor = dbConnection.query(
                "channel",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                "channel_order DESC ");
        if (channelCursor != null) {
            channels = readChannels(dbConnection, dbConnection2, channelCursor, false, BookDao.getInstance().loadPurchasedIds(dbConnection), false);
        }
        dbConnection.closeCursor(channelCursor);
        return channels != null ? channels : new ArrayList<>();
    }

    /**
     * Builds a Channel for each row in the cursor's order. Each field is read by column name, so
     * the cursor must carry every channel column. Rows with neither series ids nor type 16 produce
     * no channel.
     */
    private ArrayList<Channel> readChannels(DbConnection dbConnection, DbConnection2 dbConnection2, Cursor c, boolean includeEncrypted, ArrayList<String> purchasedIds, boolean loadPageNo) {
        ArrayList<Channel> channels = new ArrayList<>();
        while (c.moveToNext()) {
            int channelId = c.getInt(c.getColumnIndex("channel_id"));
            String name = c.getString(c.getColumnIndex("channel_name"));
            int type = c.getInt(c.getColumnIndex("channel_type"));
            int companyId = c.getInt(c.getColumnIndex("channel_company"));
            int appId = c.getInt(c.getColumnIndex("channel_app_id"));
            String appIdentifier = c.getString(c.getColumnIndex("channel_app_identifier"));
            String companyIdentifier = c.getString(c.getColumnIndex("channel_company_identifier"));
            // number of books loaded per series: -1 loads all, 0 loads none
            int pageLimit;
            // Chooses how many books to load per series. For example, a type-4 channel keeps at
            // most 8 books per series, types 1 to 3 keep none, and any other type keeps all of
            // them.
            switch (type) {
                case 1:
                case 2:
                case 3:
                    pageLimit = 0;
                    break;
                case 4:
                    pageLimit = 8;
                    break;
                default:
                    pageLimit = -1;
                    break;
            }
            int order = c.getInt(c.getColumnIndex("channel_order"));
            String seriesIdStr = c.getString(c.getColumnIndex("channel_series_id"));
            int location = c.getInt(c.getColumnIndex("channel_location"));
            int showType = c.getInt(c.getColumnIndex("channel_show_type"));
            int showInClient = c.getInt(c.getColumnIndex("channel_show_in_client"));
            String channelIdentifier = c.getString(c.getColumnIndex("channel_identifier"));
            int lineCount = c.getInt(c.getColumnIndex("channel_page_line_count"));
            int topSplitPhone = c.getInt(c.getColumnIndex("channel_top_split_phone"));
            int topSplitPad = c.getInt(c.getColumnIndex("channel_top_split_pad"));
            int topSplitPadLand = c.getInt(c.getColumnIndex("channel_top_split_pad_land"));
            String secondName = c.getString(c.getColumnIndex("channel_second_name"));
            int insideSplitPhone = c.getInt(c.getColumnIndex("channel_inside_split_phone"));
            int insideSplitPad = c.getInt(c.getColumnIndex("channel_inside_split_pad"));
            int insideSplitPadLand = c.getInt(c.getColumnIndex("channel_inside_split_pad_land"));
            int viewCount = c.getInt(c.getColumnIndex("view_count"));
            int viewCountStatus = c.getInt(c.getColumnIndex("view_count_status"));
            int showStyle = c.getInt(c.getColumnIndex("channel_show_style"));

            // Type 16 channels are kept even with an empty series id string, because their content
            // is categories, not series.
            if (!TextUtils.isEmpty(seriesIdStr) || type == 16) {
                ArrayList<Series> series = null;
                ArrayList<String> covers = null;
                ArrayList<Catalog> catalogs = null;
                // A type-16 channel gets categories and no series or covers; every other channel
                // gets series and covers and no categories.
                if (type == 16) {
                    catalogs = loadCategories(dbConnection, channelId);
                } else {
                    series = loadSeriesList(dbConnection, dbConnection2, seriesIdStr, includeEncrypted, purchasedIds, loadPageNo, pageLimit);
                    covers = loadChannelCovers(dbConnection, channelId);
                }
                // The empty lists below mean the Channel constructor never receives null for
                // covers, series or catalogs.
                if (covers == null) {
                    covers = new ArrayList<>();
                }
                if (series == null) {
                    series = new ArrayList<>();
                }
                if (catalogs == null) {
                    catalogs = new ArrayList<>();
                }
                Channel channel = new Channel(
                        channelId,
                        type,
                        lineCount,
                        name,
                        showType,
                        order,
                        showInClient,
                        channelIdentifier,
                        seriesIdStr,
                        location,
                        series,
                        covers,
                        topSplitPhone,
                        topSplitPad,
                        topSplitPadLand,
                        insideSplitPhone,
                        insideSplitPad,
                        insideSplitPadLand,
                        secondName,
                        viewCount,
                        viewCountStatus,
                        showStyle,
                        catalogs,
                        companyId,
                        companyIdentifier,
                        appId,
                        appIdentifier
                );
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Returns cover URLs in cover_order, the index that replaceChannelCovers gives each cover, so
     * they come back in the order they were saved.
     */
    private ArrayList<String> loadChannelCovers(DbConnection dbConnection, int channelId) {
        ArrayList<String> covers = new ArrayList<>();
        String whereClause = "channel_id =?";
        String[] whereArgs = {String.valueOf(channelId)};
        String[] columns = {"series_channel_cover"};
        String orderBy = "cover_order";
        Cursor c = dbConnection.query(
                "channel_cover",
                columns,
                whereClause,
                whereArgs,
                null,
                null,
                orderBy);
        if (c != null) {
            while (c.moveToNext()) {
                String url = c.getString(c.getColumnIndex("series_channel_cover"));
                covers.add(url);
            }
        }
        dbConnection.closeCursor(c);
        return covers;
    }

    /**
     * Loads the series named in a comma-separated id string and returns them in that string's
     * order. An empty or null string returns an empty list without a query.
     */
    private ArrayList<Series> loadSeriesList(DbConnection dbConnection, DbConnection2 dbConnection2, String seriesIdStr, boolean includeEncrypted, ArrayList<String> purchasedIds, boolean loadPageNo, int pageLimit) {
        ArrayList<Series> seriesList = new ArrayList<>();
        if (!TextUtils.isEmpty(seriesIdStr)) {
            // The OR selection returns matching rows in table order, not in the order of the id
            // string, which is why filterSeriesByIds reorders them afterwards.
            String selection = DbTaskRunner.buildOrClause(seriesIdStr, "series_id").toString();
            Cursor seriesCursor = dbConnection.query(
                    "series",
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            if (seriesCursor != null) {
                while (seriesCursor.moveToNext()) {
                    Series series = readSeries(dbConnection, dbConnection2, seriesCursor, includeEncrypted, false, purchasedIds, loadPageNo, pageLimit);
                    seriesList.add(series);
                }
                seriesList = filterSeriesByIds(seriesList, seriesIdStr);
            }
            dbConnection.closeCursor(seriesCursor);
        }
        return seriesList;
    }

    /**
     * Rebuilds seriesList in the order the ids appear in seriesIdStr. For example, ids "7,3,5"
     * with rows loaded as 3, 5, 7 give 7, 3, 5. Ids with no loaded series and pieces that are not
     * numbers are skipped. A repeated id matches only once, because matched series are removed
     * from the source list.
     */
    private ArrayList<Series> filterSeriesByIds(ArrayList<Series> seriesList, String seriesIdStr) {
        ArrayList<Series> resultList = null;
        // With zero or one series there is nothing to reorder, and the list is returned unchanged.
        if (!seriesList.isEmpty() && seriesList.size() > 1 && !TextUtils.isEmpty(seriesIdStr)) {
            resultList = new ArrayList<>();
            String[] idsStr = seriesIdStr.split(",");
            for (String idStr : idsStr) {
                try {
                    if (!TextUtils.isEmpty(idStr)) {
                        int seriesId = Integer.parseInt(idStr);
                        for (Series series : seriesList) {
                            if (series.id == seriesId) {
                                // Removing during the for-each loop is only allowed because of the
                                // break that follows; continuing the loop would throw
                                // ConcurrentModificationException.
                                seriesList.remove(series);
                                resultList.add(series);
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return resultList != null ? resultList : seriesList;
    }

    /**
     * Builds a Series from the current cursor row along with its tags, books and web pages.
     * includePurchased marks the series as owned from the start. Otherwise, when includeEncrypted
     * is set, ownership comes from PayHelper.hasValidItem on the series tags. The resulting flag
     * is passed down to every book as its series encryption state.
     */
    Series readSeries(DbConnection dbConnection, DbConnection2 dbConnection2, Cursor seriesCursor, boolean includeEncrypted, boolean includePurchased, ArrayList<String> purchasedIds, boolean loadPageNo, int pageLimit) {
        int seriesId = seriesCursor.getInt(seriesCursor.getColumnIndex("series_id"));
        int appId = seriesCursor.getInt(seriesCursor.getColumnIndex("series_app_id"));
        String identifier = seriesCursor.getString(seriesCursor.getColumnIndex("series_identifier"));
        int companyId = seriesCursor.getInt(seriesCursor.getColumnIndex("series_company_id"));
        String companyIdentifier = seriesCursor.getString(seriesCursor.getColumnIndex("series_company_identifier"));
        String seriesTitle = seriesCursor.getString(seriesCursor.getColumnIndex("series_name"));
        String shortTitle = seriesCursor.getString(seriesCursor.getColumnIndex("series_short_name"));
        int seriesType = seriesCursor.getInt(seriesCursor.getColumnIndex("series_type"));
        String coverUrl = seriesCursor.getString(seriesCursor.getColumnIndex("series_cover"));

        String bookIdStr = seriesCursor.getString(seriesCursor.getColumnIndex("series_book_id"));
        int seriesSellStatus = seriesCursor.getInt(seriesCursor.getColumnIndex("series_sell_status"));
        double seriesCurrentPrice = seriesCursor.getDouble(seriesCursor.getColumnIndex("series_current_price"));
        double seriesOriginalPrice = seriesCursor.getDouble(seriesCursor.getColumnIndex("series_original_price"));
        String seriesUrl = seriesCursor.getString(seriesCursor.getColumnIndex("series_url"));
        String channelCover = seriesCursor.getString(seriesCursor.getColumnIndex("series_channel_cover"));
        String thumb = seriesCursor.getString(seriesCursor.getColumnIndex("series_thumb"));
        long updateTime = seriesCursor.getLong(seriesCursor.getColumnIndex("update_time"));
        String seriesIntro = seriesCursor.getString(seriesCursor.getColumnIndex("series_intro"));
        int pageId = seriesCursor.getInt(seriesCursor.getColumnIndex("series_page_id"));
        ArrayList<BookTag> seriesTags = BookDao.getInstance().loadTags(dbConnection, seriesId, 2);

        // When includeEncrypted is false and includePurchased is false, the series stays not owned
        // and no tag check runs.
        boolean isOwned = includePurchased;
        if (includeEncrypted && !isOwned) {
            isOwned = PayHelper.hasValidItem(dbConnection, seriesTags);
        }

        // Series of the type AppStateChecks.isTypeEleven accepts get web pages and no books. All
        // other series get books and an empty page list.
        boolean isWebSeries = AppStateChecks.isTypeEleven(seriesType);
        ArrayList<BookItem> bookList = loadBookList(dbConnection, dbConnection2, bookIdStr, includeEncrypted, isOwned, purchasedIds, loadPageNo, pageLimit, isWebSeries);
        ArrayList<BookPage> pages = loadWebUrls(dbConnection, isWebSeries, seriesId);
        Series series = new Series(
                seriesId,
                identifier,
                companyId,
                companyIdentifier,
                seriesTitle,
                seriesType,
                coverUrl,
                thumb,
                seriesSellStatus,
                seriesCurrentPrice,
                seriesOriginalPrice,
                seriesUrl,
                channelCover,
                bookIdStr,
                bookList,
                0,
                null,
                0,
                0,
                updateTime,
                seriesIntro,
                pageId,
                pages,
                seriesTags,
                isOwned,
                shortTitle,
                appId
        );

        // After construction, the tag list is replaced with the split book id strings whenever
        // series_book_id is non-empty.
        if (!TextUtils.isEmpty(bookIdStr)) {
            series.seriesTags = BookDao.getInstance().splitIds(bookIdStr);
        }

        return series;
    }

    /**
     * Only web series query web_url, in web_order; for any other series an empty list is returned
     * without a query.
     */
    private ArrayList<BookPage> loadWebUrls(DbConnection dbConnection, boolean isWebSeries, int id) {
        ArrayList<BookPage> pages = new ArrayList<>();
        if (isWebSeries) {
            String whereClause = "series_id =?";
            String[] whereArgs = {String.valueOf(id)};
            Cursor c = dbConnection.query(
                    "web_url",
                    null,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    "web_order"
            );
            if (c != null) {
                while (c.moveToNext()) {
                    BookPage page = readWebUrl(dbConnection, c);
                    pages.add(page);
                }
            }
            dbConnection.closeCursor(c);
        }
        return pages;
    }

    /**
     * Builds a BookPage from the current row. The praised flag costs one news_praise query per row
     * and is false when nobody is signed in.
     */
    private BookPage readWebUrl(DbConnection dbConnection, Cursor c) {
        int id = c.getInt(c.getColumnIndex("id"));
        int seriesId = c.getInt(c.getColumnIndex("series_id"));
        String title = c.getString(c.getColumnIndex("title"));
        String summary = c.getString(c.getColumnIndex("summary"));
        int order = c.getInt(c.getColumnIndex("web_order"));
        int serviceType = c.getInt(c.getColumnIndex("service_type"));
        int serviceId = c.getInt(c.getColumnIndex("service_id"));
        int type = c.getInt(c.getColumnIndex("type"));
        int itemType = c.getInt(c.getColumnIndex("item_type"));
        int extend = c.getInt(c.getColumnIndex("extend"));
        int upCount = c.getInt(c.getColumnIndex("up_count"));
        String url = c.getString(c.getColumnIndex("url"));
        String webFrom = c.getString(c.getColumnIndex("web_from"));
        String imageUrl = c.getString(c.getColumnIndex("image_url"));
        boolean isPraised = isPraised(dbConnection, serviceId, serviceType);
        long startTime = c.getLong(c.getColumnIndex("start_time"));
        long endTime = c.getLong(c.getColumnIndex("end_time"));
        String startTimeStr = c.getString(c.getColumnIndex("start_time_str"));
        String endTimeStr = c.getString(c.getColumnIndex("end_time_str"));
        int showTitle = c.getInt(c.getColumnIndex("show_title"));
        int showPraise = c.getInt(c.getColumnIndex("show_praise"));
        int showComment = c.getInt(c.getColumnIndex("show_comment"));
        int showShare = c.getInt(c.getColumnIndex("show_share"));
        int imagePosition = c.getInt(c.getColumnIndex("image_position"));
        int commentCount = c.getInt(c.getColumnIndex("comment_count"));
        int shareCount = c.getInt(c.getColumnIndex("share_count"));
        String journalImgUrl = c.getString(c.getColumnIndex("journal_img_url"));
        return new BookPage(id, seriesId, title, summary, order, serviceType, serviceId, type, itemType, extend, url, imageUrl, isPraised, webFrom, upCount, startTime, startTimeStr, endTime, endTimeStr, showTitle, showPraise, showComment, showShare, imagePosition, commentCount, shareCount, journalImgUrl);
    }

    /**
     * Loads the books named in bookListStr in that string's order, capped by pageLimit (-1 means
     * no cap). Web series and empty id strings return an empty list.
     */
    private ArrayList<BookItem> loadBookList(DbConnection dbConnection, DbConnection2 dbConnection2, String bookListStr, boolean includeEncrypted, boolean isSeriesEncrypted, ArrayList<String> purchasedIds, boolean loadPageSize, int pageLimit, boolean isWebSeries) {
        ArrayList<BookItem> bookList = new ArrayList<>();

        if (!isWebSeries && !TextUtils.isEmpty(bookListStr)) {
            String selection = DbTaskRunner.buildOrClause(bookListStr, "book_id").toString();
            Cursor bookCursor = dbConnection.query(
                    "book",
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            if (bookCursor != null) {
                // With pageLimit 0 the query still runs, but no rows are read, so the list stays
                // empty.
                if (pageLimit != 0) {
                    while (bookCursor.moveToNext()) {
                        BookItem bookItem = readBook(dbConnection, dbConnection2, bookCursor, includeEncrypted, isSeriesEncrypted, purchasedIds, loadPageSize, true);
                        bookList.add(bookItem);
                    }
                }

                // Reordering and the cap are both applied here. trimBookList then cuts any list
                // still longer than pageLimit.
                bookList = filterBooksByIds(bookList, bookListStr, pageLimit);
                trimBookList(pageLimit, bookList);
            }

            dbConnection.closeCursor(bookCursor);
        }
        return bookList;
    }

    /**
     * Like filterSeriesByIds, but it also stops once pageLimit books have been matched. For
     * example, ids "9,4,6,2" with limit 2 give books 9 then 4. Unlike the series version, a piece
     * that is not a number makes Integer.parseInt throw NumberFormatException to the caller.
     */
    private ArrayList<BookItem> filterBooksByIds(ArrayList<BookItem> books, String bookListStr, int pageLimit) {
        ArrayList<BookItem> bookList = null;
        if (!books.isEmpty()) {
            if (books.size() > 1) {
                if (!TextUtils.isEmpty(bookListStr)) {
                    bookList = new ArrayList<>();
                    int pageGot = 0;
                    String[] idStrings = bookListStr.split(",");
                    for (String idString : idStrings) {
                        // Splitting on "," keeps each piece exactly as written, so an empty piece
                        // or one with surrounding spaces also reaches parseInt.
                        int bookId = Integer.parseInt(idString);
                        for (BookItem bookItem : books) {
                            if (bookItem.id == bookId) {
                                books.remove(bookItem);
                                bookList.add(bookItem);
                                pageGot++;
                                break;
                            }
                        }

                        // pageGot counts only matched books, so ids missing from the loaded list
                        // do not use up the limit.
                        if (pageLimit != -1) {
                            if (pageGot >= pageLimit) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return bookList != null ? bookList : books;
    }

    /**
     * Drops books from the end until the list holds pageLimit items. For example, 10 books with
     * limit 8 loses the last 2. A limit of -1 leaves the list untouched.
     */
    private void trimBookList(int pageLimit, ArrayList<BookItem> bookItems) {
        if (pageLimit != -1) {
            int size = bookItems.size();
            if (size > 0) {
                if (size > pageLimit) {
                    int reduce = size - pageLimit;
                    for (int i = 0; i < reduce; i++) {
                        bookItems.remove(bookItems.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Builds a BookItem from the current book row. Reading progress, page size and the encryption
     * check are each optional. When loadProgress is false, the book reports last page 1 and
     * progress 1.0.
     */
    BookItem readBook(DbConnection dbConnection, DbConnection2 dbConnection2, Cursor c, boolean includeEncrypted, boolean isSeriesEncrypted, ArrayList<String> purchasedIds, boolean loadPageSize, boolean loadProgress) {
        int id = c.getInt(c.getColumnIndex("book_id"));
        String bookIdentifier = c.getString(c.getColumnIndex("book_identifier"));

        int companyId = c.getInt(c.getColumnIndex("book_company_id"));
        String companyIdentifier = c.getString(c.getColumnIndex("book_company_identifier"));

        int totalPage = c.getInt(c.getColumnIndex("book_page"));
        String bookTitle = c.getString(c.getColumnIndex("book_name"));
        String shortTitle = c.getString(c.getColumnIndex("book_short_name"));

        int charge = c.getInt(c.getColumnIndex("book_charge"));
        double currentPrice = c.getDouble(c.getColumnIndex("book_current_price"));
        double originalPrice = c.getDouble(c.getColumnIndex("book_original_price"));

        String coverUrl = c.getString(c.getColumnIndex("book_cover"));
        String authorStr = c.getString(c.getColumnIndex("book_author"));
        String copyrightStr = c.getString(c.getColumnIndex("book_copyright"));
        String intro = c.getString(c.getColumnIndex("book_intro"));

        long updateTime = c.getLong(c.getColumnIndex("update_time"));
        long discountStart = c.getLong(c.getColumnIndex("discount_start"));
        long discountEnd = c.getLong(c.getColumnIndex("discount_end"));
        double discountPrice = c.getDouble(c.getColumnIndex("discount_price"));

        int trialPage = c.getInt(c.getColumnIndex("book_trial_page"));
        int type = c.getInt(c.getColumnIndex("book_type"));
        int viewType = c.getInt(c.getColumnIndex("book_view_type"));

        // These defaults apply only when loadProgress is false.
        int lastPageNo = 1;
        float readProgress = 1.0F;
        if (loadProgress) {
            // The casts expect loadReadProgress to return an Integer at index 0 and a Float at
            // index 1; any other types throw ClassCastException.
            Object[] objects = loadReadProgress(dbConnection, dbConnection2, id, type);
            lastPageNo = (Integer) objects[0];
            readProgress = (Float) objects[1];
        }

        int pageWidth = 0;
        int pageHeight = 0;
        if (loadPageSize) {
            IntPair pair = ReadingTaskManager.getInstance().getPageSize(dbConnection2, id);
            pageWidth = pair.first;
            pageHeight = pair.second;
        }

        ArrayList<BookTag> bookTags = BookDao.getInstance().loadTags(dbConnection, id, 1);
        // Without includeEncrypted, the book takes its series' flag unchanged. With it,
        // PayHelper.hasAccess decides using the purchased ids and the book's own tags.
        boolean isBookEncrypted = includeEncrypted ? PayHelper.hasAccess(dbConnection, id, isSeriesEncrypted, purchasedIds, bookTags) : isSeriesEncrypted;

        return new BookItem(
                id,
                bookIdentifier,
                companyId,
                companyIdentifier,
                bookTitle,
                authorStr,
                copyrightStr,
                charge,
                coverUrl,
                currentPrice,
                originalPrice,
                intro,
                totalPage,
                lastPageNo,
                pageWidth,
                pageHeight,
                updateTime,
                discountStart,
                discountEnd,
                discountPrice,
                trialPage,
                type,
                readProgress,
                viewType,
                bookTags,
                isBookEncrypted,
                shortTitle
        );
    }

    /**
     * Writes one bookmark into the service table. Shared fields are updated on every row with the
     * same service id and type. The member's own row then gets only its read type when it exists,
     * and otherwise a full row is inserted. The values object is reused, so each step clears and
     * refills it.
     */
    public void updateServiceRecord(DbConnection dbConnection, int memberId, ContentValues values, Bookmark bookmark) {
        // -10086 and -1 mark a missing service id or type
        if (bookmark.pageNo == -10086 || bookmark.pageNo == -1 || bookmark.bookmarkEnd == -10086 || bookmark.bookmarkEnd == -1) {
            return;
        }

        // bookmark.pageNo is used as the service id and bookmarkEnd as the service type, both here
        // and in every query below.
        toServiceValuesNoMember(values, bookmark.pageNo, bookmark.bookmarkTitle, bookmark.bookmarkTime, bookmark.bookmarkNote, bookmark.bookmarkColor, bookmark.bookmarkEnd);

        // When no row exists yet, this update matches nothing and only the insert below creates
        // the row.
        if (hasService(dbConnection, bookmark.pageNo, bookmark.bookmarkEnd)) {
            updateService(dbConnection, values, bookmark.pageNo, bookmark.bookmarkEnd);
        }

        if (hasServiceForMember(dbConnection, bookmark.pageNo, bookmark.bookmarkEnd, memberId)) {
            // setReadType clears values, so the member update writes only service_read_type and
            // leaves the title and content to the shared update above.
            setReadType(values, bookmark.bookmarkStart);
            updateServiceForMember(dbConnection, values, bookmark.pageNo, bookmark.bookmarkEnd, memberId);
        } else {
            // The insert uses bookmark.bookmarkId, while the existence check above uses the memberId
            // parameter.
            toServiceValues(values, bookmark.pageNo, bookmark.bookmarkId, bookmark.bookmarkTitle, bookmark.bookmarkTime, bookmark.bookmarkNote, bookmark.bookmarkColor, bookmark.bookmarkEnd, bookmark.bookmarkStart);
            dbConnection.insert("service", "service_id", values);
        }
    }

    /**
     * Adds a book to the signed-in user's shelf as type 1, the same type recordPurchase treats as
     * a book. Returns -1 when nobody is signed in or the book is already on the shelf; otherwise
     * returns addToShelf's result.
     */
    public long insertRecordIfNew(DbConnection dbConnection, int bookId) {
        long result = -1;
        if (VVPApplication.instance.user == null) return result;
        if (BookShelfDao.getInstance().existsOnShelf(dbConnection, bookId, 1, VVPApplication.instance.user.id) != 0) {
            return result;
        }
        return BookShelfDao.getInstance().addToShelf(dbConnection, VVPApplication.instance.user.id, bookId, 1);
    }

    /**
     * Saves each bookmark's service row and, when both title and note are non-empty, copies them
     * onto the matching web_url row.
     */
    public void saveServiceRecords(DbConnection dbConnection, ArrayList<Bookmark> bookmarks, int memberId) {
        if (bookmarks == null || bookmarks.isEmpty()) return;
        ContentValues values = new ContentValues();
        for (Bookmark bookmark : bookmarks) {
            updateServiceRecord(dbConnection, memberId, values, bookmark);
            updateWebUrlTitle(dbConnection, bookmark.pageNo, bookmark.bookmarkEnd, bookmark.bookmarkTitle, bookmark.bookmarkNote);
        }
        // Removes rows whose service id is the -10086 marker after all bookmarks have been
        // written.
        dbConnection.delete("service", "service_id =?", new String[]{String.valueOf(-10086)});
    }

    /**
     * Returns a two-element list: index 0 holds unread records (read type -1) and index 1 holds
     * read ones (read type 1), both newest first. Rows with any other read type appear in neither
     * list.
     */
    public ArrayList<ArrayList<Bookmark>> loadServiceRecords(DbConnection dbConnection, int memberId) {
        ArrayList<Bookmark> unReadBookmarks = new ArrayList<>();
        ArrayList<Bookmark> readBookmarks = new ArrayList<>();
        Cursor c = dbConnection.query(
                "service",
                new String[]{"service_id", "service_title", "service_date", "service_content", "service_url", "service_read_type", "service_type"},
                "service_member_id =?",
                new String[]{String.valueOf(memberId)},
                null,
                null,
                "service_date DESC "
        );
        if (c != null) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("service_id"));
                String title = c.getString(c.getColumnIndex("service_title"));
                long createTime = c.getLong(c.getColumnIndex("service_date"));
                String content = c.getString(c.getColumnIndex("service_content"));
                String url = c.getString(c.getColumnIndex("service_url"));
                int readType = c.getInt(c.getColumnIndex("service_read_type"));
                int serviceType = c.getInt(c.getColumnIndex("service_type"));
                Bookmark bookmark = new Bookmark(id, memberId, title, createTime, content, url, readType, serviceType);
                if (readType == -1) {
                    unReadBookmarks.add(bookmark);
                } else if (readType == 1) {
                    readBookmarks.add(bookmark);
                }
            }
        }
        dbConnection.closeCursor(c);
        ArrayList<ArrayList<Bookmark>> result = new ArrayList<>();
        result.add(unReadBookmarks);
        result.add(readBookmarks);
        return result;
    }

    /**
     * Records the signed-in user's praise for a service and raises the stored up_count to upCount.
     * Does nothing when nobody is signed in.
     */
    public void savePraise(DbConnection dbConnection, int serviceId, int serviceType, int upCount) {
        if (VVPApplication.instance.user == null) return;
        String serviceIdStr = String.valueOf(serviceId);
        String serviceTypeStr = String.valueOf(serviceType);
        String memberIdStr = String.valueOf(VVPApplication.instance.user.id);
        String whereClause = "service_id =? AND service_type =? AND user_id =?";
        // Deleting before inserting leaves exactly one praise row per service, type and user, even
        // when the same item is praised repeatedly.
        dbConnection.delete("news_praise", whereClause, new String[]{serviceIdStr, serviceTypeStr, memberIdStr});
        ContentValues values = new ContentValues();
        values.put("service_id", serviceIdStr);
        values.put("service_type", serviceTypeStr);
        values.put("user_id", memberIdStr);
        dbConnection.insert("news_praise", "service_id", values);
        values.clear();
        values.put("up_count", upCount);
        // The "up_count <?" condition means the stored count only goes up. For example, stored 5
        // with upCount 7 becomes 7, while upCount 3 leaves 5.
        dbConnection.update(
                "web_url",
                values,
                "service_id =? AND service_type =? AND up_count <?",
                new String[]{serviceIdStr, serviceTypeStr, String.valueOf(upCount)}
        );
    }

    /**
     * True when a praise row exists for the signed-in user; false when nobody is signed in or the
     * cursor is null.
     */
    public boolean isPraised(DbConnection dbConnection, int serviceId, int serviceType) {
        boolean result = false;
        if (VVPApplication.instance.user == null) return result;
        String whereClause = "service_id =? AND service_type =? AND user_id =?";
        String[] whereArgs = {String.valueOf(serviceId), String.valueOf(serviceType), String.valueOf(VVPApplication.instance.user.id)};
        Cursor c = dbConnection.query(
                "news_praise",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null);
        if (c != null) {
            result = c.getCount() != 0;
        }
        dbConnection.closeCursor(c);
        return result;
    }

    /**
     * Loads one series with its books and an index of those books by id. isSeriesEncrypted is
     * passed to readSeries as includePurchased. Returns null when no row matches.
     */
    public Series loadSeries(DbConnection dbConnection, DbConnection2 dbConnection2, int seriesId, boolean includeEncrypted,
                             boolean isSeriesEncrypted, ArrayList<String> purchasedIds, boolean loadPageNo,
                             int pageLimit) {
        String whereClause = "series_id =?";
        String[] whereArgs = {String.valueOf(seriesId)};
        Series series = null;
        Cursor seriesCursor = dbConnection.query(
                "series",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null
        );
        if (seriesCursor != null) {
            // If several rows matched, the last one read is returned.
            while (seriesCursor.moveToNext()) {
                series = readSeries(dbConnection, dbConnection2, seriesCursor, includeEncrypted, isSeriesEncrypted, purchasedIds, loadPageNo, pageLimit);
                series.bookIdIndexMap = ShelfLoader.getInstance().indexBooksById(series);
            }
        }
        dbConnection.closeCursor(seriesCursor);
        return series;
    }

    /**
     * Saves a batch of series against one snapshot of stored ids and update times, inserting new
     * series and updating existing ones whose stored time is not newer. Runs without a
     * transaction. Existing series whose book lists need a server form are collected and uploaded
     * together at the end.
     */
    public void saveSeries(DbConnection dbConnection, ArrayList<Series> seriesList) {
        if (seriesList.isEmpty()) return;
        ContentValues values = new ContentValues();
        int length = seriesList.size();
        ArrayList<Integer> seriesIds = queryIntColumn(dbConnection, "series", "series_id");
        SparseArray<Long> seriesUpdateTimeMap = getUpdateTimeMap(dbConnection, 2);
        HashMap<String, String> identifiersMap = new HashMap<>();
        HashMap<String, String> companyIdentifierMap = new HashMap<>();
        for (int i = 0; i < length; i++) {
            Series series = seriesList.get(i);
            values = toSeriesValues(values, series, false);
            if (seriesIds.contains(series.id)) {
                // The book-list sync runs for every existing series, even when the date check
                // below skips the row update.
                boolean needUploadForm = BookShelfDao.getInstance().syncSeriesBooks(dbConnection, series.id, series.bookIdStr, true);
                if (needUploadForm) {
                    identifiersMap.put(String.valueOf(series.id), String.valueOf(series.name));
                    companyIdentifierMap.put(String.valueOf(series.id), String.valueOf(series.code));
                }
                String whereClause = "series_id =?";
                String[] whereArgs = {String.valueOf(series.id)};
                Long updateTime = seriesUpdateTimeMap.get(series.id);
                // Uses the same rule as saveBooks: the row is rewritten only when the stored time
                // is at or before series.date.
                if (updateTime != null && updateTime <= series.date) {
                    dbConnection.update(
                            "series",
                            values,
                            whereClause,
                            whereArgs
                    );
                }
            } else {
                dbConnection.insert(
                        "series",
                        "series_id",
                        values
                );
            }
        }

        // Both maps are filled together, so in practice one check decides whether the upload
        // starts.
        if (!identifiersMap.isEmpty() && !companyIdentifierMap.isEmpty()) {
            DataWorker.uploadFormAsync(identifiersMap, companyIdentifierMap);
        }
    }

    /**
     * Loads a member's messages, newest first, each with the book or series it refers to and the
     * tag given by message_period_goods_id.
     */
    public ArrayList<Announcement> loadMessages(DbConnection dbConnection, DbConnection2 dbConnection2, int memberId, int memberType) {
        ArrayList<Announcement> messages = new ArrayList<>();
        String[] whereArgs = {String.valueOf(memberId)};
        // Loaded once, this list serves every message's accessory, so purchase state is not
        // queried once per message.
        ArrayList<String> purchasedIds = BookDao.getInstance().loadPurchasedIds(dbConnection);
        Cursor c = dbConnection.query(
                "message",
                null,
                "member_id =?",
                whereArgs,
                null,
                null,
                "message_time DESC "
        );
        if (c != null) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("message_id"));
                int readStatus = c.getInt(c.getColumnIndex("message_read_status"));
                long createTime = c.getLong(c.getColumnIndex("message_time"));
                String content = c.getString(c.getColumnIndex("message_content"));
                String title = c.getString(c.getColumnIndex("message_title"));
                int accessoryType = c.getInt(c.getColumnIndex("accessory_type"));
                String accessoryContent = c.getString(c.getColumnIndex("accessory_content"));
                String accessoryAccessory = c.getString(c.getColumnIndex("accessory_accessory"));
                int messagePeriodGoodsId = c.getInt(c.getColumnIndex("message_period_goods_id"));
                BaseItem accessory = loadAccessory(dbConnection, dbConnection2, accessoryType, accessoryContent, purchasedIds);
                // PayHelper.findItemById receives the loaded accessory, which is null for other
                // accessory types or when the item is not stored.
                BookTag owner = PayHelper.findItemById(accessory, messagePeriodGoodsId);
                boolean accessValid = true;
                // book and series messages are only shown when their item is stored locally
                if (accessoryType == 1 || accessoryType == 2) {
                    accessValid = accessory != null;
                }
                if (accessValid) {
                    Announcement ann = new Announcement(
                            id,
                            content,
                            title,
                            createTime,
                            accessoryType,
                            accessoryContent,
                            accessoryAccessory,
                            accessory,
                            readStatus,
                            memberId,
                            memberType,
                            owner
                    );
                    messages.add(ann);
                }
            }
        }
        dbConnection.closeCursor(c);
        return messages;
    }

    /**
     * Parses accessoryContent as the id of a book (type 1) or series (type 2). Returns null for
     * empty or non-numeric content and for any other type. A series is loaded with every book,
     * since pageLimit is -1.
     */
    private BaseItem loadAccessory(DbConnection dbConnection, DbConnection2 dbConnection2, int accessoryType, String accessoryContent, ArrayList<String> purchasedIds) {
        boolean empty = TextUtils.isEmpty(accessoryContent);
        BaseItem item = null;
        if (empty) return item;
        try {
            int itemId = Integer.parseInt(accessoryContent);
            if (accessoryType == 1) {
                item = loadBook(dbConnection, dbConnection2, itemId, true, false, purchasedIds, false, false);
            } else if (accessoryType == 2) {
                item = loadSeries(dbConnection, dbConnection2, itemId, true, false, purchasedIds, false, -1);
            }
        } catch (NumberFormatException ignored) {
        }
        return item;
    }

    /**
     * Loads a book with every option turned on: encryption check, purchased ids, page size and
     * reading progress. Its series encryption flag comes from isInHeldSeries.
     */
    public BookItem loadBookWithAll(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId) {
        return loadBook(dbConnection, dbConnection2, bookId, true, isInHeldSeries(dbConnection, bookId), BookDao.getInstance().loadPurchasedIds(dbConnection), true, true);
    }

    // Whether a stored series holding the book is held, checked through its tags as readSeries does.
    private boolean isInHeldSeries(DbConnection dbConnection, int bookId) {
        boolean held = false;
        // The projection order fixes the column indices used below: 0 is series_id and 1 is
        // series_book_id. Every stored series is scanned until one holds the book and is owned.
        Cursor c = dbConnection.query("series", new String[]{"series_id", "series_book_id"}, null, null, null, null, null);
        while (c != null && !held && c.moveToNext()) {
            held = BookDao.getInstance().splitIds(c.getString(1)).contains(String.valueOf(bookId))
                    && PayHelper.hasValidItem(dbConnection, BookDao.getInstance().loadTags(dbConnection, c.getInt(0), 2));
        }
        dbConnection.closeCursor(c);
        return held;
    }

    /**
     * Runs readBook on every row with this book_id and keeps the last one; returns null when none
     * match.
     */
    BookItem loadBook(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId, boolean includeEncrypted, boolean isSeriesEncrypted, ArrayList<String> purchasedIds, boolean loadPageSize, boolean loadProgress) {
        String whereClause = "book_id =?";
        String[] whereArgs = {String.valueOf(bookId)};
        BookItem book = null;
        Cursor bookCursor = dbConnection.query("book", null, whereClause, whereArgs, null, null, null);
        if (bookCursor != null) {
            while (bookCursor.moveToNext()) {
                book = readBook(dbConnection, dbConnection2, bookCursor, includeEncrypted, isSeriesEncrypted, purchasedIds, loadPageSize, loadProgress);
            }
        }
        dbConnection.closeCursor(bookCursor);
        return book;
    }

    /**
     * Returns null, not an empty list, when the query cursor is null.
     */
    public ArrayList<String> loadSearchKeywords(DbConnection dbConnection) {
        ArrayList<String> keywords = null;
        Cursor c = dbConnection.query("search", null, null, null, null, null, null);
        if (c != null) {
            keywords = new ArrayList<>();
            while (c.moveToNext()) {
                keywords.add(c.getString(c.getColumnIndex("search_keyword")));
            }
        }
        dbConnection.closeCursor(c);
        return keywords;
    }

    /**
     * Loads a channel's top-level categories in category_order, each with its children. Channel id
     * -1 returns an empty list without a query.
     */
    public ArrayList<Catalog> loadCategories(DbConnection dbConnection, int channelId) {
        ArrayList<Catalog> catalogs = new ArrayList<>();
        if (channelId == -1) return catalogs;
        Cursor categoryCursor = dbConnection.query("category_new",
                null,
                "category_channel_id =?",
                new String[]{String.valueOf(channelId)},
                null,
                null,
                "category_order");
        if (categoryCursor != null) {
            while (categoryCursor.moveToNext()) {
                int id = categoryCursor.getInt(categoryCursor.getColumnIndex("category_id"));
                String identifier = categoryCursor.getString(categoryCursor.getColumnIndex("category_app_identifier"));
                int categoryCompanyId = categoryCursor.getInt(categoryCursor.getColumnIndex("category_company_id"));
                int categoryAppId = categoryCursor.getInt(categoryCursor.getColumnIndex("category_app_id"));
                String categoryCompanyIdentifier = categoryCursor.getString(categoryCursor.getColumnIndex("category_company_identifier"));
                int categoryBookCount = categoryCursor.getInt(categoryCursor.getColumnIndex("category_book_count"));
                String name = categoryCursor.getString(categoryCursor.getColumnIndex("category_name"));
                int order = categoryCursor.getInt(categoryCursor.getColumnIndex("category_order"));
                int categoryOpenBookCount = categoryCursor.getInt(categoryCursor.getColumnIndex("category_open_book_count"));
                String categoryCoverUrl = categoryCursor.getString(categoryCursor.getColumnIndex("category_cover_url"));
                ArrayList<CatalogItem> children = loadCategoryChildren(dbConnection, id, channelId);
                // A category with no books and no children is left out; a category with children
                // but zero books is kept.
                if (categoryBookCount == 0 && children.isEmpty()) continue;
                Catalog catalog = new Catalog(id, categoryAppId, identifier, categoryCompanyId, categoryCompanyIdentifier, name, categoryBookCount, children, order, categoryOpenBookCount, categoryCoverUrl, channelId);
                catalogs.add(catalog);
            }
        }
        dbConnection.closeCursor(categoryCursor);
        return catalogs;
    }

    /**
     * Runs one query per parent category, matching on both parent and channel, since the same
     * parent id can appear under several channels.
     */
    private ArrayList<CatalogItem> loadCategoryChildren(DbConnection dbConnection, int parentId, int channelId) {
        ArrayList<CatalogItem> children = new ArrayList<>();
        Cursor childrenCursor = dbConnection.query("category_child_new",
                null,
                "category_parent_id =? AND category_channel_id =?",
                new String[]{String.valueOf(parentId), String.valueOf(channelId)},
                null,
                null,
                "category_order");
        if (childrenCursor != null) {
            while (childrenCursor.moveToNext()) {
                int id = childrenCursor.getInt(childrenCursor.getColumnIndex("category_child_id"));
                int categoryChildAppId = childrenCursor.getInt(childrenCursor.getColumnIndex("category_child_app_id"));
                int categoryChildCompanyId = childrenCursor.getInt(childrenCursor.getColumnIndex("category_child_company_id"));
                String categoryChildCompanyIdentifier = childrenCursor.getString(childrenCursor.getColumnIndex("category_child_company_identifier"));
                String categoryChildAppIdentifier = childrenCursor.getString(childrenCursor.getColumnIndex("category_child_app_identifier"));
                int order = childrenCursor.getInt(childrenCursor.getColumnIndex("category_order"));
                String name = childrenCursor.getString(childrenCursor.getColumnIndex("category_name"));
                int bookCount = childrenCursor.getInt(childrenCursor.getColumnIndex("category_book_count"));
                int openBookCount = childrenCursor.getInt(childrenCursor.getColumnIndex("category_open_book_count"));
                CatalogItem item = new CatalogItem(
                        id,
                        categoryChildAppId,
                        categoryChildAppIdentifier,
                        categoryChildCompanyId,
                        categoryChildCompanyIdentifier,
                        parentId,
                        name,
                        bookCount,
                        order,
                        openBookCount,
                        channelId
                );
                children.add(item);
            }
        }
        dbConnection.closeCursor(childrenCursor);
        return children;
    }

    /**
     * Replaces the children of one parent in one channel. An empty list returns before the delete,
     * so existing children stay in place.
     */
    public void saveCategoryChildren(DbConnection dbConnection, ArrayList<CatalogItem> children, int parentId, int channelId) {
        if (children.isEmpty()) return;
        String whereClause = "category_parent_id =? AND category_channel_id =?";
        String[] whereArgs = {String.valueOf(parentId), String.valueOf(channelId)};
        dbConnection.delete("category_child_new", whereClause, whereArgs);
        ContentValues values = new ContentValues();
        for (int i = 0; i < children.size(); i++) {
            CatalogItem item = children.get(i);
            values.clear();
            // Model field names do not match the columns, and this mapping is the only link
            // between them; loadCategoryChildren reads the same columns back.
            values.put("category_child_id", item.id);
            values.put("category_child_app_id", item.type);
            values.put("category_child_app_identifier", item.item);
            values.put("category_child_company_id", item.level);
            values.put("category_child_company_identifier", item.url);
            values.put("category_name", item.code);
            values.put("category_book_count", item.depth);
            values.put("category_order", item.order);
            values.put("category_open_book_count", item.tag);
            values.put("category_parent_id", parentId);
            values.put("category_channel_id", channelId);
            dbConnection.insert("category_child_new", "category_child_id", values);
        }
    }

    /**
     * Status 2 marks a message read; countUnreadMessages counts status 1, so marked messages drop
     * out of that count.
     */
    public void markMessageRead(DbConnection dbConnection, int id, int memberId) {
        ContentValues values = new ContentValues();
        values.put("message_read_status", 2);
        String whereClause = "member_id =? AND message_id =?";
        String[] whereArgs = new String[]{String.valueOf(memberId), String.valueOf(id)};
        dbConnection.update("message", values, whereClause, whereArgs);
    }

    /**
     * Counts the member's messages whose read status is 1; returns 0 when the cursor is null.
     */
    public int countUnreadMessages(DbConnection dbConnection, int memberId) {
        int unReadCount = 0;
        String whereClause = "member_id =? AND message_read_status =?";
        String[] whereArgs = new String[]{String.valueOf(memberId), String.valueOf(1)};
        Cursor c = dbConnection.query(
                "message",
                new String[]{"message_id"},
                whereClause,
                whereArgs,
                null,
                null,
                null);
        if (c != null) {
            unReadCount = c.getCount();
        }
        dbConnection.closeCursor(c);
        return unReadCount;
    }

    /**
     * Inserts every message without deleting earlier rows, then passes the whole list to
     * BookDao.saveMessageItems. That call runs even when the list is empty.
     */
    public void saveMessages(DbConnection dbConnection, ArrayList<Announcement> messages, int memberId) {
        if (!messages.isEmpty()) {
            ContentValues values = new ContentValues();
            int length = messages.size();
            for (int i = 0; i < length; i++) {
                Announcement message = messages.get(i);
                values.clear();
                // Announcement fields do not match the column names; loadMessages reads the same
                // columns back.
                values.put("member_id", message.annPriority);
                values.put("member_type", message.annFlag);
                values.put("message_read_status", message.annState);
                values.put("message_content", message.annTitle);
                values.put("message_title", message.annBody);
                values.put("message_id", message.annId);
                values.put("message_time", message.publishTime);
                values.put("accessory_type", message.annType);
                values.put("accessory_content", message.annUrl);
                values.put("accessory_accessory", message.annImage);
                // Without an owner, message_period_goods_id is left out of the insert.
                if (message.owner != null) {
                    values.put("message_period_goods_id", message.owner.id);
                }
                dbConnection.insert("message", "member_id", values);
            }
        }
        BookDao.getInstance().saveMessageItems(dbConnection, messages, memberId);
    }

    /**
     * For each task whose book, or series together with all its books, is already stored, updates
     * the title and cover fields in place. Every other task is added to the caller's maps so the
     * caller can fetch it. The maps are changed in place.
     */
    public void updateShelfItems(DbConnection dbConnection, HashMap<String, String> bookIdentifierMap, HashMap<String, String> bookCompanyIdentifierMap, HashMap<String, String> seriesIdentifierMap, HashMap<String, String> seriesCompanyIdentifierMap, ArrayList<DownloadTask> downloadTasks) {
        ContentValues values = new ContentValues();
        for (DownloadTask task : downloadTasks) {
            // checkBooks true means a series whose books are not all stored is treated as missing
            // and goes to the maps.
            if (checkSeriesBooks(dbConnection, task.taskDone, String.valueOf(task.taskId), true)) {
                values.clear();
                String tableName;
                String whereClause;
                if (task.taskDone == 1) {
                    tableName = "book";
                    whereClause = "book_id =?";
                    values.put("book_id", task.taskId);
                    values.put("book_name", task.taskUrl);
                    values.put("book_cover", task.taskHash);
                    values.put("book_author", task.taskTag);
                } else {
                    tableName = "series";
                    whereClause = "series_id =?";
                    values.put("series_name", task.taskUrl);
                    // The series thumb is overwritten only when the task supplies a non-empty one.
                    if (!TextUtils.isEmpty(task.taskHash)) {
                        values.put("series_thumb", task.taskHash);
                    }
                }
                dbConnection.update(tableName, values, whereClause, new String[]{String.valueOf(task.taskId)});
            } else {
                splitUpdateMaps(bookIdentifierMap, bookCompanyIdentifierMap, seriesIdentifierMap, seriesCompanyIdentifierMap, task);
            }
        }
    }

    /**
     * taskDone 1 routes the task to the book maps; any other value routes it to the series maps.
     * Each map is keyed by the task id as a string.
     */
    private void splitUpdateMaps(HashMap<String, String> bookIdentifierMap, HashMap<String, String> bookCompanyIdentifierMap, HashMap<String, String> seriesIdentifierMap, HashMap<String, String> seriesCompanyIdentifierMap, DownloadTask task) {
        if (task.taskDone == 1) {
            bookIdentifierMap.put(String.valueOf(task.taskId), String.valueOf(task.taskName));
            bookCompanyIdentifierMap.put(String.valueOf(task.taskId), String.valueOf(task.taskPath));
        } else {
            seriesIdentifierMap.put(String.valueOf(task.taskId), String.valueOf(task.taskName));
            seriesCompanyIdentifierMap.put(String.valueOf(task.taskId), String.valueOf(task.taskPath));
        }
    }

    /**
     * Deletes every reading record of the signed-in user; does nothing when nobody is signed in.
     */
    public void clearReadRecordsForMember(DbConnection dbConnection) {
        if (VVPApplication.instance.user == null) return;
        String whereClause = "member_id =?";
        String[] whereArgs = new String[]{String.valueOf(VVPApplication.instance.user.id)};
        dbConnection.delete(
                "read_record",
                whereClause,
                whereArgs);
    }

    /**
     * Deletes the signed-in user's record for each listed book, one delete per id.
     */
    public void clearReadRecords(DbConnection dbConnection, ArrayList<Integer> bookIds) {
        if (VVPApplication.instance.user == null) return;
        for (Integer bookId : bookIds) {
            String whereClause = "book_id =? AND member_id =?";
            String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.user.id)};
            dbConnection.delete(
                    "read_record",
                    whereClause,
                    whereArgs);
        }
    }

    /**
     * Delete then insert keeps one record per book and member, stamped with the current time.
     */
    public void saveReadRecord(DbConnection dbConnection, int bookId, int lastPageNo) {
        if (VVPApplication.instance.user == null) return;
        ContentValues values = new ContentValues();
        values.put("member_id", VVPApplication.instance.user.id);
        values.put("book_id", bookId);
        values.put("last_page_no", lastPageNo);
        values.put("last_read_time", System.currentTimeMillis());
        dbConnection.delete("read_record", "book_id =? AND member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.user.id)});
        dbConnection.insert("read_record", "book_id", values);
    }

    /**
     * Returns {last page, progress}. Book type 1 and the types AppStateChecks.isTypeTwoToFour
     * accepts read from dbConnection2 through BookDao2. Every other case reads the last page from
     * read_record with progress 0.
     */
    private Object[] loadReadProgress(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId, int bookType) {
        Object[] result = new Object[2];
        boolean isCourse = AppStateChecks.isTypeTwoToFour(bookType);
        // With nobody signed in every type takes the getLastReadPage path, which gives 0.
        boolean signedIn = VVPApplication.instance.user != null;
        if (bookType == 1 && signedIn) {
            result = BookDao2.getInstance().getEpubReadRecord(dbConnection2, bookId, VVPApplication.instance.user.id);
        } else if (isCourse && signedIn) {
            result = BookDao2.getInstance().getCourseReadProgress(dbConnection2, bookId, VVPApplication.instance.user.id);
        } else {
            result[0] = getLastReadPage(dbConnection, bookId);
            result[1] = 0.0F;
        }
        return result;
    }

    /**
     * Returns the stored last page for the signed-in user, or 0 when there is no record or nobody
     * is signed in. If several rows match, the last one read wins.
     */
    private int getLastReadPage(DbConnection dbConnection, int bookId) {
        int lastReadPageNo = 0;
        if (VVPApplication.instance.user != null) {
            String whereClause = "book_id =? AND member_id =?";
            String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.user.id)};
            Cursor c = dbConnection.query(
                    "read_record",
                    new String[]{"last_page_no"},
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null
            );

            if (c != null) {
                while (c.moveToNext()) {
                    lastReadPageNo = c.getInt(c.getColumnIndex("last_page_no"));
                }
            }

            dbConnection.closeCursor(c);
        }
        return lastReadPageNo;
    }

    /**
     * Keeps one row per member and keyword. Searching a stored keyword again only refreshes its
     * search_time, which moves it to the top of loadRecentSearches.
     */
    public void saveSearchRecord(DbConnection dbConnection, String keyword) {
        if (VVPApplication.instance.user == null) return;
        ContentValues values = new ContentValues();
        values.put("member_id", VVPApplication.instance.user.id);
        values.put("search_word", keyword);
        values.put("search_time", System.currentTimeMillis());
        String whereClause = "member_id =? AND search_word =?";
        String[] whereArgs = new String[]{String.valueOf(VVPApplication.instance.user.id), keyword};
        Cursor c = dbConnection.query(
                "search_record",
                new String[]{"member_id"},
                whereClause,
                whereArgs,
                null,
                null,
                null
        );

        int count = 0;
        if (c != null) {
            count = c.getCount();
        }
        dbConnection.closeCursor(c);
        // Without a matching row the values are inserted; with one, the same values overwrite it.
        if (count == 0) {
            dbConnection.insert("search_record", "member_id", values);
        } else {
            dbConnection.update("search_record", values, whereClause, whereArgs);
        }
    }

    public void clearSearchRecords(DbConnection dbConnection) {
        if (VVPApplication.instance.user == null) return;
        dbConnection.delete("search_record", "member_id =?", new String[]{String.valueOf(VVPApplication.instance.user.id)});
    }

    /**
     * Returns at most the 20 most recently searched keywords, newest first. Returns null when
     * nobody is signed in or the cursor is null.
     */
    public ArrayList<String> loadRecentSearches(DbConnection dbConnection) {
        ArrayList<String> keywords = null;
        if (VVPApplication.instance.user == null) return null;
        String sql = "SELECT search_word FROM search_record WHERE member_id =? ORDER BY search_time DESC  LIMIT 20";
        String[] args = new String[]{String.valueOf(VVPApplication.instance.user.id)};
        Cursor c = dbConnection.rawQuery(
                sql,
                args
        );

        if (c != null) {
            keywords = new ArrayList<>();
            while (c.moveToNext()) {
                String keyword = c.getString(c.getColumnIndex("search_word"));
                keywords.add(keyword);
            }
        }
        dbConnection.closeCursor(c);
        return keywords;
    }

    /**
     * Updates an existing web_url row matched on service id and type. A page with no stored row is
     * not inserted.
     */
    public void saveWebUrl(DbConnection dbConnection, BookPage page) {
        if (page == null) return;
        boolean hasService = hasWebUrl(dbConnection, page.serviceId, page.serviceType);
        String[] whereArgs = {String.valueOf(page.serviceId), String.valueOf(page.serviceType)};
        if (hasService) {
            ContentValues values = toWebUrlValues(new ContentValues(), page);
            dbConnection.update("web_url", values, "service_id =? AND service_type =?", whereArgs);
        }
    }

    /**
     * Replaces every web_url row of the series and copies each page's title, summary and type onto
     * service rows with the same service id and type. An empty list returns before the delete, so
     * stored pages stay.
     */
    public void saveWebUrls(DbConnection dbConnection, ArrayList<BookPage> serialUnits, int seriesId) {
        if (serialUnits.isEmpty()) return;
        ContentValues values = new ContentValues();
        int length = serialUnits.size();
        dbConnection.delete("web_url", "series_id =?", new String[]{String.valueOf(seriesId)});
        for (int i = 0; i < length; i++) {
            BookPage page = serialUnits.get(i);
            values = toWebUrlValues(values, page);
            dbConnection.insert("web_url", "id", values);
            // Must come after the insert, because toServiceTitleValues clears the same values
            // object that held the web_url row.
            toServiceTitleValues(values, page.title, page.summary, page.serviceType);
            updateService(dbConnection, values, page.serviceId, page.serviceType);
        }
    }

    /**
     * Loads every value of one column from the whole table as ints, ready for the contains checks
     * in saveBooks and saveSeries.
     */
    private ArrayList<Integer> queryIntColumn(DbConnection dbConnection, String tableName, String column) {
        ArrayList<Integer> idList = new ArrayList<>();
        Cursor c = dbConnection.query(
                tableName,
                new String[]{column},
                null,
                null,
                null,
                null,
                null);
        if (c != null) {
            while (c.moveToNext()) {
                idList.add(c.getInt(c.getColumnIndex(column)));
            }
        }
        dbConnection.closeCursor(c);
        return idList;
    }

    /**
     * Type 1 checks the book table; any other type checks the series table. With checkBooks and
     * type 2, an existing series also needs each id in its series_book_id stored as a book. For
     * example, "4,9" with only book 4 stored returns false.
     */
    public boolean checkSeriesBooks(DbConnection dbConnection, int type, String idStr, boolean checkBooks) {
        String tableName;
        String idColumn;
        if (type == 1) {
            tableName = "book";
            idColumn = "book_id";
        } else {
            tableName = "series";
            idColumn = "series_id";
        }
        boolean result = existsWhere(dbConnection, tableName, idColumn, idStr);
        // a series only counts as stored when all of its books are stored too
        if (type == 2 && result && checkBooks) {
            for (String bookId : loadSeriesBookIds(dbConnection, idStr)) {
                // Empty id pieces are skipped instead of being looked up.
                if (!TextUtils.isEmpty(bookId) && !existsByType(dbConnection, 1, bookId)) {
                    return false;
                }
            }
            return true;
        }
        return result;
    }

    /**
     * Returns the split series_book_id of the series; when several rows match, the last one read
     * is used.
     */
    public ArrayList<String> loadSeriesBookIds(DbConnection dbConnection, String seriesIdStr) {
        String bookIds = "";
        String whereClause = "series_id =?";
        String[] whereArgs = {seriesIdStr};
        Cursor c = dbConnection.query(
                "series",
                new String[]{"series_book_id"},
                whereClause,
                whereArgs,
                null,
                null,
                null
        );
        if (c != null) {
            while (c.moveToNext()) {
                bookIds = c.getString(c.getColumnIndex("series_book_id"));
            }
        }
        dbConnection.closeCursor(c);
        return BookDao.getInstance().splitIds(bookIds);
    }

    /**
     * Type 1 updates a child category and type 2 a top-level category; any other type writes
     * nothing.
     */
    public void updateCategoryCount(DbConnection dbConnection, int id, int openBookCount, int type) {
        ContentValues values = new ContentValues();
        if (type == 1) {
            values.put("category_open_book_count", openBookCount);
            dbConnection.update(
                    "category_child_new",
                    values,
                    "category_child_id =?",
                    new String[]{String.valueOf(id)}
            );
        } else if (type == 2) {
            values.put("category_open_book_count", openBookCount);
            dbConnection.update(
                    "category_new",
                    values,
                    "category_id =?",
                    new String[]{String.valueOf(id)}
            );
        }
    }

    /**
     * True when any service row has this id and type, whatever member it belongs to.
     */
    private boolean hasService(DbConnection dbConnection, int serviceId, int serviceType) {
        boolean result = false;
        Cursor c = dbConnection.query(
                "service",
                new String[]{"service_id"},
                "service_id =? AND service_type =?",
                new String[]{String.valueOf(serviceId), String.valueOf(serviceType)},
                null,
                null,
                null);

        if (c != null) {
            result = c.getCount() != 0;
        }

        dbConnection.closeCursor(c);
        return result;
    }

    /**
     * Delegates to upsertSeries with ignoreEmptyBookIds false, so an empty book id string is still
     * written over the stored one.
     */
    public boolean saveSeriesIfExists(DbConnection dbConnection, Series series, boolean downloadBooks) {
        return upsertSeries(dbConnection, series, false, downloadBooks);
    }

    /**
     * Inserts a new series and returns false. For a stored series it syncs the book list, updates
     * the row when the stored time is not newer, and then handles books the sync reports as
     * needing a form. Returns true only when that form is needed and downloadBooks is false,
     * leaving the fetch to the caller.
     */
    public boolean upsertSeries(DbConnection dbConnection, Series series, boolean ignoreEmptyBookIds, boolean downloadBooks) {
        ContentValues values = toSeriesValues(new ContentValues(), series, ignoreEmptyBookIds);
        String seriesIdStr = String.valueOf(series.id);
        boolean exists = existsByType(dbConnection, 2, seriesIdStr);
        if (!exists) {
            dbConnection.insert(
                    "series",
                    "series_id",
                    values
            );
            return false;
        }
        // The sync runs before the update and whatever the date check decides.
        boolean needUploadForm = BookShelfDao.getInstance().syncSeriesBooks(dbConnection, series.id, series.bookIdStr, ignoreEmptyBookIds);
        String whereClause = "series_id =?";
        String[] whereArgs = {String.valueOf(series.id)};
        long updateTime = getUpdateTime(dbConnection, 2, series.id);
        // A stored time of 0 (no time recorded) is always at or before a non-negative series.date,
        // so such a row is updated.
        if (updateTime <= series.date) {
            dbConnection.update(
                    "series",
                    values,
                    whereClause,
                    whereArgs
            );
        }
        // With downloadBooks set, the fetch starts here and the method returns false.
        if (needUploadForm) {
            if (!downloadBooks) return true;
            DataWorker.loadBookAsync(series.id, series.name, series.rank, series.code, 2, null);
        }
        return false;
    }

    /**
     * Updates every service row with this id and type across all members.
     */
    private void updateService(DbConnection dbConnection, ContentValues values, int serviceId, int serviceType) {
        String whereClause = "service_id =? AND service_type =?";
        dbConnection.update("service", values, whereClause, new String[]{String.valueOf(serviceId), String.valueOf(serviceType)});
    }

    /**
     * Writes a series' book id string and thumb, and records on the signed-in user's shelf entry
     * how many books were added. Returns true when any id in bookIds has no stored book row.
     */
    public boolean updateSeriesTags(DbConnection dbConnection, int seriesId, String thumb, boolean ignoreEmptyBookIds, String newBookIds, int addedBookCount, ArrayList<String> bookIds) {
        ContentValues values = new ContentValues();
        // With ignoreEmptyBookIds set, an empty id string leaves the stored list unchanged instead
        // of clearing it.
        if (!ignoreEmptyBookIds || !TextUtils.isEmpty(newBookIds)) {
            values.put("series_book_id", newBookIds);
        }
        if (!TextUtils.isEmpty(thumb)) {
            values.put("series_thumb", thumb);
        }
        dbConnection.update("series", values, "series_id =?", new String[]{String.valueOf(seriesId)});
        // Only the shelf row of type 2 for this series and the signed-in user gets the count.
        if (VVPApplication.instance.user != null && addedBookCount > 0) {
            values.clear();
            values.put("item_add_book_count", addedBookCount);
            dbConnection.update("book_shelf", values, "member_id =? AND type =? AND id =?", new String[]{String.valueOf(VVPApplication.instance.user.id), String.valueOf(2), String.valueOf(seriesId)});
        }
        return hasUnsavedTag(dbConnection, bookIds);
    }

    /**
     * Stops at the first book id without a stored row. An exception is logged and the method
     * returns false, unless a missing book was already found.
     */
    private static boolean hasUnsavedTag(DbConnection dbConnection, ArrayList<String> bookIds) {
        boolean result = false;
        try {
            if (!bookIds.isEmpty()) {
                for (String bookId : bookIds) {
                    boolean exists = getInstance().existsByType(dbConnection, 1, bookId);
                    if (!exists) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return result;
    }

    /**
     * Counts the ids in newBookIds that are missing from oldBookIds and passes both the count and
     * those ids on. For example, old "1,2" and new "2,3,4" give count 2 with ids 3 and 4. The
     * thumb is passed as null, so it is left as stored.
     */
    boolean hasNewTags(DbConnection dbConnection, int seriesId, String newBookIds, String oldBookIds, boolean ignoreEmptyBookIds) {
        int count = 0;
        ArrayList<String> addedBookIds = new ArrayList<>();
        ArrayList<String> newBookIdList = BookDao.getInstance().splitIds(newBookIds);
        ArrayList<String> oldBookIdList = BookDao.getInstance().splitIds(oldBookIds);
        if (!newBookIdList.isEmpty()) {
            for (String newBookId : newBookIdList) {
                if (oldBookIdList.isEmpty() || !oldBookIdList.contains(newBookId)) {
                    count++;
                    addedBookIds.add(newBookId);
                }
            }
        }
        return updateSeriesTags(dbConnection, seriesId, null, ignoreEmptyBookIds, newBookIds, count, addedBookIds);
    }

    /**
     * Replaces a channel's categories and each category's children. A null or empty list returns
     * before the delete, so stored categories stay.
     */
    public void saveCategories(DbConnection dbConnection, ArrayList<Catalog> catalogs, int channelId) {
        if (catalogs == null || catalogs.isEmpty()) return;
        dbConnection.delete("category_new", "category_channel_id =?", new String[]{String.valueOf(channelId)});
        ContentValues values = new ContentValues();
        int length = catalogs.size();
        for (int i = 0; i < length; i++) {
            Catalog catalog = catalogs.get(i);
            values.clear();
            values.put("category_id", catalog.id);
            values.put("category_app_id", catalog.type);
            values.put("category_app_identifier", catalog.code);
            values.put("category_company_id", catalog.parent);
            values.put("category_company_identifier", catalog.name);
            values.put("category_channel_id", channelId);
            values.put("category_name", catalog.icon);
            values.put("category_book_count", catalog.index);
            values.put("category_order", catalog.level);
            values.put("category_open_book_count", catalog.tag);
            values.put("category_cover_url", catalog.url);
            dbConnection.insert("category_new", "category_id", values);
            // Each category's children are replaced right after its row is inserted, keyed by the
            // category id and this channel.
            getInstance().saveCategoryChildren(dbConnection, catalog.list, catalog.id, channelId);
        }
    }

    /**
     * The " 1=1 " clause deletes every row, so the table ends up holding exactly the given
     * keywords, or nothing for an empty list.
     */
    public void saveSearchKeywords(DbConnection dbConnection, ArrayList<String> keywords) {
        ContentValues values = new ContentValues();
        String whereClause = " 1=1 ";
        dbConnection.delete("search", whereClause, (String[]) null);
        for (int i = 0; i < keywords.size(); i++) {
            String keyword = keywords.get(i);
            values.clear();
            values.put("search_keyword", keyword);
            dbConnection.insert("search", "search_keyword", values);
        }
    }

    /**
     * True when at least one row has idStr in the id column; false when the cursor is null.
     */
    private boolean existsWhere(DbConnection dbConnection, String tableName, String idColumn, String idStr) {
        String whereClause = idColumn + " =?";
        String[] whereArgs = {idStr};
        Cursor c = dbConnection.query(
                tableName,
                new String[]{idColumn},
                whereClause,
                whereArgs,
                null,
                null,
                null);

        int count = 0;
        if (c != null) {
            count = c.getCount();
        }
        dbConnection.closeCursor(c);
        return count != 0;
    }

    /**
     * Type 1 reads the book table and any other type the series table. Returns 0 when no row
     * matches; if several match, the last one read wins.
     */
    private long getUpdateTime(DbConnection dbConnection, int downloadType, int id) {
        long updateTime = 0;
        boolean isBook = downloadType == 1;
        String tableName = isBook ? "book" : "series";
        String whereClause = isBook ? "book_id =?" : "series_id =?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        String[] columns = new String[]{"update_time"};
        Cursor c = dbConnection.query(tableName, columns, whereClause, whereArgs, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                updateTime = c.getLong(c.getColumnIndex("update_time"));
            }
        }

        dbConnection.closeCursor(c);
        return updateTime;
    }

    /**
     * Maps each stored id to its update_time for the whole book or series table, so batch saves
     * avoid one query per item.
     */
    private SparseArray<Long> getUpdateTimeMap(DbConnection dbConnection, int downloadType) {
        SparseArray<Long> updateTimeMap = new SparseArray<>();
        boolean isBook = downloadType == 1;
        String tableName = isBook ? "book" : "series";
        String idCol = isBook ? "book_id" : "series_id";
        String[] columns = new String[]{"update_time", idCol};
        Cursor c = dbConnection.query(tableName, columns, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long updateTime = c.getLong(c.getColumnIndex("update_time"));
                int id = c.getInt(c.getColumnIndex(idCol));
                updateTimeMap.put(id, updateTime);
            }
        }
        dbConnection.closeCursor(c);
        return updateTimeMap;
    }

    /**
     * Clears and refills values from a book. Model field names differ from the columns, and
     * readBook reads the same columns back. A later save's values replace these because the object
     * is reused.
     */
    private ContentValues toBookValues(ContentValues values, BookItem book) {
        values.clear();
        values.put("book_id", book.id);
        values.put("book_identifier", book.name);

        values.put("book_company_id", book.rank);
        values.put("book_company_identifier", book.code);

        values.put("book_page", book.pageTotal);
        values.put("book_name", book.itemTitle);
        values.put("book_short_name", book.bookDesc);

        values.put("book_author", book.coverUrl);
        values.put("book_copyright", book.title);
        values.put("book_charge", book.sellStatus);
        values.put("book_current_price", book.level);
        values.put("book_original_price", book.weight);

        values.put("book_cover", book.tag);
        values.put("update_time", book.date);
        values.put("book_view_type", book.flag);
        // An empty intro is left out, so updating a stored book keeps its earlier intro.
        if (!TextUtils.isEmpty(book.url)) {
            values.put("book_intro", book.url);
        }

        values.put("discount_start", book.createTime);
        values.put("discount_end", book.updateTime);
        values.put("discount_price", book.price);
        values.put("book_trial_page", book.readStatus);
        values.put("book_type", book.downloadState);
        return values;
    }

    /**
     * Model fields map to channel columns here and are read back by column name in readChannels.
     * channel.type becomes channel_id, the key that covers and categories are saved under.
     */
    private ContentValues toChannelValues(ContentValues values, Channel channel) {
        values.clear();
        values.put("channel_id", channel.type);
        values.put("channel_app_id", channel.catalogId);
        values.put("channel_app_identifier", channel.catalogCode);
        values.put("channel_company", channel.catalogType);
        values.put("channel_company_identifier", channel.name);
        values.put("channel_name", channel.thumb);
        values.put("channel_show_type", channel.items);
        values.put("channel_show_in_client", channel.tag);
        values.put("channel_type", channel.owner);
        values.put("channel_order", channel.rank);
        values.put("channel_series_id", channel.fcolor);
        values.put("channel_location", channel.status);
        values.put("channel_identifier", channel.channelIdentifier);
        values.put("channel_page_line_count", channel.weight);
        values.put("channel_top_split_phone", channel.tpl);
        values.put("channel_top_split_pad", channel.tpl2);
        values.put("channel_top_split_pad_land", channel.tpl3);
        values.put("channel_second_name", channel.dateOpen);
        values.put("channel_inside_split_phone", channel.cmin);
        values.put("channel_inside_split_pad", channel.cmax);
        values.put("channel_inside_split_pad_land", channel.source);
        values.put("view_count", channel.channelOpen);
        values.put("view_count_status", channel.channelState);
        values.put("channel_show_style", channel.level);
        return values;
    }

    /**
     * Optional text columns are written only when non-empty, so updating a stored series keeps its
     * earlier intro, URL, thumb and covers. update_time is always written.
     */
    private ContentValues toSeriesValues(ContentValues values, Series series, boolean ignoreEmptyBookIds) {
        values.clear();
        values.put("series_id", series.id);
        values.put("series_app_id", series.seriesId);
        values.put("series_identifier", series.name);
        values.put("series_company_id", series.rank);
        values.put("series_company_identifier", series.code);
        values.put("series_name", series.itemTitle);
        values.put("series_short_name", series.bookDesc);
        values.put("series_type", series.seriesType);
        values.put("series_sell_status", series.sellStatus);
        values.put("series_current_price", series.level);
        values.put("series_original_price", series.weight);
        values.put("series_page_id", series.seriesFlag);
        if (!TextUtils.isEmpty(series.seriesName)) {
            values.put("series_intro", series.seriesName);
        }

        // series_book_id is written unless ignoreEmptyBookIds is set and the string is empty; for
        // example, with the flag set, "" keeps the stored list.
        if (!ignoreEmptyBookIds || !TextUtils.isEmpty(series.bookIdStr)) {
            values.put("series_book_id", series.bookIdStr);
        }
        if (!TextUtils.isEmpty(series.seriesUrl)) {
            values.put("series_url", series.seriesUrl);
        }
        if (!TextUtils.isEmpty(series.thumb)) {
            values.put("series_thumb", series.thumb);
        }
        if (!TextUtils.isEmpty(series.tag)) {
            values.put("series_cover", series.tag);
        }
        if (!TextUtils.isEmpty(series.channelCover)) {
            values.put("series_channel_cover", series.channelCover);
        }
        values.put("update_time", series.date);
        return values;
    }

    /**
     * Fields holding -10086 are left out. On insert those columns get the table defaults, and on
     * update their stored values are kept.
     */
    private ContentValues toWebUrlValues(ContentValues values, BookPage serialUnit) {
        values.clear();
        // -10086 marks a value that is not set
        if (serialUnit.id != -10086) {
            values.put("id", serialUnit.id);
        }
        if (serialUnit.seriesId != -10086) {
            values.put("series_id", serialUnit.seriesId);
        }
        values.put("title", serialUnit.title);
        values.put("summary", serialUnit.summary);
        if (serialUnit.webOrder != -10086) {
            values.put("web_order", serialUnit.webOrder);
        }
        values.put("service_type", serialUnit.serviceType);
        values.put("service_id", serialUnit.serviceId);
        values.put("type", serialUnit.type);
        if (serialUnit.itemType != -10086) {
            values.put("item_type", serialUnit.itemType);
        }
        values.put("url", serialUnit.url);
        values.put("image_url", serialUnit.imageUrl);
        if (serialUnit.extend != -10086) {
            values.put("extend", serialUnit.extend);
        }
        values.put("up_count", serialUnit.upCount);
        values.put("web_from", serialUnit.webFrom);
        values.put("start_time", serialUnit.startTime);
        values.put("start_time_str", serialUnit.startTimeStr);
        values.put("end_time", serialUnit.endTime);
        values.put("end_time_str", serialUnit.endTimeStr);
        values.put("show_title", serialUnit.showTitle);
        values.put("show_praise", serialUnit.showPraise);
        values.put("show_comment", serialUnit.showComment);
        values.put("show_share", serialUnit.showShare);
        values.put("image_position", serialUnit.imagePosition);
        values.put("comment_count", serialUnit.commentCount);
        values.put("share_count", serialUnit.shareCount);
        values.put("journal_img_url", serialUnit.journalImgUrl);
        return values;
    }

    /**
     * Builds a full service row, including the member and read type; updateServiceRecord uses it
     * for inserts.
     */
    private void toServiceValues(ContentValues values, int id, int memberId, String title, long createTime, String content, String url, int serviceType, int readType) {
        values.clear();
        fillServiceValues(values, id, title, createTime, content, url, serviceType);
        values.put("service_member_id", memberId);
        values.put("service_read_type", readType);
    }

    /**
     * Builds the member-independent fields only, for the update that reaches every member's row.
     */
    private void toServiceValuesNoMember(ContentValues values, int id, String title, long createTime, String content, String url, int serviceType) {
        values.clear();
        fillServiceValues(values, id, title, createTime, content, url, serviceType);
    }

    /**
     * Puts the shared service columns; the caller clears values first.
     */
    private void fillServiceValues(ContentValues values, int id, String title, long createTime, String content, String url, int serviceType) {
        values.put("service_id", id);
        values.put("service_title", title);
        values.put("service_date", createTime);
        values.put("service_content", content);
        values.put("service_url", url);
        values.put("service_type", serviceType);
    }

    /**
     * Only title, content and type, so the matching service rows keep their dates, URLs and read
     * state.
     */
    private void toServiceTitleValues(ContentValues values, String title, String content, int serviceType) {
        values.clear();
        values.put("service_title", title);
        values.put("service_content", content);
        values.put("service_type", serviceType);
    }

    /**
     * Clears values so that an update with them changes nothing but the read type.
     */
    private void setReadType(ContentValues values, int readType) {
        values.clear();
        values.put("service_read_type", readType);
    }

    // One check and add at a time: two threads adding the same item (the messages read at sign-in
    // and on opening them) make one shelf row.
    public synchronized long recordPurchase(DbConnection dbConnection, int memberId, int openedId, int shelfType) {
        // Adds the item to the member's shelf when it is not there yet and all three ids differ
        // from -1. Broadcasts and a collect statistic follow only a successful add. Returns the
        // new shelf id, or -1 when nothing was added.
        long shelfId = -1;
        boolean exists = BookShelfDao.getInstance().existsOnShelf(dbConnection, openedId, shelfType, memberId) != 0;
        // A -1 in any id blocks the add even when the item is not on the shelf.
        boolean canBuild = !exists && memberId != -1 && openedId != -1 && shelfType != -1;
        if (canBuild) {
            shelfId = BookShelfDao.getInstance().addToShelf(dbConnection, memberId, openedId, shelfType);
        }
        // shelfType 1 sends the book-detail broadcast; any other type sends the series one. Both
        // cases then send the shelf broadcast.
        if (shelfId != -1) {
            if (shelfType == 1) {
                BroadcastSender.sendBookDetailAddCollSuccess(openedId);
            } else {
                BroadcastSender.sendSeriesDetailAddCollSuccess(openedId);
            }
            BroadcastSender.sendAddCollToBookshelf();
            StatisticsLogger.logCollect(openedId, VVPApplication.instance.statInfo.source, shelfType);
        }
        return shelfId;
    }

    /**
     * The whereArgs order (id, member, type) follows the clause, not the parameter order (id,
     * type, member).
     */
    private boolean hasServiceForMember(DbConnection dbConnection, int serviceId, int serviceType, int memberId) {
        boolean result = false;
        String[] whereArgs = {String.valueOf(serviceId), String.valueOf(memberId), String.valueOf(serviceType)};
        String whereClause = "service_id =? AND service_member_id =? AND service_type =?";
        Cursor c = dbConnection.query("service", new String[]{"service_id"}, whereClause, whereArgs, null, null, null);
        if (c != null) {
            result = c.getCount() != 0;
        }
        dbConnection.closeCursor(c);
        return result;
    }

    /**
     * Uses the same argument order as hasServiceForMember, so both match the same row.
     */
    private void updateServiceForMember(DbConnection dbConnection, ContentValues values, int serviceId, int serviceType, int memberId) {
        String whereClause = "service_id =? AND service_member_id =? AND service_type =?";
        String[] whereArgs = {String.valueOf(serviceId), String.valueOf(memberId), String.valueOf(serviceType)};
        dbConnection.update("service", values, whereClause, whereArgs);
    }

    /**
     * True when a web_url row exists for this service id and type.
     */
    private boolean hasWebUrl(DbConnection dbConnection, int serviceId, int serviceType) {
        String[] whereArgs = {String.valueOf(serviceId), String.valueOf(serviceType)};
        String whereClause = "service_id =? AND service_type =?";
        Cursor c = dbConnection.query("web_url", new String[]{"service_id"}, whereClause, whereArgs, null, null, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
        }
        dbConnection.closeCursor(c);
        return count != 0;
    }

    /**
     * Copies a bookmark's title and note onto an existing web_url row. Empty values or a missing
     * row leave the row unchanged.
     */
    private void updateWebUrlTitle(DbConnection dbConnection, int serviceId, int serviceType, String title, String content) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) return;
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("summary", content);
        boolean hasService = hasWebUrl(dbConnection, serviceId, serviceType);
        String[] whereArgs = {String.valueOf(serviceId), String.valueOf(serviceType)};
        String whereClause = "service_id =? AND service_type =?";
        if (hasService) {
            dbConnection.update("web_url", values, whereClause, whereArgs);
        }
    }

    /**
     * Deletes all covers of the channel, then inserts the list. The caller's values object is
     * cleared and reused for each cover.
     */
    private void replaceChannelCovers(DbConnection dbConnection, ContentValues values, int channelId, ArrayList<String> coverList) {
        dbConnection.delete("channel_cover", "channel_id =?", new String[]{String.valueOf(channelId)});
        for (int i = 0; i < coverList.size(); i++) {
            String url = coverList.get(i);
            values.clear();
            values.put("channel_id", channelId);
            values.put("series_channel_cover", url);
            // The index i becomes cover_order, which loadChannelCovers sorts by to return covers
            // in this list's order.
            values.put("cover_order", i);
            dbConnection.insert("channel_cover", "channel_id", values);
        }
    }
}
