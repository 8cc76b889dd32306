/*
 * Schedules download work on the application executor, writes book and lesson download state
 * through BookDao2, and announces each change as a broadcast Intent or an EventBus event. The
 * public submit, start and resume methods wrap a PageLoader call in a Runnable that opens
 * connections from DbConnectionManager and DbConnectionManager2, closes them in a finally block
 * and logs any failure instead of rethrowing it. The methods that take a DbConnection2 run on the
 * caller's thread with the caller's connection and do no scheduling of their own. The code pairs
 * book PDF status 1 with a start broadcast, 2 with stop, 3 with finished and 4 with wait, and
 * lesson status 5 with error.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.database.SQLException;
import android.text.TextUtils;
import android.widget.Toast;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.media.state.MediaPosition;
import com.bravano.vvportal.loading.event.LoadingEvent3;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.video.model.VideoSource;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no fields; the state its methods share is the application singleton's executor, its
 * current user and the PageLoader singleton.
 */
public class DownloadDispatcher {
    /**
     * Returns at once; closeAndLoad runs later on the executor, and the caller gets no result or
     * completion signal.
     */
    public static void removeDownloadTask(final int id) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both connections are opened before the try, so the finally block closes them
                // even when closeAndLoad throws.
                DbConnection c2 = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 c4 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    PageLoader.getInstance().closeAndLoad(c2, c4, id);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    // Closing in finally keeps every open call matched by a close on the same
                    // manager, whatever the loader throws.
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Used for book-level actions; callers whose action carries no progress pass 0.
     */
    private static void sendDownloadBroadcast(String pAction, int id, int progress) {
        Intent i2 = new Intent(pAction);
        i2.putExtra("key_download_id", id);
        i2.putExtra("key_download_progress", progress);
        BroadcastSender.sendBroadcast(i2);
    }

    /**
     * Does nothing when no user is logged in. It passes the flags false, true to loadPageFull,
     * where runDownloadNow passes true, false.
     */
    public static void startDownloadNow(final int bookId, final int downloadAt) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection c2 = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 c4 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        PageLoader.getInstance().loadPageFull(c2, c4, bookId, downloadAt, VVPApplication.instance.user.id, false, true);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void resumeDownload(final int pBookId) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Opens no database connection, unlike the other scheduled tasks.
                PageLoader.getInstance().closePage(pBookId);
            }
        });
    }

    public static void startAllDownloads() {
        // Same as resumeQueue(false).
        resumeQueue(false);
    }

    public static void resumeQueue(final boolean init) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the second connection manager is used here, so only it is closed in
                // finally.
                DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    PageLoader.getInstance().switchMode(c2, init);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void submitProgressTask(final Progress pProgress) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Locks the PageLoader singleton for the whole task, connections included, so this
                // runs one at a time with any other code that synchronizes on the same instance.
                synchronized (PageLoader.getInstance()) {
                    DbConnection c2 = DbConnectionManager.getInstance().openDatabase();
                    DbConnection2 c4 = DbConnectionManager2.getInstance().openDatabase();
                    try {
                        // A progress page of 1 loads a single book by its id; any other value
                        // assumes the item is a Series and casts it, so a non-series item here
                        // ends in a ClassCastException that the catch below logs.
                        if (pProgress.progressPage == 1) {
                            PageLoader.getInstance().loadPageAt(c2, c4, pProgress.progressItem.id);
                        } else {
                            final ArrayList<BookItem> pList = ((Series) pProgress.progressItem).bookList;
                            // An empty book list is skipped; removeDownloadList also does nothing
                            // when no user is logged in.
                            if (!pList.isEmpty()) {
                                DownloadDispatcher.removeDownloadList(c2, c4, pList);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                }
            }
        });
    }

    public static void submitTask(DownloadTask task) {
        // The network check and the Toast run on the calling thread, so the offline branch needs a
        // thread that can show a Toast; when online, the work is scheduled by submitItem.
        if (ServerApi.isNetworkConnected()) {
            submitItem(task.taskItem);
        } else {
            Toast.makeText(VVPApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
        }
    }

    public static void submitProgress(Progress pProgress) {
        if (ServerApi.isNetworkConnected()) {
            submitItem(pProgress.progressItem);
        } else {
            Toast.makeText(VVPApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An itemType of 1 is cast to BookItem and its downloadState is passed as the downloadAt
     * value; any other type is cast to Series. A wrong cast or a null bookList is caught and only
     * printed, not sent to ErrorLogger.
     */
    public static void submitItem(BaseItem item) {
        try {
            if (item.itemType == 1) {
                runDownloadNow(item.id, ((BookItem) item).downloadState);
                return;
            }
            ArrayList<BookItem> pList = ((Series) item).bookList;
            // Special pages and series without books are skipped, so nothing is scheduled for
            // them.
            if (!AppStateChecks.isSpecialPage(item) && !pList.isEmpty()) {
                submitDownloadList(pList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread with the caller's connections; without a logged-in user it does
     * nothing.
     */
    private static void removeDownloadList(DbConnection c2, DbConnection2 c4, ArrayList<BookItem> pList) {
        if (VVPApplication.instance.user != null) {
            PageLoader loader = PageLoader.getInstance();
            loader.batchRemove(c2, c4, pList, VVPApplication.instance.user.id);
        }
    }

    private static void submitDownloadList(final ArrayList<BookItem> pList) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection c2 = DbConnectionManager.getInstance().openDatabase();
                DbConnection2 c4 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        PageLoader loader = PageLoader.getInstance();
                        // If batchLoad throws, the error is logged and batchRemove is then called
                        // on the same list. An exception from batchRemove is not caught here; it
                        // leaves run after the finally block has closed both connections.
                        try {
                            loader.batchLoad(c2, c4, pList);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            loader.batchRemove(c2, c4, pList, VVPApplication.instance.user.id);
                        }
                    }
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Opens the second connection first and closes it first. It passes true, false to
     * loadPageFull, the opposite of startDownloadNow.
     */
    private static void runDownloadNow(final int id, final int downloadAt) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DbConnection2 c4 = DbConnectionManager2.getInstance().openDatabase();
                DbConnection c2 = DbConnectionManager.getInstance().openDatabase();
                try {
                    if (VVPApplication.instance.user != null) {
                        PageLoader.getInstance().loadPageFull(c2, c4, id, downloadAt, VVPApplication.instance.user.id, true, false);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                    DbConnectionManager.getInstance().closeDatabase();
                }
            }
        });
    }

    public static void retryDownloadList(final ArrayList<BookItem> pList, final int downloadAt) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 500 ms before touching the database; an interrupt is logged and the
                    // task still goes on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
                DbConnection2 c4 = DbConnectionManager2.getInstance().openDatabase();
                try {
                    Iterator<BookItem> it = pList.iterator();
                    while (it.hasNext()) {
                        BookItem item = it.next();
                        // Only books with serial 1 or 4 are stopped; stopDownload itself also
                        // skips books whose files are all present.
                        if (item.serial == 1 || item.serial == 4) {
                            DownloadDispatcher.stopDownload(c4, item.id, downloadAt);
                        }
                    }
                } catch (SQLException e2) {
                    ErrorLogger.log(e2);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * Writes status 3 and progress 100 for the pair, then broadcasts download_ok with progress 0.
     */
    public static void finishDownload(DbConnection2 c4, int bookId, int downloadAt) {
        BookDao2.getInstance().updateDownloadPdfStatus(c4, bookId, downloadAt, 3);
        BookDao2.getInstance().updatePdfProgress(c4, bookId, downloadAt, 100);
        sendDownloadBroadcast("download_ok", bookId, 0);
    }

    /**
     * When all files are already present, nothing is written and no broadcast is sent. Otherwise
     * status 2 is stored, updateDownloadOffline is called and download_stop is sent.
     */
    public static void stopDownload(DbConnection2 c4, int pBookId, int downloadAt) {
        if (!BookDao2.getInstance().isAllFilesDownloaded(c4, pBookId)) {
            BookDao2.getInstance().updateDownloadPdfStatus(c4, pBookId, downloadAt, 2);
            BookDao2.getInstance().updateDownloadOffline(c4, pBookId, downloadAt);
            sendDownloadBroadcast("download_stop", pBookId, 0);
        }
    }

    public static void pauseDownload(DbConnection2 c4, int id) {
        // The same call, with 4 and 1, is made by restoreLesson for code 2 and by
        // updateBookStatusFromRequest for media status 3.
        BookDao2.getInstance().updateStatusRelationLessons(c4, 4, id, 1);
    }

    /**
     * A start index of 3 suppresses both the database write and the broadcast. The progress is not
     * clamped here, unlike postLoadingProgress.
     */
    public static void updateDownloadProgress(DbConnection2 c4, int pStartIndex, int bookId, int downloadAt, int progress) {
        if (pStartIndex != 3) {
            BookDao2.getInstance().updatePdfProgress(c4, bookId, downloadAt, progress);
            sendDownloadBroadcast("download_update_progress", bookId, progress);
        }
    }

    /**
     * Clamps only from above: 120 becomes 100, while a negative value is posted as it is. The
     * event's first argument is 0 here and 1 in postLoadingDone.
     */
    public static void postLoadingProgress(int bookId, int progress) {
        if (progress > 100) {
            progress = 100;
        }
        EventBus.getDefault().post(new LoadingEvent3(0, bookId, progress));
    }

    public static void postLoadingDone(int bookId, int progress) {
        if (progress > 100) {
            progress = 100;
        }
        EventBus.getDefault().post(new LoadingEvent3(1, bookId, progress));
    }

    /**
     * Only broadcasts; no status is written for the error.
     */
    public static void notifyDownloadError(int bookId) {
        sendDownloadBroadcast("download_error", bookId, 0);
    }

    /**
     * Writes status 1 and broadcasts only when the page is cached and the start index is not 3;
     * for example, a cached book with index 3 is left unchanged.
     */
    public static void startDownload(DbConnection2 c4, int pStartIndex, int bookId, int downloadAt) {
        if (PageLoader.getInstance().isPageCached(bookId) && pStartIndex != 3) {
            BookDao2.getInstance().updateDownloadPdfStatus(c4, bookId, downloadAt, 1);
            sendDownloadBroadcast("download_start", bookId, 0);
        }
    }

    /**
     * Same guard as startDownload, but writes status 4 and sends download_wait.
     */
    public static void waitDownload(DbConnection2 c4, int pStartIndex, int bookId, int downloadAt) {
        if (PageLoader.getInstance().isPageCached(bookId) && pStartIndex != 3) {
            BookDao2.getInstance().updateDownloadPdfStatus(c4, bookId, downloadAt, 4);
            sendDownloadBroadcast("download_wait", bookId, 0);
        }
    }

    public static void restoreBookState(DbConnection2 c4, BookRequest req) {
        try {
            // A selected request is marked waiting and any other is marked pending; an
            // SQLException is printed and not rethrown.
            if (req.selected) {
                BookDao2.getInstance().markMediaWaiting(c4, req.bookId);
            } else {
                BookDao2.getInstance().markMediaPending(c4, req.bookId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void markBookPending(DbConnection2 c4, BookRequest request) {
        // The field is set before the write, so it stays 3 even if the write throws.
        if (request.pdfProgress == 0) {
            try {
                // Only a progress of 0 is changed: the request is moved to 3, and the same value 3
                // is written as PDF progress for the request's member.
                request.pdfProgress = 3;
                BookDao2.getInstance().updatePdfProgress(c4, request.bookId, request.memberId, 3);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up whether all files are present, then delegates. For example, a fully downloaded book
     * is finished whatever the flag, while an incomplete one with the flag false is left
     * unchanged.
     */
    public static void dispatchBookRequest(DbConnection2 c4, BookRequest req, boolean removeTaskIfNotDownloaded) {
        handleBookRequest(c4, req, removeTaskIfNotDownloaded, BookDao2.getInstance().isAllFilesDownloaded(c4, req.bookId));
    }

    private static void handleBookRequest(DbConnection2 c4, BookRequest req, boolean removeTaskIfNotDownloaded, boolean isAllFilesDownloaded) {
        // When all files are present the request is forced to status 3 and progress 100 before
        // finishDownload persists it; when they are not, the task is stopped only if the
        // caller asked for removal.
        if (isAllFilesDownloaded) {
            req.pdfStatus = 3;
            req.pdfProgress = 100;
            finishDownload(c4, req.bookId, req.memberId);
        } else if (removeTaskIfNotDownloaded) {
            stopDownload(c4, req.bookId, req.memberId);
        }
    }

    public static void resumeDownloads(DbConnection2 c4, boolean init) {
        // Does the same work as resumeQueue, but synchronously on the caller's thread and
        // connection.
        PageLoader.getInstance().switchMode(c4, init);
    }

    /**
     * The second argument selects the update: 3 calls updateLessonStatusPending, 2 calls
     * updateStatusRelationLessons with 4 and 1, and any other value calls
     * updateLessonsStatusByType.
     */
    public static void restoreLesson(DbConnection2 c4, int pSeriesId, int pBookId) {
        if (pBookId == 3) {
            BookDao2.getInstance().updateLessonStatusPending(c4, pSeriesId);
        } else if (pBookId == 2) {
            BookDao2.getInstance().updateStatusRelationLessons(c4, 4, pSeriesId, 1);
        } else {
            BookDao2.getInstance().updateLessonsStatusByType(c4, pSeriesId);
        }
    }

    /**
     * Stores lesson status 1 before broadcasting. This method and the other per-lesson notifiers
     * use the KEY_PARAM_COURSE_ID and KEY_PARAM_LESSON_NO extras, while notifyLessonState sends
     * the same actions with KEY_BOOK_ID and KEY_MEDIA_ID.
     */
    public static void notifyLessonStart(DbConnection2 c4, int courseId, int lessonNo) {
        BookDao2.getInstance().updateLessonStatus(c4, 1, courseId, lessonNo);
        Intent i2 = new Intent("lesson_download_start");
        i2.putExtra("KEY_PARAM_COURSE_ID", courseId);
        i2.putExtra("KEY_PARAM_LESSON_NO", lessonNo);
        BroadcastSender.sendBroadcast(i2);
    }

    public static void notifyLessonWait(DbConnection2 c4, int courseId, int lesson) {
        BookDao2.getInstance().updateLessonStatus(c4, 4, courseId, lesson);
        Intent i2 = new Intent("lesson_download_wait");
        i2.putExtra("KEY_PARAM_COURSE_ID", courseId);
        i2.putExtra("KEY_PARAM_LESSON_NO", lesson);
        BroadcastSender.sendBroadcast(i2);
    }

    /**
     * The progress is written and broadcast without clamping.
     */
    public static void notifyLessonProgress(DbConnection2 c4, int pSeriesId, int pBookId, int downloadProgress) {
        BookDao2.getInstance().updateLessonProgress(c4, pSeriesId, pBookId, downloadProgress);
        Intent i2 = new Intent("lesson_download_update_progress");
        i2.putExtra("KEY_PARAM_COURSE_ID", pSeriesId);
        i2.putExtra("KEY_PARAM_LESSON_NO", pBookId);
        i2.putExtra("KEY_PARAM_LESSON_PROGRESS", downloadProgress);
        BroadcastSender.sendBroadcast(i2);
    }

    public static void notifyLessonStop(DbConnection2 c4, int seriesId, int pBookId) {
        BookDao2.getInstance().updateLessonStatus(c4, 2, seriesId, pBookId);
        Intent i2 = new Intent("lesson_download_stop");
        i2.putExtra("KEY_PARAM_COURSE_ID", seriesId);
        i2.putExtra("KEY_PARAM_LESSON_NO", pBookId);
        BroadcastSender.sendBroadcast(i2);
    }

    public static void notifyLessonError(DbConnection2 c4, int seriesId, int pBookId) {
        BookDao2.getInstance().updateLessonStatus(c4, 5, seriesId, pBookId);
        Intent i2 = new Intent("lesson_download_error");
        i2.putExtra("KEY_PARAM_COURSE_ID", seriesId);
        i2.putExtra("KEY_PARAM_LESSON_NO", pBookId);
        BroadcastSender.sendBroadcast(i2);
    }

    public static void notifyLessonState(DbConnection2 c4, int stateCode, int bookId, int lessonNo) {
        // The state is written for every code, including codes outside 1 to 5, which then leave
        // action empty and send nothing.
        BookDao2.getInstance().updateMediaState(c4, stateCode, bookId, lessonNo);
        String action = "";
        switch (stateCode) {
            case 1:
                action = "lesson_download_start";
                break;
            case 2:
                action = "lesson_download_stop";
                break;
            case 3:
                // finished media is reported through the event bus instead of a broadcast
                EventBus.getDefault().post(new MediaPosition(bookId, lessonNo, -1, null, true));
                return;
            case 4:
                action = "lesson_download_wait";
                break;
            case 5:
                action = "lesson_download_error";
                break;
        }
        // Reached with an empty action only for codes other than 1, 2, 4 and 5.
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.putExtra("KEY_BOOK_ID", bookId);
            intent.putExtra("KEY_MEDIA_ID", lessonNo);
            BroadcastSender.sendBroadcast(intent);
        }
    }

    public static void updateBookStatusFromRequest(DbConnection2 c4, BookRequest req) {
        try {
            // A request the user has just clicked takes precedence over the media status; statuses
            // other than 2, 3 and 4 leave the rows untouched.
            if (req.selected || req.mediaStatus == 2) {
                BookDao2.getInstance().updateLessonsUnfinished(c4, req.bookId);
            } else if (req.mediaStatus == 3) {
                BookDao2.getInstance().updateStatusRelationLessons(c4, 4, req.bookId, 1);
            } else if (req.mediaStatus == 4) {
                BookDao2.getInstance().updateLessonsMixedStatus(c4, req.bookId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes status 3, then progress 100, and reports completion only on the event bus, not by
     * broadcast.
     */
    public static void finishVideoDownload(DbConnection2 c4, int pSeriesId, int pBookId, VideoSource source) {
        BookDao2.getInstance().updateLessonStatus(c4, 3, pSeriesId, pBookId);
        BookDao2.getInstance().updateLessonProgress(c4, pSeriesId, pBookId, 100);
        EventBus.getDefault().post(new MediaPosition(pSeriesId, -1, pBookId, source, false));
    }

    /**
     * Sends a float under KEY_SINGLE_VIDEO_PROGRESS and writes nothing to the database, while
     * notifyLessonProgress sends the same action with an int under KEY_PARAM_LESSON_PROGRESS.
     */
    public static void sendVideoProgress(PageTask pageTask, float progress) {
        Intent intent = new Intent("lesson_download_update_progress");
        intent.putExtra("KEY_BOOK_ID", pageTask.bookId);
        intent.putExtra("KEY_MEDIA_ID", pageTask.mediaId);
        intent.putExtra("KEY_SINGLE_VIDEO_PROGRESS", progress);
        BroadcastSender.sendBroadcast(intent);
    }
}
