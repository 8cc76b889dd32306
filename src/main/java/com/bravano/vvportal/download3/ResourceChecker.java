/*
 * Reports whether the files a book needs are already on disk, by resource type, and posts the
 * one-shot loading event for a request. checkStatusByType maps type 0 to the first-pages PDF
 * check, 1 to the PDF and auth files, 2 and 4 to the cover file, 3 to always ready, and any other
 * value to not ready; any exception becomes false. Book data comes from BookDao2 and
 * LocalDataRepository through the two database connections. Special mode, chosen by ReadModeUtil
 * from the book's checked and sellStatus, changes which page count and which files are checked.
 */
package com.bravano.vvportal.download3;

import android.text.TextUtils;

import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.loading.event.LoadingEvent2;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.PageLayoutUtil;
import com.bravano.vvportal.util2.ReadModeUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class ResourceChecker {

    /**
     * Always posts with eventFlag false.
     */
    public static void notifyLoadingDone(final BookRequest request) {
        postLoadingEvent(request, false);
    }

    /**
     * Posts at most once per request: the selection (the user's click) is cleared before posting,
     * so repeated calls are ignored.
     */
    public static void postLoadingEvent(final BookRequest request, final boolean eventFlag) {
        if (request.selected) {
            request.selected = false;
            EventBus.getDefault().post(new LoadingEvent2(request, eventFlag));
        }
    }

    /**
     * Ready only when the first page has been rendered and the first pages of the active mode
     * exist as merged files.
     */
    private static boolean isPdfReady(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId) {
        boolean ready = false;
        // The page 1 cache check happens before the database lookups but only counts when every
        // required merged page exists.
        boolean layoutEnabled = PageLayoutUtil.hasCachedPage(bookId, 1);
        BookInfo bookInfo = BookDao2.getInstance().getBookInfo(dbConnection2, bookId);
        BookItem loadBookWithAll = LocalDataRepository.getInstance().loadBookWithAll(dbConnection, dbConnection2, bookId);
        if (bookInfo == null || loadBookWithAll == null) {
            return false;
        }
        // At most the first three pages must be present
        int pageCount;
        // In special mode, freePage 2 checks pages 1 and 2. Outside it, pageCount 10 checks pages
        // 1 to 3. A count of 0 or less checks no pages, leaving the result to the page 1 cache
        // check alone.
        if (ReadModeUtil.shouldUseSpecialMode(loadBookWithAll.checked, loadBookWithAll.sellStatus)) {
            if (bookInfo.freePage <= 3) {
                pageCount = bookInfo.freePage;
            } else {
                pageCount = 3;
            }
        } else if (bookInfo.pageCount <= 3) {
            pageCount = bookInfo.pageCount;
        } else {
            pageCount = 3;
        }
        boolean allPagesExist = true;
        // The loop does not stop early; any single missing merged file makes the result false.
        for (int page = 1; page <= pageCount; page++) {
            if (!FileCacheUtil.getMergedFile(bookInfo.bookId, page, bookInfo.bigPdfUrl).exists()) {
                allPagesExist = false;
            }
        }
        if (layoutEnabled && allPagesExist) {
            ready = true;
        }
        return ready;
    }

    /**
     * urlOnly is false here, so types 2 and 4 require the cover file itself to exist.
     */
    public static boolean checkResourceStatus(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId, int type) {
        return checkStatusByType(dbConnection, dbConnection2, bookId, type, false);
    }

    public static boolean checkStatusByType(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId, int type, boolean urlOnly) {
        try {
            if (type == 0) {
                return isPdfReady(dbConnection, dbConnection2, bookId);
            } else if (type == 1) {
                return areFilesPresent(dbConnection, dbConnection2, bookId);
            } else if (type == 2) {
                return isFileReady(dbConnection2, bookId, urlOnly);
            } else if (type == 3) {
                return true;
            } else {
                if (type == 4) {
                    return isFileReady(dbConnection2, bookId, urlOnly);
                }
                return false;
            }
        } catch (Exception e) {
            // Exceptions from any check are logged and reported as not ready instead of
            // propagating.
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * With urlOnly, any non-null cover URL counts as ready, including an empty one. Without it, a
     * null or empty URL means there is no cover to fetch and counts as ready. Otherwise the hashed
     * cover file must exist.
     */
    private static boolean isFileReady(DbConnection2 dbConnection2, int bookId, boolean urlOnly) {
        boolean missing = false;
        String courseCoverUrl = BookDao2.getInstance().getCourseCoverUrl(dbConnection2, bookId);
        if (urlOnly) {
            if (courseCoverUrl == null) {
                return false;
            }
            return true;
        } else if (TextUtils.isEmpty(courseCoverUrl)) {
            return true;
        } else {
            File hashedBookFile = FileCacheUtil.getHashedBookFile(bookId, courseCoverUrl);
            if (hashedBookFile == null || !hashedBookFile.exists()) {
                missing = true;
            }
            return !missing;
        }
    }

    private static boolean isStateReady(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId) {
        BookItem loadBookWithAll = LocalDataRepository.getInstance().loadBookWithAll(dbConnection, dbConnection2, bookId);
        // Uses the same special-mode rule as isPdfReady, applied to the book's checked and
        // sellStatus.
        return ReadModeUtil.shouldUseSpecialMode(loadBookWithAll.checked, loadBookWithAll.sellStatus);
    }

    /**
     * In special mode both the trial auth file and the auth file must exist; otherwise the big PDF
     * file and the auth file must both exist.
     */
    private static boolean areFilesPresent(DbConnection dbConnection, DbConnection2 dbConnection2, int bookId) {
        boolean present = false;
        if (isStateReady(dbConnection, dbConnection2, bookId)) {
            BookInfo bookInfo = BookDao2.getInstance().getBookInfo(dbConnection2, bookId);
            BookItem loadBookWithAll = LocalDataRepository.getInstance().loadBookWithAll(dbConnection, dbConnection2, bookId);
            if (bookInfo == null || loadBookWithAll == null) {
                return false;
            }
            // In special mode the files checked are the ones at firstPdfUrl and bigAuthUrl.
            File hashedBookFile = FileCacheUtil.getHashedBookFile(bookId, bookInfo.firstPdfUrl);
            File hashedBookFile2 = FileCacheUtil.getHashedBookFile(bookId, bookInfo.bigAuthUrl);
            if (hashedBookFile == null || !hashedBookFile.exists() || hashedBookFile2 == null || !hashedBookFile2.exists()) {
                return false;
            }
            return true;
        }
        // Outside special mode, the PDF URL comes from a separate getBigPdfUrl query, while the
        // auth URL comes from the full book info.
        File hashedBookFile3 = FileCacheUtil.getHashedBookFile(bookId, BookDao2.getInstance().getBigPdfUrl(dbConnection2, bookId));
        File hashedBookFile4 = FileCacheUtil.getHashedBookFile(bookId, BookDao2.getInstance().getBookInfo(dbConnection2, bookId).bigAuthUrl);
        if (hashedBookFile3 != null && hashedBookFile3.exists() && hashedBookFile4 != null && hashedBookFile4.exists()) {
            present = true;
        }
        return present;
    }
}
