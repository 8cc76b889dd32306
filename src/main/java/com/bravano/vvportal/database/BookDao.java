package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.OrderResult;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.startup.AppStateChecks;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Purchases on bookshelf.db: period_goods (the purchase options of books and series), buy_record
 * (what a member bought), alipay (orders), plus the book and message rows they touch. Item type 1
 * is a book and 2 a series; times are in seconds. Lazy singleton like BookShelfDao.
 */
public class BookDao {
    /**
     * volatile keeps other threads from seeing a half-built instance through the double-checked
     * lock in getInstance.
     */
    private static volatile BookDao instance = null;

    private BookDao() {
    }

    public static BookDao getInstance() {
        if (instance == null) {
            synchronized (BookDao.class) {
                if (instance == null) {
                    instance = new BookDao();
                }
            }
        }
        return instance;
    }

    /**
     * Updates or inserts the period goods row of tag. -1 in enable or a discount field means the
     * source did not give it, so the stored value stays.
     */
    public void savePeriod(DbConnection c, ContentValues cv, BookTag tag) {
        if (tag == null) return;
        // The caller reuses one ContentValues across tags. Clearing it keeps a previous tag's
        // optional fields out of this row.
        cv.clear();
        cv.put("period_goods_id", tag.id);
        cv.put("period_goods_item_id", tag.itemId);
        cv.put("period_goods_item_type", tag.itemType);
        cv.put("period_goods_status", tag.type);
        cv.put("period_goods_days", tag.usePeriod);
        cv.put("period_goods_start", tag.preSaleStart);
        cv.put("period_goods_end", tag.preSaleEnd);
        cv.put("period_goods_is_active", tag.isActive);
        if (tag.enable != -1) cv.put("period_goods_enable", tag.enable);
        if (tag.discountStart != -1) cv.put("period_goods_discount_start", tag.discountStart);
        if (tag.discountEnd != -1) cv.put("period_goods_discount_end", tag.discountEnd);
        if (tag.discountPrice != -1) cv.put("period_goods_discount_price", tag.discountPrice);
        if (c.update("period_goods", cv, "period_goods_id =?", new String[]{String.valueOf(tag.id)}) == 0) {
            // period_goods_id is always in cv, so the row is never empty.
            c.insert("period_goods", "period_goods_id", cv);
        }
    }

    public void savePeriods(DbConnection c, ArrayList<BookTag> tags) {
        if (tags == null) return;
        ContentValues cv = new ContentValues();
        for (BookTag tag : tags) {
            savePeriod(c, cv, tag);
        }
    }

    /**
     * The period goods of a book (itemType 1) or series (2). The purchase state is the current
     * member's; the purchase times stay -1 for PayHelper to load when it needs them.
     */
    public ArrayList<BookTag> loadTags(DbConnection c, int itemId, int itemType) {
        ArrayList<BookTag> tags = new ArrayList<>();
        Cursor cursor = c.query("period_goods", null, "period_goods_item_id =? AND period_goods_item_type =?",
                new String[]{String.valueOf(itemId), String.valueOf(itemType)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("period_goods_id"));
                int isActive = cursor.getInt(cursor.getColumnIndex("period_goods_is_active"));
                // The last argument is set as ResponseParser.parsePeriodBooks sets it.
                tags.add(new BookTag(id, itemId, itemType,
                        cursor.getInt(cursor.getColumnIndex("period_goods_status")),
                        cursor.getInt(cursor.getColumnIndex("period_goods_days")),
                        cursor.getLong(cursor.getColumnIndex("period_goods_start")),
                        cursor.getLong(cursor.getColumnIndex("period_goods_end")),
                        isActive, -1,
                        cursor.getInt(cursor.getColumnIndex("period_goods_enable")),
                        cursor.getLong(cursor.getColumnIndex("period_goods_discount_start")),
                        cursor.getLong(cursor.getColumnIndex("period_goods_discount_end")),
                        cursor.getDouble(cursor.getColumnIndex("period_goods_discount_price")),
                        getPurchaseState(c, id), -1, -1, -1, isActive == 1));
            }
        }
        c.closeCursor(cursor);
        return tags;
    }

    /**
     * Ids of the books the current member bought outright, without period goods. Period purchases
     * are checked through their tags (PayHelper.hasValidItem), since they can expire.
     */
    public ArrayList<String> loadPurchasedIds(DbConnection c) {
        ArrayList<String> ids = new ArrayList<>();
        if (VVPApplication.instance.user == null) return ids;
        // Type 1 is a book and period goods id 0 an outright purchase. Grouping by id lists each
        // book once.
        String[] args = {String.valueOf(VVPApplication.instance.user.id), "1", "0"};
        Cursor cursor = c.query("buy_record", new String[]{"id"},
                "member_id =? AND type =? AND buy_record_period_goods_id =?", args, "id", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))));
            }
        }
        c.closeCursor(cursor);
        return ids;
    }

    /**
     * Splits a comma-separated id string such as "3,5,9"; empty parts are dropped.
     */
    public ArrayList<String> splitIds(String ids) {
        ArrayList<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(ids)) return list;
        // "3, ,5" gives ["3", "5"]: parts are trimmed, and blank ones dropped.
        for (String id : ids.split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                list.add(id.trim());
            }
        }
        return list;
    }

    /**
     * Run after saveMessages: a message fetched again keeps only its first row, so its read
     * status survives the new insert.
     */
    public void saveMessageItems(DbConnection c, ArrayList<Announcement> messages, int memberId) {
        String member = String.valueOf(memberId);
        for (Announcement message : messages) {
            String id = String.valueOf(message.annId);
            // The row with the smallest rowid for each member and message stays. For rows 4 and 9
            // of one message, row 9 is deleted.
            c.delete("message", "member_id =? AND message_id =? AND rowid > (SELECT MIN(rowid) FROM message"
                    + " WHERE member_id =? AND message_id =?)", new String[]{member, id, member, id});
        }
    }

    /**
     * Saves bought items in the order ResponseParser builds them: id, identifier, company id and
     * identifier, buy company, item type, member, book type, name, price, cover, author, category,
     * level, item, buy time, start, expiration, period goods.
     */
    public void saveBuyRecords(DbConnection c, ArrayList<DownloadTask> tasks) {
        ContentValues cv = new ContentValues();
        for (DownloadTask t : tasks) {
            cv.clear();
            // The task fields carry buy record values: taskDone is the item type, taskTotal the
            // member id and taskOwner the period goods.
            cv.put("id", t.taskId);
            cv.put("type", t.taskDone);
            cv.put("member_id", t.taskTotal);
            // 0 marks an outright purchase, the value loadPurchasedIds selects.
            cv.put("buy_record_period_goods_id", t.taskOwner != null ? t.taskOwner.id : 0);
            cv.put("identifier", t.taskName);
            cv.put("company_id", t.taskType);
            cv.put("company_identifier", t.taskPath);
            cv.put("buy_company_id", t.taskSize);
            cv.put("price", t.taskProgress);
            cv.put("time", t.taskStart);
            cv.put("start_time", t.taskTime);
            cv.put("expiration_time", t.taskEnd);
            // Without period goods, valid_period is not written, and an existing record keeps its
            // value.
            if (t.taskOwner != null) cv.put("valid_period", t.taskOwner.usePeriod);
            putDisplayValues(cv, t.taskState, t.taskUrl, t.taskTag, t.taskHash, t.taskMeta);
            saveBuyRecord(c, cv);
        }
    }

    /**
     * Run after a full sync of the member's records: a pending order the records show as bought
     * becomes paid, and the others were never paid and are dropped.
     */
    public void updateUserRecords(DbConnection c, int userId) {
        String[] args = {String.valueOf(userId), "2"};
        ContentValues cv = new ContentValues();
        cv.put("pay_status", 2);
        // Orders are marked paid before the delete. That delete removes every order still not
        // paid, so the reverse order would drop bought ones too.
        c.update("alipay", cv, "member_id =? AND pay_status <>? AND EXISTS (SELECT 1 FROM buy_record AS b"
                + " WHERE b.member_id = alipay.member_id AND b.id = alipay.id AND b.type = alipay.type"
                + " AND b.buy_record_period_goods_id = alipay.pay_order_period_goods_id)", args);
        c.delete("alipay", "member_id =? AND pay_status <>?", args);
    }

    /**
     * The current member's purchases, newest first, built like ResponseParser's buy items. The
     * level is the download state of the book or series (ShelfLoader.computeProgress codes).
     */
    public ArrayList<DownloadTask> loadDownloadTasks(DbConnection c, DbConnection2 c2) {
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        if (VVPApplication.instance.user == null) return tasks;
        // LEFT JOIN keeps outright purchases, whose period goods id 0 has no period_goods row;
        // their p columns come back null.
        String sql = "SELECT b.*, p.period_goods_status, p.period_goods_start, p.period_goods_end,"
                + " p.period_goods_is_active FROM buy_record AS b LEFT JOIN period_goods AS p"
                + " ON p.period_goods_id = b.buy_record_period_goods_id"
                + " WHERE b.member_id =? ORDER BY b.time DESC";
        Cursor cursor = c.rawQuery(sql, new String[]{String.valueOf(VVPApplication.instance.user.id)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                long start = cursor.getLong(cursor.getColumnIndex("start_time"));
                long end = cursor.getLong(cursor.getColumnIndex("expiration_time"));
                // The owner carries purchase state 2 and this record's buy, start and end times,
                // so isItemValid judges this purchase.
                BookTag owner = new BookTag(cursor.getInt(cursor.getColumnIndex("buy_record_period_goods_id")), id, type,
                        cursor.getInt(cursor.getColumnIndex("period_goods_status")),
                        cursor.getInt(cursor.getColumnIndex("valid_period")),
                        cursor.getLong(cursor.getColumnIndex("period_goods_start")),
                        cursor.getLong(cursor.getColumnIndex("period_goods_end")),
                        cursor.getInt(cursor.getColumnIndex("period_goods_is_active")),
                        -1, -1, -1, -1, -1, 2, time, start, end, false);
                BaseItem item = null;
                int level = 0;
                // Type 1 loads a book; any other type loads a series.
                if (type == 1) {
                    BookItem book = LocalDataRepository.getInstance().loadBook(c, c2, id, false, false, null, true, false);
                    if (book != null) level = book.serial;
                    item = book;
                } else {
                    Series series = LocalDataRepository.getInstance().loadSeries(c, c2, id, false, false, null, true, -1);
                    if (series != null) {
                        // Progress is refreshed before serial is read as the level.
                        ShelfLoader.getInstance().refreshProgress(series);
                        level = series.serial;
                    }
                    item = series;
                }
                tasks.add(new DownloadTask(id,
                        cursor.getString(cursor.getColumnIndex("identifier")),
                        cursor.getInt(cursor.getColumnIndex("company_id")),
                        cursor.getString(cursor.getColumnIndex("company_identifier")),
                        cursor.getInt(cursor.getColumnIndex("buy_company_id")), type,
                        cursor.getInt(cursor.getColumnIndex("member_id")),
                        cursor.getInt(cursor.getColumnIndex("goods_type")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getDouble(cursor.getColumnIndex("price")),
                        cursor.getString(cursor.getColumnIndex("cover")),
                        cursor.getString(cursor.getColumnIndex("author")),
                        cursor.getString(cursor.getColumnIndex("category_name")),
                        level, item, time, start, end, owner, PayHelper.isItemValid(owner)));
            }
        }
        c.closeCursor(cursor);
        return tasks;
    }

    /**
     * Keeps an order the server created, until it is paid or dropped.
     */
    public void insertOrder(DbConnection c, OrderResult result) {
        ContentValues cv = new ContentValues();
        cv.put("id", result.itemId);
        // The type is normalized as in deleteOrder and insertPurchaseRecord, so the type columns
        // match across these tables.
        cv.put("type", AppStateChecks.normalizeType(result.itemType));
        cv.put("company_id", result.companyId);
        cv.put("company_identifier", result.companyIdentifier);
        cv.put("identifier", result.identifier);
        cv.put("member_id", result.userId);
        cv.put("pay_status", result.payStatus);
        cv.put("price", result.price);
        cv.put("order_no", result.orderNo);
        cv.put("time", result.time);
        // 0 when no period goods, the same convention buy_record uses.
        cv.put("pay_order_period_goods_id", result.tag != null ? result.tag.id : 0);
        cv.put("pay_method", result.payMethod);
        cv.put("name", result.name);
        // There is no duplicate check; each call adds a row.
        c.insert("alipay", "id", cv);
    }

    /**
     * Drops the unpaid orders of this item, member and period goods.
     */
    public void deleteOrder(DbConnection c, int itemId, int memberId, int periodGoodsId, int itemType) throws SQLException {
        String[] args = {String.valueOf(itemId), String.valueOf(memberId), String.valueOf(periodGoodsId),
                String.valueOf(AppStateChecks.normalizeType(itemType)), "2"};
        // Paid orders (status 2) are kept.
        c.delete("alipay", "id =? AND member_id =? AND pay_order_period_goods_id =? AND type =? AND pay_status <>?", args);
    }

    /**
     * Stores the order's pay status; an order that came back already paid was never inserted, so it
     * is inserted here.
     */
    public void updatePurchaseState(DbConnection c, OrderResult result) {
        ContentValues cv = new ContentValues();
        cv.put("pay_status", result.payStatus);
        String[] args = {String.valueOf(result.orderNo), String.valueOf(result.userId)};
        // Matched by order number and member only.
        if (c.update("alipay", cv, "order_no =? AND member_id =?", args) == 0) {
            insertOrder(c, result);
        }
    }

    /**
     * Records a paid order as the member's purchase.
     */
    public void insertPurchaseRecord(DbConnection c, OrderResult result) {
        ContentValues cv = new ContentValues();
        cv.put("id", result.itemId);
        cv.put("type", AppStateChecks.normalizeType(result.itemType));
        cv.put("member_id", result.userId);
        cv.put("buy_record_period_goods_id", result.tag != null ? result.tag.id : 0);
        cv.put("identifier", result.identifier);
        cv.put("company_id", result.companyId);
        cv.put("company_identifier", result.companyIdentifier);
        cv.put("price", result.price);
        cv.put("time", result.time);
        cv.put("start_time", result.startTime);
        cv.put("expiration_time", result.expirationTime);
        if (result.tag != null) cv.put("valid_period", result.tag.usePeriod);
        // -1 leaves goods_type untouched; only the name is given.
        putDisplayValues(cv, -1, result.name, null, null, null);
        saveBuyRecord(c, cv);
    }

    /**
     * 2 when the current member has bought this period goods, else 1 (BookTag.purchaseState).
     */
    public int getPurchaseState(DbConnection c, int periodGoodsId) {
        if (VVPApplication.instance.user == null) return 1;
        String[] args = {String.valueOf(VVPApplication.instance.user.id), String.valueOf(periodGoodsId)};
        Cursor cursor = c.query("buy_record", new String[]{"id"}, "member_id =? AND buy_record_period_goods_id =?",
                args, null, null, null);
        // Any stored record counts, expired or not.
        int state = cursor != null && cursor.getCount() != 0 ? 2 : 1;
        c.closeCursor(cursor);
        return state;
    }

    /**
     * Reads column ("start_time" or "expiration_time") of the member's purchase of a period goods;
     * -1 when there is none. A company id of -1 (not known) matches any company.
     */
    public long queryPurchaseTime(DbConnection c, int companyId, int itemType, int memberId, int periodGoodsId, String column) {
        String where = "type =? AND member_id =? AND buy_record_period_goods_id =?";
        String[] args = {String.valueOf(itemType), String.valueOf(memberId), String.valueOf(periodGoodsId)};
        if (companyId != -1) {
            where += " AND company_id =?";
            // The args are rebuilt with a fourth value, in the order of the placeholders in where.
            args = new String[]{args[0], args[1], args[2], String.valueOf(companyId)};
        }
        long time = -1;
        // The most recent purchase by buy time.
        Cursor cursor = c.query("buy_record", new String[]{column}, where, args, null, null, "time DESC");
        if (cursor != null && cursor.moveToFirst()) {
            time = cursor.getLong(0);
        }
        c.closeCursor(cursor);
        return time;
    }

    /**
     * True while the member has an order that is not known to be paid: the server may have been
     * paid meanwhile.
     */
    public boolean needsPurchaseSync(DbConnection c, int memberId) throws SQLException {
        Cursor cursor = c.query("alipay", new String[]{"id"}, "member_id =? AND pay_status <>?",
                new String[]{String.valueOf(memberId), "2"}, null, null, null);
        boolean pending = cursor != null && cursor.getCount() != 0;
        c.closeCursor(cursor);
        return pending;
    }

    /**
     * Drops the stored books, so they are fetched again in the current layout.
     */
    public void clearAllBooks(DbConnection c) {
        c.delete("book", null, null);
    }

    /**
     * Adds what the scanned item shows (book type, author, cover, name, category) to the current
     * member's record of it, and records the purchase the code gave when there is none yet.
     */
    public void saveQrBook(DbConnection c, QRResult qrResult, int bookType, String author, String cover,
                           String name, String category) throws SQLException {
        if (VVPApplication.instance.user == null) return;
        int memberId = VVPApplication.instance.user.id;
        ContentValues cv = new ContentValues();
        putDisplayValues(cv, bookType, name, author, cover, category);
        String[] args = {String.valueOf(qrResult.itemId), String.valueOf(qrResult.itemType), String.valueOf(memberId)};
        // With no display values there is nothing to update. saveBuyRecord below still updates an
        // existing record rather than adding another.
        int updated = cv.size() == 0 ? 0 : c.update("buy_record", cv, "id =? AND type =? AND member_id =?", args);
        BookTag tag = qrResult.resultItem;
        // cv already holds the display values, so a new record carries them too.
        if (updated == 0 && tag != null) {
            cv.put("id", qrResult.itemId);
            cv.put("type", qrResult.itemType);
            cv.put("member_id", memberId);
            cv.put("buy_record_period_goods_id", tag.id);
            cv.put("identifier", qrResult.itemIdentifier);
            cv.put("company_id", qrResult.companyId);
            cv.put("company_identifier", qrResult.companyIdentifier);
            cv.put("valid_period", tag.usePeriod);
            cv.put("time", tag.buyTime);
            cv.put("start_time", tag.startTime);
            cv.put("expiration_time", tag.expirationTime);
            saveBuyRecord(c, cv);
        }
    }

    /**
     * The shelf kept while signed out (the local member 0) goes to the member signing in.
     */
    public void onUserLogin(DbConnection c, int userId) {
        // Member 0 holds the signed-out shelf; copying it onto itself is skipped.
        if (userId != 0) {
            BookShelfDao.getInstance().copyShelf(c, 0, userId);
        }
    }

    // Name, author, cover and category only when given, and the book type unless -1, so a record
    // synced without them keeps what it has.
    private void putDisplayValues(ContentValues cv, int bookType, String name, String author, String cover, String category) {
        if (bookType != -1) cv.put("goods_type", bookType);
        if (!TextUtils.isEmpty(name)) cv.put("name", name);
        if (!TextUtils.isEmpty(author)) cv.put("author", author);
        if (!TextUtils.isEmpty(cover)) cv.put("cover", cover);
        if (!TextUtils.isEmpty(category)) cv.put("category_name", category);
    }

    // One record per item, type, member and period goods: updated when there, else inserted.
    private void saveBuyRecord(DbConnection c, ContentValues cv) {
        // The four key values are read back from cv, so every caller must put id, type, member_id
        // and buy_record_period_goods_id.
        String[] args = {cv.getAsString("id"), cv.getAsString("type"), cv.getAsString("member_id"),
                cv.getAsString("buy_record_period_goods_id")};
        if (c.update("buy_record", cv, "id =? AND type =? AND member_id =? AND buy_record_period_goods_id =?", args) == 0) {
            c.insert("buy_record", "id", cv);
        }
    }
}
