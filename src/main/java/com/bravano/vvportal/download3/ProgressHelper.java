/*
 * Turns download counters held in a PageState into percentages. Some are stored on the BookRequest
 * and written to the database; others are posted straight to the DownloadDispatcher as loading
 * progress. Database progress goes through setProgressIfHigher, which only lets it rise and caps
 * it at 100. advanceProgress and the default branch of onStatusChanged add only the change since
 * their previous call, tracked in lastCountProgress and lastPercent. Several formulas double their
 * scale when totalSize is 0.
 */
package com.bravano.vvportal.download3;

import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.font.DocTypeUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;

public class ProgressHelper {

    /**
     * Scales done plus extra counts to 36 points of totalCount, doubled when totalSize is 0, and
     * adds only the rise since the last call. Example: 5 done, 1 extra, 12 total and a non-zero
     * totalSize give 36*6/12 = 18; with lastCountProgress at 10, 8 is added to pdfProgress.
     */
    public static void advanceProgress(DbConnection2 c2, BookRequest request, PageState pageState) {
        float factor = pageState.totalSize == 0 ? 2 : 1;
        float portion = 36f * (pageState.doneCount + pageState.extraCount);
        int progress = (int) (factor * portion / pageState.totalCount);
        int diff = progress - pageState.lastCountProgress;
        pageState.lastCountProgress = progress;
        setProgressIfHigher(request, c2, request.pdfProgress + diff);
    }

    /**
     * 下载器进度+10%
     */
    public static void showProgressFraction(BookInfo book, float progressFraction) {
        // A fraction of 0.5 posts 15.
        DownloadDispatcher.postLoadingProgress(book.bookId, (int) (progressFraction * 10f + 10f));
    }

    public static void showByteProgress(final BookInfo book, PageState state, long currentByte) {
        float totalSize = state.existingSize + state.remainingSize;
        // Maps bytes onto 20..100. Example: existing 400 plus remaining 600 gives 1000, and
        // currentByte 500 gives 80*0.5+10+10 = 60.
        int p = (int) (80 * (float) currentByte / totalSize + 10 + 10);
        DownloadDispatcher.postLoadingProgress(book.bookId, p);
    }

    /**
     * 比较进度，更新数据库
     */
    public static void setProgressIfHigher(BookRequest request, DbConnection2 c2, int progress) {
        // Only a rise is acted on, and a value such as 120 is stored as 100. Once pdfProgress is
        // already 100, nothing is rewritten; the request is dispatched again instead, unless its
        // pdfStatus is 3.
        if (progress > request.pdfProgress) {
            if (progress > 100) {
                progress = 100;
            }
            if (request.pdfProgress != 100) {
                request.pdfProgress = progress;
                DownloadDispatcher.updateDownloadProgress(c2, request.pdfStatus, request.bookId, request.memberId, progress);
            } else {
                if (request.pdfStatus != 3) {
                    DownloadDispatcher.dispatchBookRequest(c2, request, false);
                }
            }
        }
    }

    public static void onStatusChanged(BookRequest request, BookInfo book, PageState pageState, DbConnection2 c2, int status) {
        float factor = pageState.totalSize == 0 ? 2 : 1;
        // status is a page type. Cases 1 and 15 set fixed floors of 14 and 9, which become 28 and
        // 18 when totalSize is 0. The listed no-op codes leave progress unchanged.
        switch (status) {

            case 1:
                setProgressIfHigher(request, c2, (int) (14 * factor));
                break;
            case 15:
                setProgressIfHigher(request, c2, (int) (9 * factor));
                DownloadDispatcher.postLoadingProgress(request.bookId, 20);
                break;

            case -1:
            case 5:
            case 13:
            case 14:
            case 18:
            case 19:
            case 20:
            case 23:
            case 25:
                break;

            case 21:
            case 22:
            case 26:
            case 27:
                // Byte-based percentage over the whole book, e.g. 300 current plus 700 finished
                // over 2000 gives 50. Skipped while totalSize is 0.
                if (pageState.totalSize != 0) {
                    setProgressIfHigher(request, c2, (int) ((pageState.currentSize + pageState.finishedSize) * 100f / pageState.totalSize));
                }
                break;

            case 101:
            case 102:
            case 103:
                // Entry-count progress tops out at 99; for example, 3 of 4 entries gives 74.
                setProgressIfHigher(request, c2, (int) (pageState.doneEntries * 99f / pageState.totalEntries));
                break;
            default:
                if (pageState.totalSize != 0) {
                    // Half-scale byte share: 300 current plus 700 finished over 2000 gives 25, and
                    // only the rise over lastPercent is added to pdfProgress.
                    int percent = (int) ((pageState.currentSize + pageState.finishedSize) * 50f / pageState.totalSize);
                    int diff = percent - pageState.lastPercent;
                    pageState.lastPercent = percent;
                    setProgressIfHigher(request, c2, request.pdfProgress + diff);
                }
                break;
        }
    }

    public static boolean shouldReport(PageState state, int status) {
        // True only for statuses 4, 6, 7 and 8, or any status DocTypeUtil.isSpecialType accepts,
        // and never while totalSize is 0.
        return state.totalSize != 0 && (status == 4 ||
            status == 6 ||
            status == 7 ||
            status == 8 ||
            DocTypeUtil.isSpecialType(status));
    }

    public static void showSecondaryFraction(BookInfo book, float fraction) {
        // A fraction in 0..1 maps to 10..99; for example, 0.5 posts 54.
        DownloadDispatcher.postLoadingDone(book.bookId, (int) (89f * fraction + 10f));
    }

    public static void showResumeProgress(BookInfo book, PageState state, long size) {
        // Like showByteProgress, but size counts on top of existingSize. Example: existing 400,
        // remaining 600 and size 100 give 80*500/1000+20 = 60.
        float totalSize = state.existingSize + state.remainingSize;
        float progressSize = state.existingSize + size;
        int p = (int) (80 * progressSize / totalSize + 10 + 10);
        DownloadDispatcher.postLoadingProgress(book.bookId, p);
    }
}
