/*
 * Turns server JSON replies into model objects, saves them through the DAO and repository
 * singletons, and updates shared app state held in VVPApplication.instance and AppPreferences.
 * Most public entry points follow one path: fetchPayload unwraps an encoded body using the
 * response headers, parseJson builds the JSONObject and records any server time, and checkStatus
 * reads the status code and reacts to session-loss (1215) and invalid-book (4012) codes. Only when
 * the status is 1, and for a few calls 1216 or 4005, are the fields parsed and stored. Callers own
 * the DbConnection and DbConnection2 they pass in; parseSeriesResult and the activation callback
 * also take a reference from DbConnectionManager and release it in finally. Many saves run in a
 * set order, because period tags, series units and read records must be written before the rows or
 * broadcasts that depend on them.
 */
package com.bravano.vvportal.api;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.font.AppTypeCheck;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.database.AppIdentityProvider;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.database.SeriesChannelNameDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.dao.media.VideoTrackDao;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.download.db.DownloadInfoDao;
import com.bravano.vvportal.helper.DecodeHelper;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Announcement;
import com.bravano.vvportal.model.AppInfo;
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
import com.bravano.vvportal.model.OrderResult;
import com.bravano.vvportal.model.QRResult;
import com.bravano.vvportal.model.ReadingSession;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.model.SeriesBinding;
import com.bravano.vvportal.multimedia.playback.model.PlaybackItem;
import com.bravano.vvportal.multimedia.video.model.VideoTrack;
import com.bravano.vvportal.startup.AppInitHelper;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.startup.ThemePreferences;
import com.bravano.vvportal.bookops.DataWorker;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.bookops.ThirdLoginHelper;
import com.bravano.vvportal.util2.HashUtil;
import com.bravano.vvportal.util2.StringUtil;
import com.bravano.vvportal.tree.TreeUtil;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.ViewerLocation;
import com.bravano.vvportal.viewer.state.MediaInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static members. Callers pick the entry point that matches the request
 * they sent, and each entry point decides for itself whether a session-loss status should reset
 * the login.
 */
public final class ResponseParser {

    /**
     * Accessory type 3 is returned unchanged so that getCodeString and parseBookOrSeries can test
     * for the raw value 3. Every other value goes through AppStateChecks.normalizeType; for
     * example, 3 maps to 3 and 7 maps to whatever normalizeType returns for 7.
     */
    private static int mapAccessoryType(int type) {
        return type == 3 ? type : AppStateChecks.normalizeType(type);
    }

    /**
     * Returns the status as the server sent it. Nothing is saved unless that status is 1. An
     * appType of -1 skips the refresh-time update. An appType of -2 updates the channel refresh
     * time for this company and app pair. Any other value is used as the slot number for
     * updateRefreshTime.
     */
    public static int loadChannelPages(DbConnection conn, DbConnection2 conn2, String jsonStr, int appType, int companyId, int appId) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, true);
        if (status == 1) {
            if (appType != -1) {
                if (appType == -2) {
                    AppIdentityProvider.getInstance().updateChannelRefreshTime(conn, companyId, appId);
                } else {
                    AppIdentityProvider.getInstance().updateRefreshTime(conn, appType);
                }
            }
            JSONArray channelArr = json.optJSONArray("channel");
            String pageName = json.optString("page_name");
            String relPageName = json.optString("rel_page_name");
            // When AppTypeCheck.isSpecialCode(appId) is true, page_name becomes the stored channel
            // name; otherwise rel_page_name is used. A missing field gives "" through optString.
            String channelName = AppTypeCheck.isSpecialCode(appId) ? pageName : relPageName;
            // The name is saved asynchronously and is not ordered against the synchronous channel
            // save on the next call.
            SeriesChannelNameDao.saveChannelNameAsync(companyId, appId, channelName);
            saveChannels(conn, conn2, channelArr, companyId, appId);
        }
        return status;
    }

    /**
     * Record version 2 is stored before the records are saved, so that readers of the version see
     * the format this parser writes. Refresh slot 5 is stamped even when the record array is
     * missing.
     */
    public static int syncRecords(DbConnection conn, String jsonStr, int userId) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, true);
        if (status == 1) {
            // The preference is written only when it differs, which avoids a write on every sync.
            if (AppPreferences.getRecordVersion() != 2) {
                AppPreferences.setRecordVersion(2);
            }
            AppIdentityProvider.getInstance().updateRefreshTime(conn, 5);
            JSONArray recordArr = json.optJSONArray("record");
            if (recordArr != null) {
                saveBuyItems(conn, recordArr, userId);
            }
        }
        return status;
    }

    /**
     * In this method the top-level status only triggers the side effects in checkStatus; it does
     * not gate anything, so the ret array is processed whatever its value. returnCode stays
     * Integer.MIN_VALUE when no element sets it. In scan mode only the first element is handled
     * and its own status is returned. Otherwise -11111 is returned if any element has status 1 or
     * 4005. For example, statuses [0, 4005] give -11111 and [0, 2] give MIN_VALUE.
     */
    public static int parseBuyStatus(DbConnection conn, String result, QRResult qrResult, boolean isScan, ArrayList<Announcement> listAnnouncement, HashMap<String, Integer> indexPair, Map<String, String> headMap) throws IOException, JSONException {
        String resultStr = fetchPayload(headMap, result);
        JSONObject json = parseJson(resultStr);
        checkStatus(conn, json, true);
        int returnCode = Integer.MIN_VALUE;
        int userId = json.optInt("userId");
        JSONArray ret = json.optJSONArray("ret");
        if (ret != null) {
            int len = ret.length();
            ArrayList<DownloadTask> bookList = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                JSONObject item = ret.getJSONObject(i);
                int periodId = item.optInt("itemPeriodId");
                String code = item.optString("code");
                int status = item.optInt("status");
                int isExistBuySeries = item.optInt("is_exist_buy_series");

                JSONArray buyRecords = item.optJSONArray("buyRecords");
                // isPeriod set to true makes addBuyItems use parseBuyItemRecord, which has no
                // company filter, and not parseBuyItem.
                boolean isPeriod = true;
                // bookList builds up across all elements and drops duplicates, so records shared
                // by two elements are stored once.
                addBuyItems(conn, bookList, buyRecords, userId, isPeriod);
                if (isScan) {
                    applyPurchaseFlags(conn, qrResult, bookList, periodId, isExistBuySeries);
                    returnCode = status;
                } else {
                    markPurchased(status, code, listAnnouncement, indexPair, isExistBuySeries);
                    if (status == 1 || status == 4005) {
                        returnCode = -11111;
                    }
                }
                // The first element is fully merged into bookList before the loop breaks, so in
                // scan mode its buy records are still saved below.
                if (i == 0 && isScan) {
                    break;
                }
            }
            // This runs whenever ret exists, including when bookList ended up empty.
            BookDao.getInstance().saveBuyRecords(conn, bookList);
        }

        return returnCode;
    }

    /**
     * checkStatus is called with needLogIn false, so a 1215 status here does not reset the
     * session. A status of 1 is turned into Integer.MIN_VALUE when any of the seven required
     * values is missing, so callers must treat MIN_VALUE as a failed configuration, not as a
     * server code.
     */
    public static int applyAppConfig(DbConnection conn, Map<String, String> headMap, String result, String appId, String appSecret, String domainUrl) throws IOException, JSONException {
        String payload = fetchPayload(headMap, result);
        JSONObject json = parseJson(payload);
        int status = checkStatus(conn, json, false);
        if (status == 1) {
            // appType and companyId default to -1 and the strings default to "", so the check
            // below can tell an absent field from a real value.
            int appType = json.optInt("appType", -1);
            int cp = json.optInt("companyId", -1);
            String cpk = json.optString("companyIdentifier", "");
            String apk = json.optString("appIdentifier", "");
            int pageShowType = json.optInt("pageShowType");
            String unit = json.optString("coinName", "");
            JSONObject config = json.optJSONObject("config");
            String hideAdUrl = "";
            String closeAdUrl = "";
            if (config != null) {
                hideAdUrl = config.optString("speedUrl", "");
                closeAdUrl = config.optString("shareUrl", "");
            }

            // All seven values must be present. The service row is saved first, then device ids
            // are created if needed, then DemoTool.socialERiven gets the app credentials, then
            // identity, company config and open type are stored, in that order.
            if (appType != -1 && cp != -1 && !TextUtils.isEmpty(cpk) && !TextUtils.isEmpty(apk) && !TextUtils.isEmpty(unit) && !TextUtils.isEmpty(hideAdUrl) && !TextUtils.isEmpty(closeAdUrl)) {
                saveService(conn, appType, cp, cpk, apk, unit, hideAdUrl, closeAdUrl);
                ensureDeviceIds();
                DemoTool.socialERiven(VVPApplication.instance, appId, appSecret, domainUrl);
                AppPreferences.saveAppIdentity(appId, appSecret);
                VVPApplication.instance.setCompanyConfig(cp, cpk, apk, unit, hideAdUrl, closeAdUrl);
                // The stored type comes from AppInitHelper.resolveOpenType, which combines appType
                // and pageShowType; pageShowType is 0 when absent.
                AppPreferences.saveAppType(AppInitHelper.resolveOpenType(appType, pageShowType));
            } else {
                status = Integer.MIN_VALUE;
            }
        }
        return status;
    }

    /**
     * Reads status with optInt, so a missing field gives 0. Status 1215 resets the session only
     * when needLogIn is true. Status 4012 sends the "book_invalid" broadcast whatever needLogIn
     * is. Status 1215 with needLogIn false has no side effect. The status is always returned
     * unchanged.
     */
    static int checkStatus(DbConnection conn, JSONObject jsonObject, boolean needLogIn) {
        int status = jsonObject.optInt("status");

        if (needLogIn && status == 1215) {
            resetSession(conn);
        } else if (status == 4012) {
            BroadcastSender.sendBroadcast(new Intent("book_invalid"));
        }

        return status;
    }

    /**
     * Appends to listCatalog and does not clear it. A top-level category is kept only if it has
     * open books or at least one child that passed parseChildCategories. For example,
     * open_book_count 0 with one child whose count is 3 is kept, but open_book_count 0 with no
     * children is dropped. Returns display_style, which is 0 when absent, even when no category
     * array exists.
     */
    private static int parseCategories(JSONObject jsonCategory, ArrayList<Catalog> listCatalog,
                                       int channelType, int channelId, String channelName, int companyId, String companyCode) throws JSONException {
        int displayStyle = jsonCategory.optInt("display_style");
        String categoryCover = jsonCategory.optString("category_cover");
        JSONArray arrJsonCategory = jsonCategory.optJSONArray("category");
        if (arrJsonCategory != null) {
            int len = arrJsonCategory.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject item = arrJsonCategory.getJSONObject(i);
                    if (item != null) {
                        int bookCount = item.optInt("book_count");
                        int openBookCount = item.optInt("open_book_count");
                        int categoryID = item.optInt("category_id");
                        String categoryText = item.optString("category_text");
                        int categoryOrder = item.optInt("category_order");
                        JSONArray arrChildCategory = item.optJSONArray("child");
                        ArrayList<CatalogItem> listCatalogItem = null;
                        if (arrChildCategory != null && arrChildCategory.length() != 0) {
                            listCatalogItem = parseChildCategories(arrChildCategory, categoryID, channelType, channelId, channelName, companyId, companyCode);
                        }
                        // Replacing null with an empty list keeps the isEmpty test below and the
                        // Catalog constructor free of null.
                        if (listCatalogItem == null) {
                            listCatalogItem = new ArrayList<>();
                        }
                        if (openBookCount != 0 || !listCatalogItem.isEmpty()) {
                            Catalog catalog = new Catalog(categoryID, channelId, channelName, companyId, companyCode, categoryText,
                                    bookCount, listCatalogItem, categoryOrder, openBookCount, categoryCover, channelType);
                            listCatalog.add(catalog);
                        }
                    }
                }
            }
        }
        return displayStyle;
    }

    /**
     * Returns null for book_charge 5, so every caller has to handle a null book. Prices use
     * optDouble, which gives NaN when a field is absent. isBought is true when
     * PayHelper.hasValidItem accepts any of the period tags parsed from period_e_book.
     */
    static BookItem parseBook(DbConnection conn, JSONObject bookJson) {
        int bookId = bookJson.optInt("book_id");
        String bookIdentifier = bookJson.optString("book_identifier");
        int companyId = bookJson.optInt("company_id");
        String companyIdentifier = bookJson.optString("company_identifier");

        String bookName = bookJson.optString("book_name");
        String subName = bookJson.optString("book_short_name");
        String bookAuthor = bookJson.optString("book_author");
        String bookCompany = bookJson.optString("book_copyright");
        int kind = bookJson.optInt("book_charge");
        if (kind != 5) {
            String bookCover = bookJson.optString("book_cover_url");
            double realPrice = bookJson.optDouble("book_real_price");
            double basePrice = bookJson.optDouble("book_base_price");
            String bookDescribe = bookJson.optString("book_intr");
            long lastUpdateTime = bookJson.optLong("update_time");
            int pageCount = bookJson.optInt("book_page");
            long startTime = bookJson.optLong("book_discount_start");
            long endTime = bookJson.optLong("book_discount_end");
            double discount = bookJson.optDouble("book_discount_price");
            int tryPercent = bookJson.optInt("book_trial");
            int bookType = bookJson.optInt("book_type");
            int viewType = bookJson.optInt("book_view_type");
            JSONArray periodJson = bookJson.optJSONArray("period_e_book");
            // The tags are kept on the BookItem, and callers persist them through
            // BookDao.savePeriods.
            ArrayList<BookTag> children = parsePeriodBooks(periodJson);
            boolean isBought = PayHelper.hasValidItem(conn, children);
            return new BookItem(bookId, bookIdentifier, companyId, companyIdentifier, bookName, bookAuthor, bookCompany, kind,
                    bookCover, realPrice, basePrice, bookDescribe, pageCount, 1, 0, 0,
                    lastUpdateTime, startTime, endTime, discount, tryPercent, bookType, 1.0f, viewType, children, isBought, subName);
        }

        return null;
    }

    /**
     * Never returns null. On a non-1 status, a missing book object or a charge-5 book, it returns
     * a ReadingSession with null fields that still carries the status, so callers read the status
     * from the session. The relevant books come from the top-level "relevant" array and are saved
     * by parseBooks.
     */
    public static ReadingSession parseBookDetail(DbConnection conn, DbConnection2 conn2, String result, boolean needLogIn) throws JSONException {
        JSONObject jsonAll = parseJson(result);
        int status = checkStatus(conn, jsonAll, needLogIn);

        ReadingSession readingSession = null;
        if (status == 1) {
            JSONObject json = jsonAll.optJSONObject("book");
            if (json != null) {
                BookItem bookItem = parseBook(conn, json);
                if (bookItem != null) {
                    // Period tags are written before the related books and the course catalog are
                    // parsed, so later lookups in this call can see them.
                    BookDao.getInstance().savePeriods(conn, bookItem.tags);
                    String bookInfo = json.optString("book_isbn");
                    String publish = json.optString("book_label");
                    long publishDateVal = json.optLong("book_open_time");
                    int category = json.optInt("category_id");
                    String size = json.optString("book_size");
                    int useTimes = json.optInt("saled");
                    int collection = json.optInt("visited");
                    int wordsTotal = json.optInt("book_word_count");
                    String relKey = json.optString("category_text");
                    JSONArray jaRelBooks = jsonAll.optJSONArray("relevant");
                    ArrayList<BookItem> listRelBook = parseBooks(conn, conn2, jaRelBooks);

                    // A series-bought value of 2 marks this book as checked whatever its item
                    // type. markNeedsPay, by contrast, checks only type-1 items.
                    applySeriesLock(bookItem, json.optInt("is_exist_buy_series"));

                    // Gives null unless the book is a special course. For a special course it may
                    // also rewrite the stored lesson tables.
                    BookCatalog bookCatalog = parseBookViewer(conn, conn2, bookItem, json);

                    // For special courses, serial and seq are overwritten with the page-size pair
                    // that ReadingTaskManager has stored, not values from this reply.
                    if (AppStateChecks.isSpecialCourse(bookItem)) {
                        IntPair pair = ReadingTaskManager.getInstance().getPageSize(conn2, bookItem.id);
                        bookItem.serial = pair.first;
                        bookItem.seq = pair.second;
                    }
                    readingSession = new ReadingSession(bookItem, bookInfo, publish, publishDateVal,
                            size, category, relKey, useTimes, collection,
                            listRelBook, 0, status, wordsTotal, bookCatalog);
                    // The detail broadcast goes out only for logged-in requests.
                    if (needLogIn) {
                        BroadcastSender.sendGetBookDetail();
                    }
                }
            }
        }

        return readingSession == null ? new ReadingSession(null, null, null, 0L, null, 0, null, 0, 0,
                null, 0, status, 0, null) : readingSession;
    }

    /**
     * Type 1 reads a "book" object, type 2 reads a "series" object, and any other type returns
     * null. Both branches save what they parse. Only the series branch adds to idName and idUrlId,
     * and only when saveSeriesIfExists returns true; parseMessages later sends those maps to
     * DataWorker.uploadFormAsync.
     */
    private static BaseItem parseBookOrSeries(DbConnection conn, DbConnection2 conn2, JSONObject json, int type, HashMap<String, String> idName, HashMap<String, String> idUrlId) throws JSONException {
        BaseItem bm = null;
        if (type == 1) {
            JSONObject book = json.optJSONObject("book");
            if (book != null) {
                bm = parseBook(conn, book);
                // A charge-5 book stops here before anything is saved.
                if (bm == null) {
                    return null;
                }
                BookDao.getInstance().savePeriods(conn, bm.tags);
                markNeedsPay(book, bm);
                LocalDataRepository.getInstance().saveBook(conn, conn2, (BookItem) bm);
            }
        } else if (type == 2) {
            JSONObject series = json.optJSONObject("series");
            if (series != null) {
                Series s = parseSeries(conn, conn2, series);
                BookDao.getInstance().savePeriods(conn, s.tags);

                // parse series units
                LocalDataRepository.getInstance().saveWebUrls(conn, s.seriesUnits, s.id);

                // Must run before saveSeriesIfExists so that seriesTags and bookIdStr are filled
                // in when the series is stored.
                fillSeriesIdentifiers(s);
                if (LocalDataRepository.getInstance().saveSeriesIfExists(conn, s, false)) {
                    idName.put(String.valueOf(s.id), String.valueOf(s.name));
                    idUrlId.put(String.valueOf(s.id), String.valueOf(s.code));
                }
                bm = s;
            }
        }
        return bm;
    }

    /**
     * Returns null unless the status is 1 and a user object is present. The user's update time is
     * the stored preference value, not the current time that the other user loaders pass.
     */
    public static AppInfo loadUser(DbConnection conn, String jsonStr, Map<String, String> headMap) throws IOException, JSONException {
        String result = fetchPayload(headMap, jsonStr);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);
        long updateTime = AppPreferences.getUserUpdateTime();
        AppInfo user = null;
        if (status == 1) {
            JSONObject jsonUser = json.optJSONObject("user");
            if (jsonUser != null) {
                user = parseUser(jsonUser, updateTime, 1);
                AppIdentityProvider.getInstance().saveUser(conn, user);
            }
        }
        return user;
    }

    /**
     * jsonUser must not be null. The birthday arrives in seconds and is stored in milliseconds;
     * for example 631152000 becomes 631152000000. Display strings go through StringUtil.normalize,
     * but user_identifier and user_login_token are kept raw.
     */
    private static AppInfo parseUser(JSONObject jsonUser, long updateTime, int status) {
        int uid = jsonUser.optInt("user_id");
        int type = jsonUser.optInt("user_type");
        int sex = jsonUser.optInt("user_sex");
        long birthdayVal = jsonUser.optLong("user_birthday") * 1000;
        double balance = jsonUser.optDouble("balance", 0);

        String octet = jsonUser.optString("user_identifier");
        String pwd = jsonUser.optString("user_login_token");
        String nickname = StringUtil.normalize(jsonUser.optString("user_nickname"));
        String account = StringUtil.normalize(jsonUser.optString("user_account"));
        String pn = StringUtil.normalize(jsonUser.optString("user_pn"));
        String mail = StringUtil.normalize(jsonUser.optString("user_mail"));
        String portraitUrl = StringUtil.normalize(jsonUser.optString("user_logo_url"));
        int provinceId = jsonUser.optInt("user_province_id");

        return new AppInfo(uid, type, sex, birthdayVal, balance, octet, pwd, nickname, account, pn, mail, portraitUrl, provinceId, status, updateTime);
    }

    /**
     * Returns null when no user is logged in or when the status is neither 1 nor 4005. Status 4005
     * is handled as an order that is already paid: paid becomes 2 and the timestamp comes from
     * buy_time instead of timeStamp.
     */
    public static OrderResult parseOrder(DbConnection conn, String result, int userId, String nickname, int appTypeId, int companyId, String companyIdentifier, int appId, BookTag tag, String appName,
                                         String octet, String ispn, String isuid, int from, Map<String, String> headMap) throws IOException, JSONException {
        OrderResult ret = null;
        if (VVPApplication.instance.user != null) {
            String resultStr = fetchPayload(headMap, result);
            JSONObject json = parseJson(resultStr);
            int status = checkStatus(conn, json, true);
            if (status == 1 || status == 4005) {
                int paid;
                // Paid is 2 when the server reports payed 2 or when the status is 4005; every
                // other case gives 0.
                if (json.optInt("payed") == 2 || status == 4005) {
                    paid = 2;
                } else {
                    paid = 0;
                }
                Double amount = json.optDouble("price", -1);
                String orderNo = json.optString("orderNo");
                long timeStamp;
                if (status == 4005) {
                    timeStamp = json.optLong("buy_time", -1);
                } else {
                    timeStamp = json.optLong("timeStamp", -1);
                }
                int payMethod = json.optInt("payMethod", -1);
                String partnerId = json.optString("partnerId");
                String signStr = json.optString("signStr");
                String paramStr = json.optString("paramStr");

                String subject = json.optString("subject");
                String body = json.optString("body");
                String service = json.optString("service");
                String charset = json.optString("charset");
                String signType = json.optString("signType");
                String notifyUrl = json.optString("notifyUrl");
                String paymentType = json.optString("paymentType");
                String sellerId = json.optString("sellerId");
                String itBPay = json.optString("itBPay");

                String noncestr = json.optString("noncestr");
                String prepayId = json.optString("prepayId");
                String packageStr = json.optString("packageStr");

                long bp_start = json.optLong("buy_period_start", -1);
                long bp = json.optLong("buy_period", -1);
                // Chooses the entitlement window. For tags where isTypeTwo is true, the pre-sale
                // window replaces the server values unless the status is 4005. For tags where
                // isTypeOne is true, the window runs from the order timestamp for usePeriod days;
                // for example, timestamp T and usePeriod 30 give bp_start T and bp
                // PayHelper.addDays(T, 30). For all other tags the pre-sale window is used, even
                // for 4005.
                if (AppStateChecks.isTypeTwo(tag)) {
                    if (status != 4005) {
                        bp_start = tag.preSaleStart;
                        bp = tag.preSaleEnd;
                    }
                } else if (AppStateChecks.isTypeOne(tag)) {
                    if (status != 4005) {
                        bp = PayHelper.addDays(timeStamp, tag.usePeriod);
                        bp_start = timeStamp;
                    }
                } else {
                    bp_start = tag.preSaleStart;
                    bp = tag.preSaleEnd;
                }

                ret = new OrderResult(userId, nickname, appTypeId, companyId, companyIdentifier, appId, tag, appName,
                        octet, ispn, isuid, from, paid, amount, orderNo, timeStamp, bp_start, bp,
                        payMethod, partnerId, signStr, subject, body, service, charset, signType, notifyUrl, paymentType, sellerId, itBPay, noncestr, prepayId, packageStr, paramStr);
            }
        }
        return ret;
    }

    /**
     * Returns null when item_buy_company_id is not the logged-in user's companyId; addBuyItems
     * skips nulls, so those records are dropped. VVPApplication.instance.user must be set. As a
     * side effect the period tag is saved, using a fresh ContentValues for each item.
     */
    private static DownloadTask parseBuyItem(DbConnection conn, JSONObject jsonItem, int userId) {
        DownloadTask item = null;
        int buyCompanyId = jsonItem.optInt("item_buy_company_id");
        if (buyCompanyId == VVPApplication.instance.user.companyId) {
            int itemId = jsonItem.optInt("item_id");
            String itemIde = jsonItem.optString("item_identifier");
            int companyId = jsonItem.optInt("item_company_id");
            String companyIde = jsonItem.optString("item_company_identifier");
            int type = jsonItem.optInt("item_type");
            int t = AppStateChecks.normalizeType(type);
            String name = jsonItem.optString("item_name");
            String cover = jsonItem.optString("item_cover");
            String author = jsonItem.optString("item_author");
            String copyright = jsonItem.optString("item_category");
            long timestamp = jsonItem.optLong("item_buy_time", -1);
            int bookType = jsonItem.optInt("item_book_type");
            int buyPeriodId = jsonItem.optInt("item_buy_period_id");
            int buyPeriodStatus = jsonItem.optInt("item_valid_status");
            int usePeriod = jsonItem.optInt("item_valid_period");
            int isActive = jsonItem.optInt("item_is_active");
            long ble = jsonItem.optLong("item_valid_start", -1);
            long be = jsonItem.optLong("item_valid_end", -1);
            long bp_start = jsonItem.optLong("item_buy_period_start", -1);
            long bp = jsonItem.optLong("item_buy_period", -1);
            // Missing times are -1. The tag is built with status 2 and true as the final flag,
            // while parseBuyItemRecord passes false there.
            BookTag itemTag = new BookTag(buyPeriodId, itemId, t, buyPeriodStatus, usePeriod, ble, be, isActive, -1, -1, -1, -1, -1, 2, timestamp, bp_start, bp, true);
            // Validity is worked out once here from the tag and stored on the task.
            boolean isValid = PayHelper.isItemValid(itemTag);
            ContentValues cv = new ContentValues();
            BookDao.getInstance().savePeriod(conn, cv, itemTag);
            item = new DownloadTask(itemId, itemIde, companyId, companyIde, buyCompanyId, t, userId, bookType, name, 0,
                    cover, author, copyright, 0, null, timestamp, bp_start, bp, itemTag, isValid);

        }
        return item;
    }

    /**
     * Parses with hasBookDetail true, so the nested books are saved along with their period tags,
     * and passes a fixed page id.
     */
    private static Series parseSeries(DbConnection conn, DbConnection2 conn2, JSONObject json) throws JSONException {
        return parseSeriesDetail(conn, conn2, json, true, 1526448599);
    }

    /**
     * Collects the nested books, web units and period tags, and sets isBuy from
     * PayHelper.hasValidItem over the tags. hasBookDetail decides whether parseBookList saves the
     * nested books. The zero and null constructor arguments are fixed for every series.
     */
    private static Series parseSeriesDetail(DbConnection conn, DbConnection2 conn2, JSONObject json, boolean hasBookDetail, int pageId) throws JSONException {
        int seriesId = json.optInt("series_id");
        String seriesIdentifier = json.optString("series_identifier");
        int companyId = json.optInt("company_id");
        String companyIdentifier = json.optString("company_identifier");
        String name = json.optString("series_name");
        String subName = json.optString("series_short_name");
        int type = json.optInt("series_type_id");
        // The cover is chosen by screen orientation when the reply is parsed, so a parsed Series
        // keeps the orientation that was current at that moment.
        String cover = DisplayUtil.isLandscape() ? json.optString("series_cover_pad_x_url") : json.optString("series_cover_pad_y_url");
        String thumbnail = json.optString("series_thumhmail_url");
        int useTimes = json.optInt("series_use");
        double realPrice = json.optDouble("series_real_price");
        double basePrice = json.optDouble("series_base_price");
        String url = json.optString("series_url");
        String channelCoverUrl = json.optString("channel_cover_url");
        String bookAll = json.optString("book_all");
        long lastUpdateTime = json.optLong("series_update_time");
        String describe = json.optString("series_intr");
        int pageType = json.optInt("series_page_id");

        JSONArray bookArr = json.optJSONArray("book");
        JSONArray webArr = json.optJSONArray("web");
        JSONArray periodArr = json.optJSONArray("period_e_book");

        ArrayList<BookItem> bookList = parseBookList(conn, conn2, bookArr, hasBookDetail);
        ArrayList<BookPage> webList = parseWebs(conn, webArr);
        ArrayList<BookTag> periodArray = parsePeriodBooks(periodArr);
        boolean isBuy = PayHelper.hasValidItem(conn, periodArray);
        return new Series(seriesId, seriesIdentifier, companyId, companyIdentifier, name,
                type, cover, thumbnail, useTimes, realPrice, basePrice, url, channelCoverUrl, bookAll, bookList,
                0, null, 0, 0, lastUpdateTime, describe, pageType, webList, periodArray, isBuy, subName, pageId);
    }

    /**
     * needLogIn is false, so session loss is not acted on here. Returns null unless the status is
     * 1 and a Credentials object is present. The three credential strings are bundled with the
     * caller's bookPath, and any missing field becomes "".
     */
    public static PlaybackItem loadCredentials(DbConnection conn, String jsonStr, Map<String, String> headMap, String bookPath) throws IOException, JSONException {
        String result = fetchPayload(headMap, jsonStr);
        JSONObject json = parseJson(result);
        PlaybackItem item = null;
        if (checkStatus(conn, json, false) == 1) {
            JSONObject credentialJson = json.optJSONObject("Credentials");
            if (credentialJson != null) {
                String an = credentialJson.optString("AccessKeyId");
                String as = credentialJson.optString("AccessKeySecret");
                String ast = credentialJson.optString("SecurityToken");
                item = new PlaybackItem(bookPath, an, as, ast);
            }
        }
        return item;
    }

    /**
     * When containsFilePath is true, the stored course data for bookId is replaced: each table is
     * deleted and then re-inserted only if the new list is non-empty, so an empty lesson array
     * leaves those tables empty. The return value is always read back from BookDao2.queryCourse,
     * so with containsFilePath false the copy already stored is returned and the one parsed here
     * is discarded.
     */
    public static BookCatalog parseLessonBook(DbConnection conn, DbConnection2 conn2, int bookId, int bookType, boolean containsFilePath, JSONObject bookJson, long lastUpdateTime, int catalogId, String catalogName) throws JSONException {
        String bookAuthor = bookJson.optString("book_author");
        String bookCover = bookJson.optString("book_cover_url");
        int mediaProviderId = bookJson.optInt("media_provider_id");
        // A non-empty cover is rewritten as catalogName/cover/t1.jpg. For example, catalogName ""
        // and cover "abc" give "/abc/t1.jpg". An empty cover stays "".
        if (!TextUtils.isEmpty(bookCover)) {
            bookCover = catalogName + "/" + bookJson.optString("book_cover_url") + "/t1.jpg";
        }
        String bookName = bookJson.optString("book_name");
        JSONArray lessonArr = bookJson.optJSONArray("lesson");

        ArrayList<ViewerLocation> bookPageList = new ArrayList<>();
        ArrayList<MediaInfo> mediaList = new ArrayList<>();
        ArrayList<VideoTrack> ltList = new ArrayList<>();
        if (lessonArr != null && lessonArr.length() > 0) {
            parseVideoLessons(lessonArr, bookId, mediaProviderId, bookPageList, mediaList, ltList);
            // Links parent and child nodes only after every folder and file has been added to the
            // list.
            TreeUtil.linkTree(bookPageList);
        }

        // The lesson count stored on the course is the number of parsed file entries,
        // mediaList.size(), not the number of folders.
        BookCatalog bookCatalog = new BookCatalog(bookId, bookType, bookName, bookAuthor, bookCover, "", lastUpdateTime,
                catalogId, mediaList.size(), 0L, null, null, 1);
        if (containsFilePath) {
            BookDao2.getInstance().deleteCourseMenus(conn2, bookId);
            if (!bookPageList.isEmpty()) {
                BookDao2.getInstance().saveCourseMenus(conn2, bookPageList);
            }

            BookDao2.getInstance().deleteLessons(conn2, bookId);
            if (!mediaList.isEmpty()) {
                BookDao2.getInstance().saveLessons(conn2, mediaList);
            }

            BookDao2.getInstance().deleteMediaList(conn2, bookId);
            // Stored video tracks are removed for the whole book before the new ones are inserted,
            // so tracks from deleted lessons do not remain.
            VideoTrackDao.getInstance().deleteByBook(conn2, bookId);
            if (!ltList.isEmpty()) {
                VideoTrackDao.getInstance().insertAll(conn2, ltList);
            }

            BookDao2.getInstance().saveCourse(conn2, bookCatalog);
            // New lesson data drops the current user's course read record and the shelf read
            // records for this book, which means VVPApplication.instance.user must be set.
            BookDao2.getInstance().deleteCourseReadRecord(conn2, bookCatalog.id, VVPApplication.instance.user.id);
            ArrayList<Integer> bookIdlist = new ArrayList<>();
            bookIdlist.add(bookCatalog.id);
            LocalDataRepository.getInstance().clearReadRecords(conn, bookIdlist);
        }
        return BookDao2.getInstance().queryCourse(conn2, bookId);
    }

    /**
     * Gives null unless the book is a special course. The course tables are rewritten when no
     * update time has been stored (0 or less) or when the book's date is newer; for example,
     * stored 100 and date 150 rewrite, while stored 150 and date 150 do not. Download info is
     * deleted only in the rewrite case.
     */
    private static BookCatalog parseBookViewer(DbConnection conn, DbConnection2 conn2, BookItem bookItem, JSONObject bookJson) throws JSONException {
        BookCatalog bCatalog = null;
        if (AppStateChecks.isSpecialCourse(bookItem)) {
            long bte = BookDao2.getInstance().getCourseUpdateTime(conn2, bookItem.id);
            boolean containsFilePath = bte <= 0 || bookItem.date > bte;
            if (containsFilePath) {
                DownloadInfoDao.getInstance().deleteInfo(conn2, bookItem.id);
            }
            String catalogName = "";
            bCatalog = parseLessonBook(conn, conn2, bookItem.id, bookItem.flag, containsFilePath, bookJson, -1, bookItem.readStatus, catalogName);
        }
        return bCatalog;
    }

    /**
     * Public form of fetchPayload that takes the body first and the headers second.
     */
    public static String fetchDecoded(String body, Map<String, String> headerFields) throws IOException {
        return fetchPayload(headerFields, body);
    }

    /**
     * Builds a comma-separated id list with no trailing comma; ids 4, 9 and 12 give "4,9,12", and
     * an empty list gives "".
     */
    private static String joinBookIds(ArrayList<BookItem> listBook) {
        StringBuilder sb = new StringBuilder();
        for (BookItem item : listBook) {
            sb.append(item.id).append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * A body containing "<div>" is treated as an HTML error page and raises IOException before any
     * decoding. The headers are looked up by exact key, and an absent header passes null on. The
     * value RequestFactory.signWithTimestamp builds from X-NO, X-TS, X-APPID and X-UID goes to
     * DemoTool.socialEJinx together with the body, and the result is passed through
     * DecodeHelper.decode and inflate.
     */
    static String fetchPayload(Map<String, String> headerFields, String body) throws IOException {
        if (body.contains("<div>")) {
            throw new IOException("service error");
        }

        String secret = headerFields.get("X-NO");
        String fingerprint = headerFields.get("X-UID");

        // decrypt the body, then base-decode and inflate it
        String payload = DemoTool.socialEJinx(RequestFactory.signWithTimestamp(secret, headerFields.get("X-TS"), headerFields.get("X-APPID"), fingerprint), body);
        return inflate(DecodeHelper.decode(payload));
    }

    /**
     * For type 3 the code joins service_type and accessory_url with a fixed separator, or is ""
     * when there is no service object. Other types use code_str. A non-empty code later counts as
     * a QR code in parseMessages and collectDownloadItem.
     */
    private static String getCodeString(JSONObject jsonPage, int type) {
        String code;
        if (type == 3) {
            JSONObject service = jsonPage.optJSONObject("service");
            if (service != null) {
                code = service.optString("service_type") + "&qiuheti&" + service.optString("accessory_url");
            } else {
                code = "";
            }
        } else {
            code = jsonPage.optString("code_str");
        }
        return code;
    }

    /**
     * Inflates the zlib stream from the bytes it was given, one byte at a time, into a buffer that
     * starts at 512 bytes and grows as needed. The text is decoded with
     * ByteArrayOutputStream.toString, which uses the platform default charset. A corrupt stream
     * raises an IOException subclass from InflaterInputStream.
     */
    private static String inflate(byte[] bytes) throws IOException {
        byte[] bytesVal = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, bytesVal, 0, bytes.length);
        bytesVal[bytes.length] = 0;
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        InflaterInputStream iis = new InflaterInputStream(bin);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
        int b;
        while ((b = iis.read()) != -1) {
            bos.write(b);
        }
        bos.close();
        return bos.toString();
    }

    /**
     * Parses and then saves under the refresh type before returning the list. Any activation
     * follow-up started inside parseMessages may still change these announcements later.
     */
    public static ArrayList<Announcement> loadMessages(DbConnection conn, DbConnection2 conn2, String jsonStr, boolean hasBookDetail, int refreshType, int refreshFrom) throws JSONException {
        ArrayList<Announcement> listAnnouncement = parseMessages(conn, conn2, jsonStr, hasBookDetail, refreshType, refreshFrom);
        LocalDataRepository.getInstance().saveMessages(conn, listAnnouncement, refreshType);
        return listAnnouncement;
    }

    /**
     * Always parses with detail, so the books and their period tags are saved.
     */
    private static ArrayList<BookItem> parseBooks(DbConnection conn, DbConnection2 conn2, JSONArray arrJsonBook) throws JSONException {
        return parseBookList(conn, conn2, arrJsonBook, true);
    }

    /**
     * Series are parsed without saving their nested books. channelCoverUrls gets exactly one entry
     * per kept series, in the same order as the result list, so the two lists can be matched by
     * index.
     */
    private static ArrayList<Series> parseSeriesList(DbConnection conn, DbConnection2 conn2, JSONArray arrJsonSeries, ArrayList<String> channelCoverUrls, int pageId) throws JSONException {
        ArrayList<Series> listSeries = new ArrayList<>();
        if (arrJsonSeries != null) {
            int len = arrJsonSeries.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jsonSeries = arrJsonSeries.optJSONObject(i);
                    if (jsonSeries != null) {
                        Series s = parseSeriesDetail(conn, conn2, jsonSeries, false, pageId);
                        fillSeriesIdentifiers(s);
                        listSeries.add(s);
                        channelCoverUrls.add(s.channelCover);
                    }
                }
            }
        }
        return listSeries;
    }

    /**
     * Skips entries that parse to null, which are charge-5 books. When hasDetail is true and the
     * array is non-empty, the books are saved first and their period tags afterwards, even if
     * every entry was skipped. The tags are written inside one transaction that is marked
     * successful only after every savePeriods call returns; endTransaction runs in finally either
     * way.
     */
    private static ArrayList<BookItem> parseBookList(DbConnection conn, DbConnection2 conn2, JSONArray arrJsonBook, boolean hasDetail) throws JSONException {
        ArrayList<BookItem> listBook = new ArrayList<>();
        if (arrJsonBook != null) {
            int len = arrJsonBook.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jsonBook = arrJsonBook.getJSONObject(i);
                    if (jsonBook != null) {
                        BookItem item = parseBook(conn, jsonBook);
                        if (item != null) {
                            listBook.add(item);
                        }
                    }
                }
                if (hasDetail) {
                    LocalDataRepository.getInstance().saveBooks(conn, conn2, listBook);
                    // update book record
                    try {
                        conn.beginTransaction();
                        for (BookItem bi : listBook) {
                            BookDao.getInstance().savePeriods(conn, bi.tags);
                        }
                        conn.setTransactionSuccessful();
                    } finally {
                        conn.endTransaction();
                    }
                }
            }
        }
        return listBook;
    }

    /**
     * Returns the keywords in server order, or an empty list on any other status.
     * deleteByKeysAsync is called with whatever list resulted, including an empty one after a
     * failure. Refresh slot 6 is stamped only on success. getJSONObject throws if an entry is not
     * an object.
     */
    public static ArrayList<String> loadKeywords(DbConnection conn, String jsonStr) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, true);
        ArrayList<String> list = new ArrayList<>();
        if (status == 1) {
            AppIdentityProvider.getInstance().updateRefreshTime(conn, 6);
            JSONArray arr = json.optJSONArray("keyword");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String text = obj.optString("keyword_text");
                    list.add(text);
                }
            }
        }
        DbTaskRunner.deleteByKeysAsync(list);
        return list;
    }

    /**
     * Keeps the server order and calls parseWeb for each object; parseWeb looks up the liked state
     * in the database for every entry.
     */
    private static ArrayList<BookPage> parseWebs(DbConnection conn, JSONArray arrJsonWeb) throws JSONException {
        ArrayList<BookPage> listWeb = new ArrayList<>();
        if (arrJsonWeb != null) {
            int len = arrJsonWeb.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jsonWeb = arrJsonWeb.getJSONObject(i);
                    if (jsonWeb != null) {
                        BookPage webBook = parseWeb(conn, jsonWeb);
                        listWeb.add(webBook);
                    }
                }
            }
        }
        return listWeb;
    }

    /**
     * Each tag is visible only when is_active is 1; for example, is_active 0 sets the final flag
     * to false. The paid status defaults to 1 and missing buy times default to -1, while missing
     * pre-sale times default to 0.
     */
    private static ArrayList<BookTag> parsePeriodBooks(JSONArray periodArr) {
        ArrayList<BookTag> periodArray = new ArrayList<>();
        if (periodArr != null) {
            int len = periodArr.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jsonSubPeriod = periodArr.optJSONObject(i);
                    int id = jsonSubPeriod.optInt("id");
                    int itemId = jsonSubPeriod.optInt("item_id");
                    int type = jsonSubPeriod.optInt("item_type");
                    int t = AppStateChecks.normalizeType(type);
                    int isActive = jsonSubPeriod.optInt("is_active");
                    int periodStatus = jsonSubPeriod.optInt("use_period_status");
                    int usePeriod = jsonSubPeriod.optInt("use_period");
                    long preSaleStart = jsonSubPeriod.optLong("pre_sale_start");
                    long preSaleEnd = jsonSubPeriod.optLong("pre_sale_end");

                    int status = jsonSubPeriod.optInt("payed", 1);
                    long buyTime = jsonSubPeriod.optLong("buy_time", -1);
                    long bp_start = jsonSubPeriod.optLong("buy_period_start", -1);
                    long bp = jsonSubPeriod.optLong("buy_period", -1);

                    boolean hidden = isActive != 1;

                    BookTag subPeriod = new BookTag(id, itemId, t, periodStatus, usePeriod, preSaleStart, preSaleEnd, isActive,
                            -1, -1, -1, -1, -1, status, buyTime, bp_start, bp, !hidden);
                    periodArray.add(subPeriod);
                }
            }
        }
        return periodArray;
    }

    /**
     * Only children with a non-zero open_book_count are kept. parentID links each child to the
     * top-level category that holds it. A null array gives an empty list.
     */
    private static ArrayList<CatalogItem> parseChildCategories(JSONArray arrChildCategory, int parentID, int channelType,
                                                               int channelId, String channelName, int companyId, String companyCode) {
        ArrayList<CatalogItem> listCatalogItem = new ArrayList<>();
        if (arrChildCategory != null) {
            for (int j = 0; j < arrChildCategory.length(); j++) {
                JSONObject childCate = arrChildCategory.optJSONObject(j);
                if (childCate != null) {
                    int categoryID = childCate.optInt("category_id");
                    String categoryText = childCate.optString("category_text");
                    int bookCount = childCate.optInt("book_count");
                    int childOrder = childCate.optInt("child_order");
                    int openBookCount = childCate.optInt("open_book_count");

                    if (openBookCount != 0) {
                        CatalogItem cate = new CatalogItem(categoryID, channelId, channelName, companyId, companyCode, parentID, categoryText, bookCount, childOrder, openBookCount, channelType);
                        listCatalogItem.add(cate);
                    }
                }
            }
        }
        return listCatalogItem;
    }

    /**
     * When the cat object exists, its categories are parsed and the category type preference is
     * reset to 2. A missing object gives an empty list and leaves the preference alone.
     */
    private static ArrayList<Catalog> parseCategoryList(JSONObject jsonCategoryPart, int channelType, int channelId,
                                                        String channelName, int cp, String cpk) throws JSONException {
        ArrayList<Catalog> listCatalog = new ArrayList<>();
        if (jsonCategoryPart != null) {
            parseCategories(jsonCategoryPart, listCatalog, channelType, channelId, channelName, cp, cpk);
            AppPreferences.resetCategoryType(2);
        }
        return listCatalog;
    }

    /**
     * The JSONObject constructor throws JSONException for text that is not a JSON object. Every
     * successful parse also updates the stored server time when the reply has a non-zero "time"
     * field.
     */
    static JSONObject parseJson(String result) throws JSONException {
        String s = identity(result);
        JSONObject json = new JSONObject(s);
        applyServerTime(json);
        return json;
    }

    /**
     * Runs only until AppPreferences records that device ids exist. Each file gets the MD5 of its
     * own random UUID, so the internal and external ids differ. The flag is set last, so if a
     * write throws IOException the next call tries again.
     */
    public static void ensureDeviceIds() throws IOException {
        if (!AppPreferences.hasDeviceIds()) {
            StatsFileUtil.writeStringToFile(HashUtil.getStringMd5(UUID.randomUUID().toString()), FileCacheUtil.getSystemInfoFile());
            StatsFileUtil.writeStringToFile(HashUtil.getStringMd5(UUID.randomUUID().toString()), FileCacheUtil.getExternalSystemInfoFile());
            AppPreferences.setDeviceIdsCreated();
        }
    }

    /**
     * Only acts for status 1 or 4005 and an index that points inside the list. For a book item
     * (itemType 1) whose series was already bought (2) it locks the item instead of marking it
     * purchased.
     */
    private static void markPurchased(int status, String code,
                                      ArrayList<Announcement> list,
                                      HashMap<String, Integer> indexPair,
                                      int isExistBuySeries) {
        if (list != null && indexPair != null
                && (status == 1 || status == 4005)) {
            // The keys are the annImage values that collectDownloadItem stored together with the
            // announcement's index in the same list.
            Integer index = indexPair.get(code);
            boolean indexValid = index != null && index >= 0 && index < list.size();
            if (indexValid) {
                Announcement a = list.get(index);
                boolean hasItem = a.annItem != null && a.owner != null;
                if (hasItem) {
                    // The owner's purchase state is set to 2 before the lock check, so a locked
                    // book is still recorded as owned.
                    a.owner.purchaseState = 2;
                    if (a.annItem.itemType == 1
                            && isExistBuySeries == 2) {
                        a.annItem.checked = true;
                    } else {
                        PayHelper.markPurchased(a.annItem, a.owner);
                    }
                }
            }
        }
    }

    /**
     * Reloads the stored user and clears the user data. If an SQLException occurs, the app falls
     * back to the anonymous placeholder user from setCurrentUser. The kicked broadcast is sent in
     * both cases.
     */
    private static void resetSession(DbConnection conn) {
        try {
            if (false) {
                throw (SQLException) null;
            }
            refreshLocalData(conn);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            setCurrentUser(null);
        }
        BroadcastSender.sendKickedBroadcast();
    }

    /**
     * Service types -1 and 6 do not get a bookmark record, but their web URL is still saved. When
     * called from saveServiceInfo, appTypeId holds the signed status, which is -1 when absent, and
     * that value also sets webListChanged.
     */
    private static void saveWebRecord(DbConnection conn, int webAppID, int appTypeId, long cfTime, BookPage webBook) {
        if (webBook.serviceType != -1 &&
                webBook.serviceType != 6) {
            ContentValues cv = new ContentValues();
            Bookmark bookmark = new Bookmark(webBook.serviceId, webAppID,
                    webBook.title, cfTime, webBook.summary, webBook.url, appTypeId, webBook.serviceType);
            LocalDataRepository.getInstance().updateServiceRecord(conn, webAppID, cv, bookmark);
            if (appTypeId == -1) {
                VVPApplication.instance.webListChanged = true;
            }
        }
        LocalDataRepository.getInstance().saveWebUrl(conn, webBook);
    }

    /**
     * Only reorders the arguments for AppIdentityProvider.saveAppConfig.
     */
    private static void saveService(DbConnection conn, int type, int companyId, String companyCode, String appCode, String currency, String hideAdUrl, String closeAdUrl) {
        AppIdentityProvider.getInstance().saveAppConfig(conn, type, appCode, companyId, companyCode, currency, hideAdUrl, closeAdUrl);
    }

    /**
     * Parsing with detail saves the books. The detail broadcast is sent only when at least one
     * book survived parsing.
     */
    public static void checkBooks(DbConnection conn, DbConnection2 conn2, String result) throws JSONException {
        JSONObject json = parseJson(result);
        if (checkStatus(conn, json, true) == 1) {
            JSONArray jaRecentBooks = json.optJSONArray("book");
            // save book records
            ArrayList<BookItem> listBook = parseBooks(conn, conn2, jaRecentBooks);
            if (!listBook.isEmpty()) {
                BroadcastSender.sendGetBookDetail();
            }
        }
    }

    /**
     * A null array saves nothing. An empty array still reaches saveChannels, with an empty list.
     * Each channel carries its parsed categories, its series and the cover URLs collected from
     * those series. channel_show_num defaults to 1; the split and count fields default to 0.
     */
    private static void saveChannels(DbConnection conn, DbConnection2 conn2, JSONArray arrChannel, int appID, int appType) throws JSONException {
        if (arrChannel != null) {
            int len = arrChannel.length();
            ArrayList<Channel> listChannel = new ArrayList<>();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject jsonChannel = arrChannel.optJSONObject(i);
                    if (jsonChannel != null) {
                        int channelId = jsonChannel.optInt("channel_id");
                        int companyId = jsonChannel.optInt("company_id");
                        String companyCode = jsonChannel.optString("company_identifier");
                        String appCode = jsonChannel.optString("app_identifier");
                        int channelType = jsonChannel.optInt("channel_type_id");
                        String name = jsonChannel.optString("channel_name");
                        int showType = jsonChannel.optInt("channel_show_type");
                        int displayInFrontShop = jsonChannel.optInt("channel_show_in_client");
                        int order = jsonChannel.optInt("channel_order");
                        String bookIds = jsonChannel.optString("series_all");
                        String channelCode = jsonChannel.optString("channel_identifier");
                        int seriesGroupSize = jsonChannel.optInt("channel_show_num", 1);
                        int embeddedSeriesRowPlacementPhone = jsonChannel.optInt("phone_top_split");
                        int embeddedSeriesVerticalRowPlacementPad = jsonChannel.optInt("s_pad_top_split");
                        int embeddedSeriesHorizontalRowPlacementPad = jsonChannel.optInt("h_pad_top_split");
                        int dataSeriesRowPlacementPhone = jsonChannel.optInt("phone_inside_split");
                        int dataSeriesVerticalRowPlacementPad = jsonChannel.optInt("s_pad_inside_split");
                        int dataSeriesHorizontalRowPlacementPad = jsonChannel.optInt("h_pad_inside_split");
                        String secondChannelName = jsonChannel.optString("second_channel_name");
                        int viewCount = jsonChannel.optInt("view_count");
                        int viewCountStatus = jsonChannel.optInt("view_count_status");
                        int showStyle = jsonChannel.optInt("show_style");

                        // Categories come from the optional cat object and series from the series
                        // array; both give empty lists when absent.
                        JSONArray channelSeriesArr = jsonChannel.optJSONArray("series");
                        JSONObject jsonCategoryPart = jsonChannel.optJSONObject("cat");
                        ArrayList<Catalog> listCatalog = parseCategoryList(jsonCategoryPart, channelId, appType, appCode, companyId, companyCode);
                        ArrayList<String> channelCoverUrls = new ArrayList<>();
                        ArrayList<Series> listSeries = parseSeriesList(conn, conn2, channelSeriesArr, channelCoverUrls, appType);
                        Channel channel = new Channel(channelId, channelType, seriesGroupSize, name, showType, order, displayInFrontShop, channelCode,
                                bookIds, appID, listSeries, channelCoverUrls, embeddedSeriesRowPlacementPhone,
                                embeddedSeriesVerticalRowPlacementPad, embeddedSeriesHorizontalRowPlacementPad,
                                dataSeriesRowPlacementPhone, dataSeriesVerticalRowPlacementPad, dataSeriesHorizontalRowPlacementPad,
                                secondChannelName, viewCount, viewCountStatus, showStyle, listCatalog, companyId, companyCode, appType, appCode);
                        listChannel.add(channel);
                    }
                }
            }
            LocalDataRepository.getInstance().saveChannels(conn, conn2, listChannel, appID, appType);
        }
    }

    /**
     * Does nothing when qrResult is null. The first tag whose id matches itemPeriodId becomes the
     * result, unless a result was already set. Validity is true for a book (itemType 1) whose
     * series has been bought (2); otherwise it comes from PayHelper.hasValidItem over all the
     * collected tags. When no tag matches, validity is left unchanged.
     */
    private static void applyPurchaseFlags(DbConnection conn, QRResult qrResult, ArrayList<DownloadTask> bookList, int itemPeriodId, int isExistBuySeries) {
        if (qrResult != null) {
            ArrayList<BookTag> buyItems = new ArrayList<>();
            for (DownloadTask buyItem : bookList) {
                buyItems.add(buyItem.taskOwner);
                if (qrResult.resultItem == null && buyItem.taskOwner.id == itemPeriodId) {
                    qrResult.resultItem = buyItem.taskOwner;
                }
            }
            if (qrResult.resultItem != null) {
                if (qrResult.itemType == 1 && isExistBuySeries == 2) {
                    qrResult.resultValid = true;
                } else {
                    qrResult.resultValid = PayHelper.hasValidItem(conn, buyItems);
                }
            }
        }
    }

    /**
     * Stamps refresh slot 7, then for each series stores the full book-id list and the ids that
     * the local copy does not hold yet. Series ids are looked up in the caller's SparseArray; an
     * unknown id gives null, which keeps the new count at 0. getJSONArray throws when book_ids is
     * missing. Names for changed known series are uploaded once after the loop.
     */
    public static void syncSeriesBooks(DbConnection conn, String result, SparseArray<Series> seriesArray) throws JSONException {
        JSONObject json = parseJson(result);
        if (checkStatus(conn, json, true) == 1) {
            AppIdentityProvider.getInstance().updateRefreshTime(conn, 7);
            JSONArray resultArr = json.optJSONArray("result");
            if (resultArr != null) {
                int len = resultArr.length();
                if (len != 0) {
                    HashMap<String, String> idNames = new HashMap<>();
                    HashMap<String, String> idTitles = new HashMap<>();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = resultArr.optJSONObject(i);
                        if (item != null) {
                            int seriesId = item.optInt("series_id");
                            String thumbnail = item.optString("thumbnail");
                            JSONArray bookIdArr = item.getJSONArray("book_ids");
                            Series series = seriesArray.get(seriesId);
                            int newCount = 0;
                            StringBuilder builder = new StringBuilder();
                            ArrayList<String> newBookIds = new ArrayList<>();
                            if (bookIdArr != null) {
                                int bookLen = bookIdArr.length();
                                newCount = 0;
                                for (int j = 0; j < bookLen; j++) {
                                    String bookId = bookIdArr.optString(j);
                                    if (!TextUtils.isEmpty(bookId)) {
                                        builder.append(bookId).append(",");
                                        // count books the local series does not hold yet
                                        if (series != null && !series.seriesTags.contains(bookId)) {
                                            newCount++;
                                            newBookIds.add(bookId);
                                        }
                                    }
                                }
                            }
                            String bookIds = "";
                            int builderLen = builder.length();
                            // Drops the trailing comma, so the ids above become "1,2,3". An empty
                            // list stays "".
                            if (builderLen > 0) {
                                builderLen--;
                                builder.deleteCharAt(builderLen);
                                bookIds = builder.toString();
                            }
                            if (LocalDataRepository.getInstance().updateSeriesTags(conn, seriesId, thumbnail, false, bookIds, newCount, newBookIds)
                                    && series != null) {
                                idNames.put(String.valueOf(seriesId), String.valueOf(series.name));
                                idTitles.put(String.valueOf(seriesId), String.valueOf(series.code));
                            }
                        }
                    }
                    if (!idNames.isEmpty() && !idTitles.isEmpty()) {
                        DataWorker.uploadFormAsync(idNames, idTitles);
                    }
                }
            }
        }
    }

    /**
     * Any item whose series has been bought (2) is marked as checked, whatever its type.
     */
    private static void applySeriesLock(BaseItem baseItem, int isExistBuySeries) {
        boolean isSeriesLock = isExistBuySeries == 2;
        if (isSeriesLock)
            baseItem.checked = true;
    }

    /**
     * A null user is replaced by a placeholder with id 0 whose birthday and update time are the
     * current time. The field is assigned before applyUser, so code reached from applyUser already
     * sees the new user.
     */
    private static void setCurrentUser(AppInfo user) {
        if (user == null) {
            long updateTime = System.currentTimeMillis();
            user = new AppInfo(0, 2, 1, updateTime, 0,
                    "", "", "", "", "", "", "", 1, 1, updateTime);
        }
        VVPApplication.instance.user = user;
        VVPApplication.instance.applyUser(user);
    }

    /**
     * bookIdStr comes from book_all. When that is empty it is built from the parsed books; for
     * example, books 4 and 9 give "4,9". seriesTags is replaced only when an id string exists, so
     * a series with neither keeps the tags it already had.
     */
    private static void fillSeriesIdentifiers(Series s) {
        if (TextUtils.isEmpty(s.bookIdStr) && !s.bookList.isEmpty()) {
            s.bookIdStr = joinBookIds(s.bookList);
        }
        if (!TextUtils.isEmpty(s.bookIdStr)) {
            s.seriesTags = BookDao.getInstance().splitIds(s.bookIdStr);
        }
    }

    /**
     * Adds one track for each info entry. A width and height of 0 mark an audio track. The format
     * is 1 for m3u8, compared case-insensitively, and 2 for anything else. Quality comes from
     * VideoTrack.parseQuality. duration is the lesson play time in milliseconds. getJSONObject
     * throws if an entry is not an object.
     */
    private static void parseVideoInfo(ArrayList<VideoTrack> ltList, JSONArray jsonArray, int providerId, int bookId, String vid, long duration) throws JSONException {
        if (jsonArray != null) {
            int len = jsonArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String fileFormat = jsonObject.optString("fm");
                long fileSize = jsonObject.optLong("sz");
                String definition = jsonObject.optString("df");
                int width = jsonObject.optInt("w");
                int height = jsonObject.optInt("h");
                int encFmt = jsonObject.optInt("enc");

                boolean isAudio = width == 0 && height == 0;
                int ff = fileFormat.equalsIgnoreCase("m3u8") ? 1 : 2;
                int dfti = VideoTrack.parseQuality(definition);

                VideoTrack playBackInfo = new VideoTrack(providerId, bookId, vid, isAudio, ff, fileSize, dfti, duration, width, height, 1, encFmt);

                ltList.add(playBackInfo);
            }
        }
    }

    /**
     * Sends the collected name maps and, when any announcement carried a book or series, the
     * purchase broadcast. The activation request goes out only when at least one QR code was
     * collected. The callback captures listAnnouncement and indexPair, so it marks the same
     * announcement objects that parseMessages returned.
     */
    private static void collectDownloads(ArrayList<Announcement> listAnnouncement,
                                         boolean allPayed,
                                         StringBuilder builder,
                                         HashMap<String, Integer> indexPair,
                                         HashMap<String, String> seriesIdNames,
                                         HashMap<String, String> seriesIdTitles,
                                         HashMap<String, String> bookIdNames,
                                         HashMap<String, String> bookIdTitles) throws JSONException {
        if (!bookIdNames.isEmpty() && !bookIdTitles.isEmpty()) {
            DataWorker.submitFormAsync(bookIdNames, bookIdTitles);
        }
        if (!seriesIdNames.isEmpty() && !seriesIdTitles.isEmpty()) {
            DataWorker.uploadFormAsync(seriesIdNames, seriesIdTitles);
        }
        if (allPayed) {
            BroadcastSender.sendGotPurchase();
        }

        if (builder.length() > 0) {
            // Removes the trailing comma left by collectDownloadItem; for example "a,b," becomes
            // "a,b".
            builder.deleteCharAt(builder.length() - 1);
            try {
                if (false) {
                    throw (UnsupportedEncodingException) null;
                }
                ServerApi.requestActivate(builder.toString(), new ResponseCallback() {
                    @Override
                    public void onSuccess(String result, Map<String, String> headMap) {

                        // The callback does not receive a connection, so it takes one from
                        // DbConnectionManager and releases it in finally.
                        DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                        try {
                            // Parses in non-scan mode with no QR result. -11111 means at least one
                            // code came back with status 1 or 4005, which makes
                            // PayHelper.syncPurchases run for the current user.
                            int status = parseBuyStatus(conn, result, null, false, listAnnouncement, indexPair, headMap);
                            if (status == -11111) {
                                PayHelper.syncPurchases(VVPApplication.instance.user.id);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        } finally {
                            DbConnectionManager.getInstance().closeDatabase();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Keeps only folder and file entries. nodeOrder counts every kept node starting at 1.
     * fileOrder counts files only, and a folder node records how many files came before it; for
     * example, folder, file, file, folder give node orders 1 to 4 and file orders 0, 1, 2, 2.
     * Folders use fileId -1 and files use folderId -1.
     */
    private static void parseVideoLessons(JSONArray lessonArr, int bookId, int mediaProviderId, ArrayList<ViewerLocation> nodeList,
                                          ArrayList<MediaInfo> mediaList, ArrayList<VideoTrack> trackList) throws JSONException {
        int nodeOrder = 0;
        int fileOrder = 0;
        for (int i = 0; i < lessonArr.length(); i++) {
            JSONObject lesson = lessonArr.optJSONObject(i);
            if (lesson != null) {
                String isType = lesson.optString("is_type");
                if (isType != null && (isType.equals("folder") || isType.equals("file"))) {
                    int parentId = lesson.optInt("parent_id", 0);
                    int levelNum = lesson.optInt("level_num", 0);
                    int fileId;
                    int folderId;
                    int nodeType;
                    String folderName;
                    if (isType.equals("folder")) {
                        fileId = -1;
                        folderId = lesson.optInt("id");
                        nodeType = 1;
                        folderName = lesson.optString("name");
                    } else {
                        fileId = lesson.optInt("id");
                        int hasSubtitle = lesson.optInt("has_subtitle");
                        String lessonName = StringUtil.normalize(lesson.optString("name"));
                        // Play time arrives in seconds and is stored in milliseconds, so 90
                        // becomes 90000.
                        int playTime = lesson.optInt("lesson_play_time") * 1000;
                        long lessonSize = lesson.optLong("lesson_size");
                        int height = lesson.optInt("lesson_height");
                        int width = lesson.optInt("lesson_width");
                        JSONObject fileJson = lesson.optJSONObject("lesson_file_url");
                        int lessonType = lesson.optInt("lesson_type");
                        int mediaFlag = 0;
                        String subtitleUrl = "";
                        String imageUrl = "";
                        String vid = "";
                        String fileUrl;
                        // For providers that MediaInfo.isValidTrack rejects, the media is a direct
                        // URL chosen by lesson type: 2 is audio and gets media flag 4, 3 is video,
                        // and any other type gets empty URLs. For accepted providers, the media is
                        // a vid with parsed tracks and an empty file URL.
                        if (!MediaInfo.isValidTrack(mediaProviderId)) {
                            if (lessonType == 2) {
                                fileUrl = fileJson.optString("audio_file_url");
                                if (hasSubtitle == 1) {
                                    subtitleUrl = fileJson.optString("audio_subtitle_url");
                                }
                                mediaFlag = 4;
                            } else if (lessonType == 3) {
                                fileUrl = fileJson.optString("vidio_file_url");
                                imageUrl = fileJson.optString("vidio_image_url");
                                if (hasSubtitle == 1) {
                                    subtitleUrl = fileJson.optString("vidia_subtitle_url");
                                } else {
                                    subtitleUrl = "";
                                }
                            } else {
                                subtitleUrl = "";
                                fileUrl = "";
                            }
                        } else {
                            vid = fileJson.optString("vid");
                            imageUrl = fileJson.optString("vidio_image_url");
                            subtitleUrl = hasSubtitle == 1 ? fileJson.optString("audio_subtitle_url") : "";
                            ArrayList<VideoTrack> lessonTracks = new ArrayList<>();
                            parseVideoInfo(lessonTracks, fileJson.optJSONArray("info"), mediaProviderId, bookId, vid, playTime);
                            // The tracks are sorted before first, and the selected track's
                            // size replaces lesson_size.
                            VideoTrack.sortList(lessonTracks);
                            VideoTrack firstTrack = VideoTrack.first(lessonTracks);
                            // When no track parsed, the lesson_size from the reply is kept.
                            if (firstTrack != null) lessonSize = firstTrack.fileSize;
                            trackList.addAll(lessonTracks);
                            fileUrl = "";
                        }
                        fileOrder++;
                        mediaList.add(new MediaInfo(fileId, bookId, lessonType, fileOrder, lessonName, fileUrl, subtitleUrl, hasSubtitle, playTime,
                                lessonSize, 0, mediaFlag, 0, 0, width, height, mediaProviderId, vid, null, null, imageUrl));
                        nodeType = 2;
                        folderId = -1;
                        folderName = "";
                    }
                    nodeOrder++;
                    nodeList.add(new ViewerLocation(bookId, parentId, folderId, folderName, levelNum, nodeOrder, nodeType, fileId, fileOrder));
                }
            }
        }
    }

    /**
     * Works on the last announcement in the list, and only on types 1 and 2 that have an item. A
     * QR announcement whose owner is in purchase state 1 adds its annImage to the activation list
     * together with its index. QR or bookshelf announcements also get a synchronous book record. A
     * return value of -66666 adds the item to the book maps (type 1) or the series maps (type 2).
     */
    private static void collectDownloadItem(DbConnection conn, ArrayList<Announcement> listAnnouncement, HashMap<String, String> seriesIdNames, HashMap<String, String> seriesIdTitles, HashMap<String, String> bookIdNames, HashMap<String, String> bookIdTitles, int isFromBook, boolean containsBuyRecords, StringBuilder builder, HashMap<String, Integer> indexPair) {
        if (!listAnnouncement.isEmpty()) {
            int index = listAnnouncement.size() - 1;
            Announcement a = listAnnouncement.get(index);
            boolean isBookItem = a.annType == 1
                    || a.annType == 2;
            if (isBookItem && a.annItem != null) {
                if (containsBuyRecords && a.owner != null && a.owner.purchaseState == 1) {
                    builder.append(a.annImage).append(',');
                    indexPair.put(a.annImage, index);
                }
                if (containsBuyRecords || isFromBook == 1) {
                    // Type 1 is saved with record kind 1 and type 2 with record kind 2; the same
                    // value then chooses which pair of maps is filled.
                    int p = a.annType == 1
                            ? 1
                            : 2;
                    long count = DbTaskRunner.saveBookRecordSync(conn, VVPApplication.instance.user.id,
                            a.annItem.id, p, a.annItem.rank,
                            a.annItem.code, a.annItem.name,
                            null, false);
                    if (count == -66666) {
                        if (p == 1) {
                            bookIdNames.put(String.valueOf(a.annItem.id), String.valueOf(a.annItem.name));
                            bookIdTitles.put(String.valueOf(a.annItem.id), String.valueOf(a.annItem.code));
                        } else if (p == 2) {
                            seriesIdNames.put(String.valueOf(a.annItem.id), String.valueOf(a.annItem.name));
                            seriesIdTitles.put(String.valueOf(a.annItem.id), String.valueOf(a.annItem.code));
                        }
                    }
                }
            }
        }
    }

    /**
     * isPeriod chooses parseBuyItemRecord or the company-filtered parseBuyItem. Both save the
     * period tag as a side effect. Duplicates are found with DownloadTask.equals through contains,
     * which costs quadratic time on long lists.
     */
    private static void addBuyItems(DbConnection conn, ArrayList<DownloadTask> bookList, JSONArray packetBuyList, int userId, boolean isPeriod) throws JSONException {
        if (packetBuyList != null) {
            int len = packetBuyList.length();
            for (int j = 0; j < len; j++) {
                JSONObject packetBuyItem = packetBuyList.getJSONObject(j);
                DownloadTask item = isPeriod ? parseBuyItemRecord(conn, packetBuyItem, userId) : parseBuyItem(conn, packetBuyItem, userId);
                if (item != null && !bookList.contains(item)) {
                    bookList.add(item);
                }
            }
        }
    }

    /**
     * Uses the company-filtered parser. updateShelfItems fills the four maps, which are uploaded
     * only when both maps of a pair are non-empty. Buy records and user records are then written,
     * and the purchase broadcast is sent even when nothing was parsed.
     */
    private static void saveBuyItems(DbConnection conn, JSONArray recordJson, int userId) throws JSONException {
        ArrayList<DownloadTask> bookList = new ArrayList<>();
        addBuyItems(conn, bookList, recordJson, userId, false);

        HashMap<String, String> bookIdNames = new HashMap<>();
        HashMap<String, String> seriesIdNames = new HashMap<>();
        HashMap<String, String> bookIdTitles = new HashMap<>();
        HashMap<String, String> seriesIdTitles = new HashMap<>();

        LocalDataRepository.getInstance().updateShelfItems(conn, bookIdNames, bookIdTitles, seriesIdNames, seriesIdTitles, bookList);

        if (!bookIdNames.isEmpty() && !bookIdTitles.isEmpty()) {
            DataWorker.submitFormAsync(bookIdNames, bookIdTitles);
        }

        if (!seriesIdNames.isEmpty() && !seriesIdTitles.isEmpty()) {
            DataWorker.uploadFormAsync(seriesIdNames, seriesIdTitles);
        }

        // update book record
        BookDao.getInstance().saveBuyRecords(conn, bookList);
        BookDao.getInstance().updateUserRecords(conn, userId);

        BroadcastSender.sendGotPurchase();
    }

    /**
     * A time of 0, or a missing field, leaves the stored server time alone. Otherwise the value
     * goes to both the preference and the live application field.
     */
    private static void applyServerTime(JSONObject json) {
        long time = json.optLong("time");
        if (time != 0L) {
            AppPreferences.setServerTime(time);
            VVPApplication.instance.serverTime = time;
        }
    }

    /**
     * Only a book item (itemType 1) whose series has been bought (2) is marked as checked; a null
     * item is ignored.
     */
    private static void markNeedsPay(JSONObject bookJson, BaseItem baseItem) {
        int isExistBuySeries = bookJson.optInt("is_exist_buy_series");
        boolean isSeriesLock = baseItem != null &&
                baseItem.itemType == 1 &&
                isExistBuySeries == 2;
        if (isSeriesLock)
            baseItem.checked = true;
    }

    /**
     * Rejects types 1 and 2 that have no parsed item; for example, a type-1 message whose book has
     * charge 5 is dropped. Other types are accepted even with a null item.
     */
    private static boolean isValidStatus(int type, BaseItem baseItem) {
        return !((type == 1 || type == 2) && baseItem == null);
    }

    /**
     * Once a is true the result stays true, so across the message loop it records whether any book
     * or series was parsed.
     */
    private static boolean hasValue(boolean a, BaseItem baseItem) {
        return a || baseItem != null;
    }

    /**
     * Statuses 1 and 1216 both parse the user, and the account is copied from the phone. Returns a
     * two-element array of the user (null on other statuses) and the boxed status. needLogIn is
     * false, so session loss is not acted on.
     */
    public static Object[] loadUserWithStatus(DbConnection conn, Map<String, String> headMap, String jsonStr) throws IOException, JSONException {
        String result = fetchPayload(headMap, jsonStr);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, false);
        AppInfo user = null;
        if (status == 1 || status == 1216) {
            user = parseUser(json.optJSONObject("user"), System.currentTimeMillis(), 1);
            user.account = user.phone;
        }
        return new Object[]{user, status};
    }

    /**
     * Stamps refresh slot 9, then replaces the service records for appId with bookmarks whose type
     * id is 1. An empty or missing list leaves the stored records untouched. The status is
     * returned unchanged.
     */
    public static int saveServiceList(DbConnection conn, String result, int appId) throws JSONException {
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);
        if (status == 1) {
            AppIdentityProvider.getInstance().updateRefreshTime(conn, 9);
            JSONArray list = json.optJSONArray("list");
            if (list != null) {
                int len = list.length();
                if (len != 0) {
                    ArrayList<Bookmark> listBookmark = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        JSONObject listItem = list.getJSONObject(i);
                        if (listItem != null) {
                            int serviceId = listItem.optInt("service_id");
                            long cfTime = listItem.optLong("signed_time");
                            String title = listItem.optString("cmn_title");
                            String describe = listItem.optString("cmn_describe");
                            String bookUrl = listItem.optString("url");
                            int serviceType = listItem.optInt("service_type");
                            listBookmark.add(new Bookmark(serviceId, appId, title, cfTime, describe, bookUrl, 1, serviceType));
                        }
                    }
                    LocalDataRepository.getInstance().saveServiceRecords(conn, listBookmark, appId);
                }
            }
        }
        return status;
    }

    /**
     * Any status other than 1, including 1215, which has already reset the session, is replaced by
     * the first error code from errorMessage, or -1 when there is none.
     */
    public static int checkResponse(DbConnection conn, String jsonStr, Map<String, String> headMap) throws IOException, JSONException {
        String result = fetchPayload(headMap, jsonStr);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);
        if (status != 1) {
            status = parseErrCode(json);
        }
        return status;
    }

    /**
     * Takes the value of whichever key the iterator yields first, so an errorMessage with several
     * keys gives one code only. For example, {"errorMessage":{"mobile":2001}} gives 2001. A value
     * that is not a number gives 0, and a missing object gives -1.
     */
    private static int parseErrCode(JSONObject json) {
        int errCode = -1;
        JSONObject errorMsg = json.optJSONObject("errorMessage");
        if (errorMsg != null) {
            Iterator<String> it = errorMsg.keys();
            if (it.hasNext()) {
                String key = it.next();
                errCode = errorMsg.optInt(key);
            }
        }
        return errCode;
    }

    /**
     * Unlike parseBuyItem, accepts records from any buying company. The display fields are filled
     * with "" and -1, and the tag's final flag is false. The period tag is saved as a side effect.
     */
    private static DownloadTask parseBuyItemRecord(DbConnection conn, JSONObject json, int userId) {
        int buyCompanyId = json.optInt("buy_company_id");
        int bookId = json.optInt("buy_item_id");
        String bookIde = json.optString("item_identifier");
        int companyId = json.optInt("company_id");
        String companyIde = json.optString("company_identifier");
        int type = json.optInt("buy_item");
        int t = AppStateChecks.normalizeType(type);

        int buyPeriodId = json.optInt("buy_period_id");
        int buyPeriodStatus = json.optInt("buy_period_status");
        int usePeriod = json.optInt("use_period");
        int isActive = json.optInt("is_active");
        long timestamp = json.optLong("buy_time", -1);
        long ble = json.optLong("pre_sale_start", -1);
        long be = json.optLong("pre_sale_end", -1);
        long bp_start = json.optLong("buy_period_start", -1);
        long bp = json.optLong("buy_period", -1);
        BookTag itemTag = new BookTag(buyPeriodId, bookId, t, buyPeriodStatus, usePeriod, ble, be, isActive, -1, -1, -1, -1, -1, 2, timestamp, bp_start, bp, false);
        boolean isValid = PayHelper.isItemValid(itemTag);
        ContentValues cv = new ContentValues();
        BookDao.getInstance().savePeriod(conn, cv, itemTag);
        return new DownloadTask(bookId, bookIde, companyId, companyIde, buyCompanyId, t, userId, -1, "",
                -1, "", "", "", 0, null, timestamp, bp_start, bp, itemTag, isValid);
    }

    /**
     * Returns a binding with a null series on any status other than 1. On status 1 it returns null
     * when the series object is missing or when an exception is caught during parsing. The
     * DbConnectionManager reference is held for the whole parse and released in finally, while the
     * work itself uses the conn passed in.
     */
    public static SeriesBinding parseSeriesResult(DbConnection conn, DbConnection2 conn2,
                                                  String result, boolean logIn) throws JSONException {
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, logIn);
        SeriesBinding seriesBinding = null;
        if (status == 1) {
            JSONObject series = json.optJSONObject("series");
            if (series != null) {
                DbConnectionManager.getInstance().openDatabase();
                try {
                    Series s = parseSeries(conn, conn2, series);

                    // update book record
                    BookDao.getInstance().savePeriods(conn, s.tags);

                    // parse series units
                    LocalDataRepository.getInstance().saveWebUrls(conn, s.seriesUnits, s.id);

                    JSONArray bookList = json.optJSONArray("book");
                    // The top-level book array replaces the books parsed inside the series object,
                    // and fillSeriesIdentifiers then runs on this replacement list.
                    s.bookList = parseBooks(conn, conn2, bookList);
                    fillSeriesIdentifiers(s);

                    seriesBinding = new SeriesBinding(s, 0, s.seriesName, status);

                    if (logIn) {
                        BroadcastSender.sendGetBookDetail();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        } else {
            seriesBinding = new SeriesBinding(null, 0, null, status);
        }
        return seriesBinding;
    }

    /**
     * Type 6 uses web_create as its start, has no end, and takes web_news_url when web_news_type
     * is 2, otherwise web_access_url. Other types use web_start, web_end, web_type and
     * web_access_url. All dates arrive in seconds and are stored in milliseconds. The saved flag
     * is read from the database for each entry.
     */
    private static BookPage parseWeb(DbConnection conn, JSONObject webJson) {
        int id = webJson.optInt("id");
        int seriesId = webJson.optInt("series_id");
        int webOrder = webJson.optInt("web_order");
        int type = webJson.optInt("web_service_type");
        int serviceId = webJson.optInt("web_service_id");
        int showType = webJson.optInt("web_style");
        int expand = webJson.optInt("web_expand_status");
        boolean isSaved = LocalDataRepository.getInstance().isPraised(conn, serviceId, type);

        String title = webJson.optString("cmn_title");
        String subTitle = webJson.optString("cmn_describe");
        String publishing = webJson.optString("cmn_source");
        int coverType = webJson.optInt("cmn_cover_style");
        String cover = webJson.optString("cmn_news_cover");
        String subCover = webJson.optString("cmn_daily_cover");
        int alwaysVisible = webJson.optInt("cmn_title_show_in_client");
        long startDate;
        long endDate;
        int webType;
        String webUrl;
        if (type == 6) {
            startDate = webJson.optLong("web_create") * 1000;
            endDate = 0;
            webType = webJson.optInt("web_news_type", 1);
            if (webType == 2) {
                webUrl = webJson.optString("web_news_url");
            } else {
                webUrl = webJson.optString("web_access_url");
            }
        } else {
            startDate = webJson.optLong("web_start") * 1000;
            endDate = webJson.optLong("web_end") * 1000;
            webType = webJson.optInt("web_type", 1);
            webUrl = webJson.optString("web_access_url");
        }

        int likes = 0;
        int comment = 0;
        int share = 0;
        int likesCnt = 0;
        int commentCnt = 0;
        int shareCnt = 0;

        JSONObject jFun = webJson.optJSONObject("cmn_fun");
        if (jFun != null) {
            likes = jFun.optInt("likes");
            comment = jFun.optInt("comment");
            share = jFun.optInt("share");

            likesCnt = jFun.optInt("likes_cnt");
            commentCnt = jFun.optInt("comment_cnt");
            shareCnt = jFun.optInt("share_cnt");
        }

        return new BookPage(id, seriesId, title, subTitle, webOrder, type, serviceId, webType, showType, expand, webUrl, cover, isSaved, publishing, likesCnt, startDate, "", endDate, "", alwaysVisible, likes, comment, share, coverType, commentCnt, shareCnt, subCover);
    }

    /**
     * Returns null on any status other than 1, and "" when the status is 1 but share_url is
     * missing.
     */
    public static String getShareUrl(DbConnection conn, String result) throws JSONException {
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, false);
        String url = null;
        if (status == 1) {
            url = json.optString("share_url");
        }
        return url;
    }

    private static String identity(String result) {
        return result;
    }

    /**
     * The user is loaded from the database before resetUserData runs, so the user set here comes
     * from the stored state before the reset.
     */
    private static void refreshLocalData(DbConnection conn) {
        setCurrentUser(AppIdentityProvider.getInstance().loadUser(conn));
        AppIdentityProvider.getInstance().resetUserData(conn);
    }

    /**
     * Parses each series with its top-level books, which are saved, then writes all period tags in
     * one transaction, then all series units in a second transaction, then the series themselves.
     * The broadcast is sent only when at least one series was parsed.
     */
    public static void syncSeries(DbConnection conn, DbConnection2 conn2, String result) throws JSONException {
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);

        if (status == 1) {
            JSONArray list = json.optJSONArray("list");
            if (list != null) {
                int len = list.length();
                if (len != 0) {
                    ArrayList<Series> seriesList = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = list.optJSONObject(i);
                        JSONObject seriesJSON = obj.optJSONObject("series");
                        if (seriesJSON != null) {
                            Series s = parseSeries(conn, conn2, seriesJSON);

                            JSONArray bookList = obj.optJSONArray("book");
                            s.bookList = parseBooks(conn, conn2, bookList);
                            fillSeriesIdentifiers(s);
                            seriesList.add(s);
                        }
                    }

                    // update book record
                    conn.beginTransaction();
                    try {
                        for (Series s : seriesList) {
                            BookDao.getInstance().savePeriods(conn, s.tags);
                        }
                        conn.setTransactionSuccessful();
                    } finally {
                        conn.endTransaction();
                    }

                    // parse series units
                    conn.beginTransaction();
                    try {
                        for (Series series : seriesList) {
                            LocalDataRepository.getInstance().saveWebUrls(conn, series.seriesUnits, series.id);
                        }
                        conn.setTransactionSuccessful();
                    } finally {
                        conn.endTransaction();
                    }

                    // save series list
                    LocalDataRepository.getInstance().saveSeries(conn, seriesList);

                    if (!seriesList.isEmpty()) {
                        BroadcastSender.sendGetBookDetail();
                    }
                }
            }
        }
    }

    /**
     * Same as loadMessages without returning the list.
     */
    public static void saveMessages(DbConnection conn, DbConnection2 conn2, String jsonStr, boolean hasBookDetail, int refreshType, int refreshFrom) throws JSONException {
        ArrayList<Announcement> listAnnouncement = parseMessages(conn, conn2, jsonStr, hasBookDetail, refreshType, refreshFrom);
        LocalDataRepository.getInstance().saveMessages(conn, listAnnouncement, refreshType);
    }

    /**
     * Copies ten profile and credential fields onto the current user, which must be set; id, type
     * and account keep their old values. A null argument changes nothing.
     */
    private static void copyUserToApp(AppInfo oUser) {
        if (oUser != null) {
            VVPApplication.instance.user.nickname = oUser.nickname;
            VVPApplication.instance.user.phone = oUser.phone;
            VVPApplication.instance.user.mail = oUser.mail;
            VVPApplication.instance.user.logoUrl = oUser.logoUrl;
            VVPApplication.instance.user.provinceId = oUser.provinceId;
            VVPApplication.instance.user.birthday = oUser.birthday;
            VVPApplication.instance.user.sex = oUser.sex;
            VVPApplication.instance.user.identifier = oUser.identifier;
            VVPApplication.instance.user.loginToken = oUser.loginToken;
            VVPApplication.instance.user.balance = oUser.balance;
        }
    }

    /**
     * Page ids 1, 3, 6 and 4 fill the four page names. A later entry with the same id overwrites
     * an earlier one. All four setters always run, so a page missing from the reply resets its
     * stored name to "".
     */
    private static void saveCompanyPages(JSONArray jarr) throws JSONException {
        String openPageName = "";
        String privatePageName = "";
        String downloadPageName = "";
        String userPageName = "";
        if (jarr != null) {
            int len = jarr.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = jarr.getJSONObject(i);
                int pageId = obj.optInt("page_id");
                if (pageId == 1) {
                    openPageName = obj.optString("page_name");
                } else if (pageId == 3) {
                    privatePageName = obj.optString("page_name");
                } else if (pageId == 6) {
                    downloadPageName = obj.optString("page_name");
                } else if (pageId == 4) {
                    userPageName = obj.optString("page_name");
                }
            }
        }
        AppPreferences.setPageRecName(openPageName);
        AppPreferences.setPageDisName(privatePageName);
        AppPreferences.setPageBsName(downloadPageName);
        AppPreferences.setPagePerName(userPageName);
    }

    /**
     * Applies the same rule as checkResponse: statuses other than 1 become the first errorMessage
     * code, or -1.
     */
    public static int checkResponseCode(DbConnection conn, String jsonStr, Map<String, String> headerFields) throws IOException, JSONException {
        String json = fetchPayload(headerFields, jsonStr);
        JSONObject object = parseJson(json);
        int status = checkStatus(conn, object, true);
        if (status != 1) {
            status = parseErrCode(object);
        }
        return status;
    }

    /**
     * Returns null on any status other than 1, and "" when the field is missing.
     */
    public static String getPrivateFile(DbConnection conn, String json) throws JSONException {
        JSONObject jsonObject = parseJson(json);
        if (checkStatus(conn, jsonObject, false) == 1) {
            return jsonObject.optString("setting_private_file");
        }

        return null;
    }

    /**
     * The list is null only when the status is not 1, because parseBooks never returns null. So
     * the detail broadcast goes out on every successful reply, even an empty one, and a failure
     * returns an empty list.
     */
    public static ArrayList<BookItem> loadBooks(DbConnection conn, DbConnection2 conn2, String jsonStr) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, true);
        ArrayList<BookItem> listBook = null;
        if (status == 1) {
            JSONArray arrJsonBook = json.optJSONArray("book");
            listBook = parseBooks(conn, conn2, arrJsonBook);
        }
        if (listBook == null) {
            listBook = new ArrayList<>();
        } else {
            BroadcastSender.sendGetBookDetail();
        }
        return listBook;
    }

    /**
     * hasBookDetail also acts as the needLogIn flag for checkStatus. On success the reply's time
     * is stored as the message time for refreshType, and parseJson stores it as server time too.
     * Each message is parsed, its book or series is saved, it is kept if isValidStatus allows, and
     * then collectDownloadItem runs; collectDownloads runs once at the end. getInt throws when
     * has_bookshelf is missing.
     */
    private static ArrayList<Announcement> parseMessages(DbConnection conn, DbConnection2 conn2, String jsonStr, boolean hasBookDetail, int refreshType, int refreshFrom) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, hasBookDetail);
        ArrayList<Announcement> listAnnouncement = new ArrayList<>();
        if (status == 1) {
            long earliestTime = json.optLong("time");
            AppPreferences.setMsgTime(refreshType, earliestTime);

            JSONArray arrJsonAnnouncement = json.optJSONArray("message");
            if (arrJsonAnnouncement != null) {
                HashMap<String, Integer> indexPair = new HashMap<>();
                StringBuilder builder = new StringBuilder();

                HashMap<String, String> seriesIdNames = new HashMap<>();
                HashMap<String, String> seriesIdTitles = new HashMap<>();

                HashMap<String, String> bookIdNames = new HashMap<>();
                HashMap<String, String> bookIdTitles = new HashMap<>();
                boolean allPayed = false;
                for (int i = 0; i < arrJsonAnnouncement.length(); i++) {
                    JSONObject jsonAnnouncement = arrJsonAnnouncement.getJSONObject(i);
                    int detailId = jsonAnnouncement.optInt("message_id");
                    String content = jsonAnnouncement.optString("message_content");
                    String subject = jsonAnnouncement.optString("message_title");
                    long date = jsonAnnouncement.optLong("send_time");
                    int type = mapAccessoryType(jsonAnnouncement.optInt("accessory_type_id"));
                    String url = jsonAnnouncement.optString("accessory_content");
                    // has_bookshelf 1 makes collectDownloadItem save a book record even without a
                    // QR code.
                    int isFromBookShelf = jsonAnnouncement.getInt("has_bookshelf");
                    String code = getCodeString(jsonAnnouncement, type);

                    int itemPeriodId = jsonAnnouncement.optInt("item_period_id");
                    // Saves the item as a side effect, and for series it adds to the maps that
                    // collectDownloads uploads.
                    BaseItem baseItem = parseBookOrSeries(conn, conn2, jsonAnnouncement, type, seriesIdNames, seriesIdTitles);
                    boolean validBaseItems = hasValue(allPayed, baseItem);
                    allPayed = validBaseItems;
                    BookTag subPeriod = PayHelper.findItemById(baseItem, itemPeriodId);
                    boolean isQRCode = !TextUtils.isEmpty(code);
                    if (isValidStatus(type, baseItem)) {
                        Announcement message = new Announcement(detailId, content, subject, date, type, url, code, baseItem, 1, refreshType, refreshFrom, subPeriod);
                        listAnnouncement.add(message);
                    }
                    collectDownloadItem(conn, listAnnouncement, seriesIdNames, seriesIdTitles, bookIdNames, bookIdTitles, isFromBookShelf, isQRCode, builder, indexPair);
                }

                collectDownloads(listAnnouncement, allPayed, builder, indexPair, seriesIdNames, seriesIdTitles, bookIdNames, bookIdTitles);
            }
        }
        return listAnnouncement;
    }

    /**
     * On status 1 the info object must be present. A missing signed_time falls back to the current
     * time in seconds. The -10086 values fill the ids, order and style fields that this reply does
     * not carry, and the web type is fixed at 1. The signed status, -1 when absent, is passed to
     * saveWebRecord as its appTypeId.
     */
    public static void saveServiceInfo(DbConnection conn, String jsonStr, int appID) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, false);

        if (status == 1) {
            int type = json.optInt("service_type");
            int serviceId = json.optInt("service_id");
            JSONObject jsonService = json.optJSONObject("info");
            int signStatus = jsonService.optInt("signed", -1);
            long cfTime = jsonService.optLong("signed_time");
            if (cfTime == 0) {
                cfTime = System.currentTimeMillis() / 1000;
            }

            boolean isSaved = LocalDataRepository.getInstance().isPraised(conn, serviceId, type);

            String title = jsonService.optString("cmn_title");
            String subTitle = jsonService.optString("cmn_describe");
            String publishing = jsonService.optString("cmn_source");
            int coverType = jsonService.optInt("cmn_cover_style");
            String cover = jsonService.optString("cmn_news_cover");
            String subCover = jsonService.optString("cmn_daily_cover");
            int alwaysVisible = jsonService.optInt("cmn_title_show_in_client");

            long startDate;
            long endDate;
            // Type 6 uses the creation date with no end; other types use the start and end dates.
            // All of them are converted from seconds to milliseconds.
            if (type == 6) {
                startDate = jsonService.optLong("createdate") * 1000;
                endDate = 0;
            } else {
                startDate = jsonService.optLong("startdate") * 1000;
                endDate = jsonService.optLong("enddate") * 1000;
            }

            String bookUrl = jsonService.optString("url");

            int likes = 0;
            int comment = 0;
            int share = 0;

            int likesCnt = 0;
            int commentCnt = 0;
            int shareCnt = 0;

            JSONObject jFun = jsonService.optJSONObject("cmn_fun");
            if (jFun != null) {
                likes = jFun.optInt("likes");
                comment = jFun.optInt("comment");
                share = jFun.optInt("share");

                likesCnt = jFun.optInt("likes_cnt");
                commentCnt = jFun.optInt("comment_cnt");
                shareCnt = jFun.optInt("share_cnt");
            }

            BookPage webBook = new BookPage(-10086, -10086, title, subTitle,
                    -10086, type, serviceId, 1, -10086, -10086, bookUrl,
                    cover, isSaved, publishing, likesCnt, startDate, "", endDate, "", alwaysVisible, likes, comment, share, coverType, commentCnt, shareCnt, subCover);
            saveWebRecord(conn, appID, signStatus, cfTime, webBook);
        }
    }

    /**
     * Copies only the five editable profile fields; credentials and balance keep their current
     * values.
     */
    private static void copyUserPartial(AppInfo oUser) {
        if (oUser != null) {
            VVPApplication.instance.user.provinceId = oUser.provinceId;
            VVPApplication.instance.user.sex = oUser.sex;
            VVPApplication.instance.user.nickname = oUser.nickname;
            VVPApplication.instance.user.birthday = oUser.birthday;
            VVPApplication.instance.user.logoUrl = oUser.logoUrl;
        }
    }

    /**
     * On success the local user data is reloaded. Status 1215 is returned as is, because
     * checkStatus has already reset the session. Any other failure becomes the first errorMessage
     * code, or -1.
     */
    public static int checkAndClear(DbConnection conn, String jsonStr, Map<String, String> headerFields) throws IOException, JSONException {
        String json = fetchPayload(headerFields, jsonStr);
        JSONObject object = parseJson(json);
        int status = checkStatus(conn, object, true);
        if (status == 1) {
            refreshLocalData(conn);
        } else if (status != 1215) {
            status = parseErrCode(object);
        }
        return status;
    }

    /**
     * Same logic as loadBooks: empty list on failure, and the broadcast on every success.
     */
    public static ArrayList<BookItem> loadBookList(DbConnection conn, DbConnection2 conn2, String jsonStr) throws JSONException {
        JSONObject json = parseJson(jsonStr);
        int status = checkStatus(conn, json, true);
        ArrayList<BookItem> listBook = null;
        if (status == 1) {
            JSONArray arrJsonBook = json.optJSONArray("book");
            listBook = parseBooks(conn, conn2, arrJsonBook);
        }

        if (listBook == null) {
            listBook = new ArrayList<>();
        } else {
            BroadcastSender.sendGetBookDetail();
        }
        return listBook;
    }

    /**
     * Keeps 1 and 1215, and maps every other status to the first errorMessage code, or -1.
     * needLogIn is true, so 1215 still resets the session.
     */
    public static int checkResponseNoLogin(DbConnection conn, String jsonStr, Map<String, String> headerFields) throws IOException, JSONException {
        String result = fetchPayload(headerFields, jsonStr);
        JSONObject object = parseJson(result);
        int status = checkStatus(conn, object, true);
        if (status != 1 && status != 1215) {
            status = parseErrCode(object);
        }
        return status;
    }

    /**
     * A status of 1 without a user object is turned into 1110. Status 1216 is returned as is, and
     * other failures become the errorMessage code. Only a status of 1 with a user saves the login
     * user.
     */
    public static int saveUser(DbConnection conn, String jsonStr, Map<String, String> headerFields) throws IOException, JSONException {
        String result = fetchPayload(headerFields, jsonStr);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);
        if (status == 1) {
            JSONObject jsonUser = json.optJSONObject("user");
            if (jsonUser != null) {
                AppInfo user = parseUser(jsonUser, System.currentTimeMillis(), 1);
                ThirdLoginHelper.saveLoginUser(conn, user);
            } else {
                status = 1110;
            }
        } else if (status != 1216) {
            status = parseErrCode(json);
        }
        return status;
    }

    /**
     * Stamps refresh slot 3, copies the full profile onto the current user and saves it
     * asynchronously. Nothing is returned, so failures are visible only through the side effects
     * of checkStatus.
     */
    public static void saveUserInfo(DbConnection conn, String jsonStr, Map<String, String> headMap) throws IOException, JSONException {
        String result = fetchPayload(headMap, jsonStr);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);
        if (status == 1) {
            AppIdentityProvider.getInstance().updateRefreshTime(conn, 3);
            JSONObject jsonUser = json.optJSONObject("user");
            if (jsonUser != null) {
                AppInfo user = parseUser(jsonUser, System.currentTimeMillis(), 1);
                copyUserToApp(user);
                DbTaskRunner.saveDownloadTaskAsync(user);
            }
        }
    }

    /**
     * On success only the profile fields are copied, the record is saved asynchronously and
     * StatsFileUtil.clearDataDir runs; a failure returns the errorMessage code instead.
     */
    public static int updateUser(DbConnection conn, String result, Map<String, String> headMap) throws IOException, JSONException {
        result = fetchPayload(headMap, result);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, true);
        if (status != 1) {
            status = parseErrCode(json);
        } else {
            JSONObject jsonUser = json.optJSONObject("user");
            if (jsonUser != null) {
                AppInfo user = parseUser(jsonUser, System.currentTimeMillis(), 1);
                copyUserPartial(user);
                DbTaskRunner.saveRecordAsync(user);
                StatsFileUtil.clearDataDir();
            }
        }
        return status;
    }

    /**
     * Statuses 1 and 1216 both save the login user, with the account set to the phone, and the
     * reply must then contain a user object. Other statuses become the errorMessage code.
     */
    public static int refreshUser(DbConnection conn, String result, Map<String, String> headMap) throws IOException, JSONException {
        result = fetchPayload(headMap, result);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, false);
        if (status == 1 || status == 1216) {
            JSONObject jsonUser = json.optJSONObject("user");
            AppInfo user = parseUser(jsonUser, System.currentTimeMillis(), 1);
            user.account = user.phone;
            ThirdLoginHelper.saveLoginUser(conn, user);
        } else {
            status = parseErrCode(json);
        }
        return status;
    }

    /**
     * Returns -1 unless the status is 1 and the first entry of the book array is an object. getInt
     * throws when that entry has no integer book_id.
     */
    static int getFirstBookId(DbConnection conn, String result, Map<String, String> headMap) throws IOException, JSONException {
        int bookId = -1;
        result = fetchPayload(headMap, result);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, false);
        if (status == 1) {
            JSONArray arr = json.optJSONArray("book");
            if (arr != null && arr.length() > 0) {
                JSONObject book = arr.optJSONObject(0);
                if (book != null) {
                    bookId = book.getInt("book_id");
                }
            }
        }
        return bookId;
    }

    /**
     * The company time is set from VVPApplication.instance.serverTime, which parseJson has just
     * updated when the reply has a time. The info object must be present on success. The array
     * order is name, logo URL, helpdesk phone, helpdesk mail.
     */
    public static String[] loadCompanyInfo(DbConnection conn, String result, Map<String, String> headMap) throws IOException, JSONException {
        result = fetchPayload(headMap, result);
        JSONObject json = parseJson(result);
        int status = checkStatus(conn, json, false);
        String[] info = null;
        if (status == 1) {
            AppPreferences.setCompanyTime(VVPApplication.instance.serverTime);
            JSONObject jsonInfo = json.optJSONObject("info");
            info = new String[]{jsonInfo.optString("company_name"), jsonInfo.optString("company_logo_url"), jsonInfo.optString("helpdesk_tel"), jsonInfo.optString("helpdesk_mail")};
        }
        return info;
    }

    /**
     * On status 1 the fetch time is stored in seconds and the page names are saved before
     * validation, so they persist even if validation fails. The settings are applied only when the
     * scan, message and type ids are present, the page show type is present for type-three apps,
     * and speedOss2Url is non-empty; otherwise the status becomes Integer.MIN_VALUE.
     */
    public static int applyAppInfo(DbConnection conn, String result, Map<String, String> headMap) throws IOException, JSONException {
        result = fetchPayload(headMap, result);
        JSONObject obj = parseJson(result);
        int status = checkStatus(conn, obj, false);

        if (status == 1) {
            AppPreferences.setAppInfoFetchTime(System.currentTimeMillis() / 1000);
            int atid = obj.optInt("app_type_id", -1);
            int psid = obj.optInt("page_show_type", -1);
            int ascan = obj.optInt("app_scanning_status", -1);
            int amess = obj.optInt("app_message_status", -1);
            String abackColor = obj.optString("app_backcolor");
            String aloginCover = obj.optString("app_login_cover_url");
            int aLPageStatus = obj.optInt("app_login_page_status");
            int display_style = obj.optInt("display_style");
            String forceVersion = obj.optString("app_force_version");
            String adviceVersion = obj.optString("app_advice_version");
            int updateStatus = obj.optInt("app_update_status");
            String androidWx = obj.optString("and_share_url");
            int app_search_status = obj.optInt("app_search_status");
            String app_search_tip_text = obj.optString("app_search_tip_text");
            int rel_other_app_id = obj.optInt("rel_other_app_id");
            int rel_other_page_id = obj.optInt("rel_other_page_id");
            int app_channel_status = obj.optInt("app_channel_status");
            int rel_other_company_id = obj.optInt("rel_other_company_id");
            // An empty tip text falls back to a string resource, so the settings never store an
            // empty tip.
            if (TextUtils.isEmpty(app_search_tip_text)) {
                app_search_tip_text = VVPApplication.instance.getString(R.string.sts_19008);
            }
            JSONArray jarr = obj.optJSONArray("page");

            saveCompanyPages(jarr);

            final int web_open_status = obj.optInt("and_web_open_status", 1);
            final String app_html_domain = obj.optString("app_html_domain");
            JSONObject config = obj.optJSONObject("config");
            String hideAdUrl = "";
            if (config != null) {
                hideAdUrl = config.optString("speedOss2Url");
            }
            if (amess != -1 && ascan != -1 && atid != -1 && (!AppTypeCheck.isTypeThree(atid) || psid != -1) && !TextUtils.isEmpty(hideAdUrl)) {
                int appType = AppInitHelper.resolveOpenType(atid, psid);

                AppIdentityProvider.getInstance().saveOssUrl(conn, hideAdUrl);
                VVPApplication.instance.setOssUrl(hideAdUrl);
                AppPreferences.saveAppSettings(appType, ascan, amess, aLPageStatus, display_style, forceVersion, adviceVersion, updateStatus,
                        androidWx, app_search_status, app_search_tip_text, web_open_status, app_html_domain, rel_other_app_id, rel_other_page_id,
                        app_channel_status, rel_other_company_id);

                int backColor = -1;
                // Color.parseColor throws for empty or malformed text, and then the stored color
                // stays -1; for example "#FF0000" gives 0xFFFF0000.
                try {
                    backColor = Color.parseColor(abackColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ThemePreferences.saveTheme(backColor, aloginCover);
                AppPreferences.enableApp();
            } else {
                status = Integer.MIN_VALUE;
            }
        }
        return status;
    }
}
