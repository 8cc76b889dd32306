/*
 * PageLoader is a lazily created singleton that decides which queued book request gets loaded next
 * and keeps three shared singletons in step. It works with the request queue (cacheManager), the
 * saved lists (fileCache) and the request currently being loaded (dbManager.getRequest). Public
 * entry points come in two kinds. Executor tasks open both database connections, hold the instance
 * monitor and close the connections in finally. Synchronized methods use connections supplied by
 * the caller. A request usually runs startLoad or loadPageFull, then checkAndLoad, then
 * handleLoaded or dispatchLoad, then loadIfNeeded, and ends in dbManager.beginLoad. Most failures
 * fall back to openPage, which drops the book and lets the queue's last item take over.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.database.SQLException;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.BookLoader;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.download.db.DownloadInfoDao;
import com.bravano.vvportal.download.queue.DownloadQueueManager;
import com.bravano.vvportal.download.queue.PlaybackQueue;
import com.bravano.vvportal.download2.PageCache;
import com.bravano.vvportal.download3.ResourceChecker;
import com.bravano.vvportal.loading.LoadingHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;
import com.bravano.vvportal.viewer.state.BookCatalog;

import java.util.ArrayList;
import java.util.LinkedList;

import io.reactivex.functions.Action;

public class PageLoader {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object,
     * so other threads never see a half-built one.
     */
    private static volatile PageLoader instance = null;

    /**
     * This object is separate from the instance monitor used by the synchronized methods and
     * executor tasks, so holding it through getLock does not block them.
     */
    private final Object lock = new Object();

    /**
     * Queue of book requests. Loading always picks its last item (getLastItem, isLastItem); it
     * also keeps a pending list.
     */
    private final DownloadQueueManager cacheManager;
    /**
     * Holds saved lists that are restored, saved, cleared or reset around loads and mode switches.
     */
    private final PlaybackQueue fileCache;
    /**
     * Holds the request currently loading; the getRequest, isLoading and clearAll calls decide
     * which book is "current".
     */
    private final PageCache dbManager;

    /**
     * The constructor is private so getInstance is the only way to create the object; all three
     * collaborators are fetched once here.
     */
    private PageLoader() {
        cacheManager = DownloadQueueManager.getInstance();
        fileCache = PlaybackQueue.getInstance();
        dbManager = PageCache.getInstance();
    }

    /**
     * The second null check, made while holding the class lock, stops two threads that both saw
     * null from creating two instances.
     */
    public static PageLoader getInstance() {
        if (instance == null) {
            synchronized (PageLoader.class) {
                if (instance == null) {
                    instance = new PageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * 停止下载并从队列中移除书籍，如有需要重新处理队列
     */
    private synchronized void restartLoad(DbConnection jDB, DbConnection2 jDB2, int bookId, int pageNo, boolean jumpSavCache) {
        // Stops the book's download and removes it from the queue. A new load starts only when the
        // book was actually queued and either no request is current or the current request is this
        // same book. For example, removing book 7 while book 9 is current leaves 9 loading.
        // android.database.SQLException is unchecked, so it only reaches this catch if the calls
        // throw it. Queue changes made before the failure stay in place.
        try {
            DownloadDispatcher.stopDownload(jDB2, bookId, pageNo);
            final BookRequest jQB = cacheManager.removeById(bookId);

            // jumpSavCache also drops the book from the pending list, so it cannot come back from
            // there.
            if (jumpSavCache) {
                cacheManager.removePendingById(bookId);
            }

            if (jQB != null) {
                final BookRequest jCur = dbManager.getRequest();
                if (jCur != null) {
                    final boolean dCurrentOpen = jCur.bookId == bookId;

                    if (dCurrentOpen) {
                        prepareLoad(jDB, jDB2, jumpSavCache);
                    }
                } else {
                    prepareLoad(jDB, jDB2, jumpSavCache);
                }
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * 读取下载信息并加入队列，执行回调后开始加载
     */
    private void startLoad(DbConnection jDB, DbConnection2 jDB2, int bookId, int pageNo, boolean b, Action action) {
        // Not synchronized itself, so it relies on every caller holding the instance monitor. Op 2
        // pauses and clears whatever request was current before the new one is queued. The action
        // runs after addItem and restoreSaved but before beginLoad, so the caller's page changes
        // reach dbManager first. An exception here or inside the action is only printed, and
        // beginLoad is then skipped.
        syncPageState(jDB2, 2);
        try {
            final DownloadInfoDao downloadPlayer = DownloadInfoDao.getInstance();
            final BookRequest downloadObj = downloadPlayer.loadDownloadInfo(jDB2, jDB, bookId, pageNo, b, false);
            cacheManager.addItem(downloadObj, true);
            fileCache.restoreSaved();

            if (action != null) {
                action.run();
            }

            dbManager.beginLoad(jDB, jDB2, downloadObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores and clears the current request, then refreshes from the queue. The refresh is
     * skipped only when both jumpSavCache and isWifiSyncAllowed are true. With jumpSavCache false,
     * b is always true.
     */
    private synchronized void prepareLoad(DbConnection jDB, DbConnection2 jDB2, boolean jumpSavCache) {
        syncPageState(jDB2, 1);

        final boolean b = !(jumpSavCache && ServerApi.isWifiSyncAllowed());

        if (b) {
            refreshCurrent(jDB, jDB2);
        }
    }

    /**
     * 按操作类型更新当前请求的下载状态，然后清除当前请求
     */
    private synchronized void syncPageState(DbConnection2 jDB, int op) {
        // The dispatcher is called only when a current request exists and its format passes
        // isTypeTwoToFour. Op 2 pauses; op 1 and any other value restore.
        final BookRequest jCur = dbManager.getRequest();
        final boolean dInDB = jCur != null && AppStateChecks.isTypeTwoToFour(jCur.format);

        if (dInDB) {
            try {
                switch (op) {
                    case 2:
                        DownloadDispatcher.pauseDownload(jDB, jCur.bookId);
                        break;
                    case 1:
                    default:
                        DownloadDispatcher.restoreLesson(jDB, jCur.bookId, jCur.format);
                        break;
                }
            } catch (SQLException e) {
                ErrorLogger.log(e);
            }
        }

        // clearAll runs in every case, including when there is no current request or the
        // dispatcher call threw, so callers can count on the current request being cleared.
        dbManager.clearAll();
    }

    /**
     * Flags are only raised, never lowered: a false isOffline or selected in jRequest leaves
     * jCurRequest unchanged.
     */
    private synchronized void copyFlags(BookRequest jRequest, BookRequest jCurRequest) {
        if (jRequest.isOffline) {
            jCurRequest.isOffline = true;
        }

        if (jRequest.selected) {
            cacheManager.selectItem(jCurRequest);
            jCurRequest.selected = true;
        }
    }

    /**
     * Passing false means the Wi-Fi check in prepareLoad never applies, so refreshCurrent always
     * runs after the current request is restored and cleared.
     */
    private synchronized void loadCurrent(DbConnection jDB, DbConnection2 jDB2) {
        prepareLoad(jDB, jDB2, false);
    }

    /**
     * Not synchronized; its only caller, loadIfNeeded, holds the monitor. If another book is
     * current it is restored and cleared first. The local jCur still refers to that earlier
     * request, so the pending and wait calls below act on it, not on openId.
     */
    private void updateReadingState(DbConnection2 jDB, int openId) {
        final BookRequest jCur = dbManager.getRequest();

        if (jCur != null) {
            if (jCur.bookId != openId) {
                syncPageState(jDB, 1);
            }

            try {
                DownloadDispatcher.markBookPending(jDB, jCur);
                DownloadDispatcher.waitDownload(jDB, jCur.pdfStatus, jCur.bookId, jCur.memberId);
            } catch (SQLException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * A request counts as cached while the queue contains it; handleLoaded, dispatchLoad and
     * saveProgress do nothing once it has been removed.
     */
    private synchronized boolean isCached(BookRequest jReq) {
        return cacheManager.containsItem(jReq);
    }

    /**
     * The selection is applied before the request is queued, and checkAndLoad then decides how it
     * loads.
     */
    private synchronized void cacheAndLoad(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        cacheManager.applySelection(jRequest);
        cacheManager.addItem(jRequest, true);
        checkAndLoad(jDB, jDB2, jRequest);
    }

    /**
     * 根据更新时间和更新状态决定加载方式
     */
    private synchronized void checkAndLoad(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        // Formats 0 and 1 read book update data; every other format reads course data. Either
        // updateTime is not positive or status is 1, and then handleLoaded runs. Otherwise an
        // offline request goes to BookLoader with the update time, and any other request goes to
        // dispatchLoad. Example: format 0, updateTime 500, status 0, not offline → dispatchLoad;
        // format 2, updateTime 0 → handleLoaded whatever the status.
        final long updateTime;
        final int status;

        if (jRequest.format != 0 && jRequest.format != 1) {
            updateTime = BookDao2.getInstance().getCourseUpdateTime(jDB2, jRequest.bookId);
            status = BookDao2.getInstance().getCourseUpdateStatus(jDB2, jRequest.bookId);
        } else {
            updateTime = BookDao2.getInstance().getBookUpdateTime(jDB2, jRequest.bookId);
            status = BookDao2.getInstance().getBookUpdateStatus(jDB2, jRequest.bookId);
        }

        if (updateTime <= 0 || status == 1) {
            handleLoaded(jDB, jDB2, jRequest);
        } else {
            if (jRequest.isOffline) {
                BookLoader.loadBookAt(jRequest, updateTime);
            } else {
                dispatchLoad(jDB, jDB2, jRequest);
            }
        }
    }

    /**
     * Posts progress 10 for formats 0 and 1, whereas loadSafely posts 0. A SQLException from the
     * state updates is only printed, and loadIfNeeded still runs.
     */
    private synchronized void finishLoad(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        if (jRequest.format == 0) {
            DownloadDispatcher.postLoadingProgress(jRequest.bookId, 10);
        } else if (jRequest.format == 1) {
            DownloadDispatcher.postLoadingDone(jRequest.bookId, 10);
        }

        try {
            DownloadDispatcher.markBookPending(jDB2, jRequest);
            DownloadDispatcher.waitDownload(jDB2, jRequest.pdfStatus, jRequest.bookId, jRequest.memberId);
            // isTypeTwoToFour is checked before format 0, so format 0 takes the restore branch
            // only if that check is false.
            if (AppStateChecks.isTypeTwoToFour(jRequest.format)) {
                DownloadDispatcher.updateBookStatusFromRequest(jDB2, jRequest);
            } else if (jRequest.format == 0) {
                DownloadDispatcher.restoreBookState(jDB2, jRequest);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        loadIfNeeded(jDB, jDB2, jRequest);
    }

    /**
     * loadIfNeeded runs only when checkResourceStatus returns false. The loading event is posted
     * either way, carrying whether all files are downloaded.
     */
    private synchronized void loadWithJump(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        if (!ResourceChecker.checkResourceStatus(jDB, jDB2, jRequest.bookId, jRequest.format)) {
            loadIfNeeded(jDB, jDB2, jRequest);
        }

        final boolean progress = BookDao2.getInstance().isAllFilesDownloaded(jDB2, jRequest.bookId);
        ResourceChecker.postLoadingEvent(jRequest, progress);
    }

    /**
     * When isType13Downloaded is true the book leaves the queue and the event reports true without
     * loading. Otherwise it may load, and the event reports the real file state.
     */
    private synchronized void loadFromStore(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        final boolean isType13Downloaded = BookDao2.getInstance().isType13Downloaded(jDB2, jRequest.bookId);

        if (isType13Downloaded) {
            cacheManager.removeById(jRequest.bookId);
            ResourceChecker.postLoadingEvent(jRequest, true);
        } else {
            loadIfNeeded(jDB, jDB2, jRequest);
            final boolean progress = BookDao2.getInstance().isAllFilesDownloaded(jDB2, jRequest.bookId);
            ResourceChecker.postLoadingEvent(jRequest, progress);
        }
    }

    /**
     * Marks the book pending, posts progress 0 for formats 0 and 1, waits on its PDF status, then
     * hands it to BookLoader. On failure the loading UI is cancelled and openPage drops the book
     * so the queue can move on.
     */
    private synchronized void loadSafely(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        try {
            DownloadDispatcher.markBookPending(jDB2, jRequest);

            if (jRequest.format == 0) {
                DownloadDispatcher.postLoadingProgress(jRequest.bookId, 0);
            } else if (jRequest.format == 1) {
                DownloadDispatcher.postLoadingDone(jRequest.bookId, 0);
            }

            DownloadDispatcher.waitDownload(jDB2, jRequest.pdfStatus, jRequest.bookId, jRequest.memberId);

            BookLoader.loadBook(jRequest);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            LoadingHelper.cancelLoading(jRequest.bookId);
            openPage(jDB, jDB2, jRequest.bookId, jRequest.memberId);
        }
    }

    /**
     * Proceeds only when the request is the queue's last item. Then the reading state is updated,
     * loading begins and the event is posted. A failure falls back to openPage.
     */
    private synchronized void loadIfNeeded(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        final boolean dDownloaded = isDownloaded(jRequest);

        if (dDownloaded) {
            updateReadingState(jDB2, jRequest.bookId);

            try {
                finishLoading(jDB, jDB2, jRequest);
                ResourceChecker.postLoadingEvent(jRequest, BookDao2.getInstance().isAllFilesDownloaded(jDB2, jRequest.bookId));
            } catch (SQLException e) {
                ErrorLogger.log(e);
                openPage(jDB, jDB2, jRequest.bookId, jRequest.memberId);
            }
        }
    }

    /**
     * Unsynchronized helper called only from loadIfNeeded under the monitor. Op 2 pauses and
     * clears the old current request before beginLoad installs the new one.
     */
    private void finishLoading(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        syncPageState(jDB2, 2);
        fileCache.restoreSaved();
        dbManager.beginLoad(jDB, jDB2, jRequest);
    }

    /**
     * Executor tasks lock the singleton itself, the same monitor the synchronized methods use, so
     * tasks and direct calls never overlap. Both connections are closed in finally on every path.
     */
    public void clearPage(int bookId, int pageNo) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();

                try {
                    // The stop notification is always sent; skipPage runs only when this book is
                    // the one loading.
                    DownloadDispatcher.notifyLessonStop(jDB2, bookId, pageNo);

                    final boolean dIsLoading = dbManager.isLoading();

                    if (dIsLoading) {
                        final BookRequest j = dbManager.getRequest();

                        if (j != null && j.bookId == bookId) {
                            dbManager.skipPage(jDB, jDB2, bookId, pageNo);
                        }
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

    /**
     * The lambdas capture the connections opened here; they run inside startLoad before this
     * task's finally closes them.
     */
    public void jumpToPage(int openId, int openType, int kind, boolean jumpSavCache, int pageNo) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    // && binds tighter than ||, so the network is required for openType 3 or for
                    // openType 4 with kind 3. For example, openType 4 with kind 2 skips the check.
                    if (openType == 4 && kind == 3 || openType == 3) {
                        if (!ServerApi.isNetworkConnected()) {
                            DownloadDispatcher.notifyLessonError(jDB2, openId, pageNo);
                            // Returning inside try still runs finally, so the connections are
                            // closed on this early exit.
                            return;
                        } else {
                            DownloadDispatcher.notifyLessonWait(jDB2, openId, pageNo);
                        }
                    }
                    final boolean dIsLoading = dbManager.isLoading();

                    if (dIsLoading) {
                        final BookRequest j = dbManager.getRequest();
                        if (j != null && j.bookId == openId) {
                            try {
                                dbManager.prependPages(jDB, jDB2, openId, openType, pageNo);
                            } catch (SQLException e) {
                                DownloadDispatcher.notifyLessonError(jDB2, openId, pageNo);
                                ErrorLogger.log(e);
                            }
                        } else {
                            // A different book is loading, so startLoad pauses it first and the
                            // prepend is deferred until the new request is queued.
                            startLoad(jDB, jDB2, openId, openType, jumpSavCache,
                                    () -> dbManager.prependPages(jDB, jDB2, openId, openType, pageNo));
                        }
                    } else {
                        startLoad(jDB, jDB2, openId, openType, jumpSavCache,
                                () -> dbManager.prependPages(jDB, jDB2, openId, openType, pageNo));
                    }
                } catch (Exception e) {
                    // A SQLException from the error notification itself is dropped so ErrorLogger
                    // still records the original exception.
                    try {
                        DownloadDispatcher.notifyLessonError(jDB2, openId, pageNo);
                    } catch (SQLException ignored) {
                    }
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    public void requestPage(int openId, int kind, boolean jumpSavCache) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    // The counts are read once before branching; elements 0 and 1 are used as the
                    // two setPageIndex arguments in both branches.
                    final int[] courseLessonCounts = BookDao2.getInstance().getCourseLessonCounts(jDB2, openId);
                    final boolean dIsLoading = dbManager.isLoading();

                    if (dIsLoading) {
                        final BookRequest j = dbManager.getRequest();
                        if (j != null && j.bookId == openId) {
                            try {
                                dbManager.setPageIndex(jDB2, courseLessonCounts[0], courseLessonCounts[1]);
                            } catch (SQLException e) {
                                ErrorLogger.log(e);
                            }
                        } else {
                            startLoad(jDB, jDB2, openId, kind, jumpSavCache, () -> {
                                dbManager.setPageIndex(jDB2, courseLessonCounts[0], courseLessonCounts[1]);
                            });
                        }
                    } else {
                        startLoad(jDB, jDB2, openId, kind, jumpSavCache, () -> {
                            dbManager.setPageIndex(jDB2, courseLessonCounts[0], courseLessonCounts[1]);
                        });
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

    /**
     * Same pattern as jumpToPage without the network check: apply the page flags directly when
     * this book is loading, otherwise start it and apply them through startLoad's action.
     */
    public void updatePageRange(int openId, int openType, boolean jumpSavCache, int visiblePageStart, int visiblePageEnd, int totalPageCount) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    final boolean dIsLoading = dbManager.isLoading();

                    if (dIsLoading) {
                        final BookRequest j = dbManager.getRequest();
                        if (j != null && j.bookId == openId) {
                            try {
                                dbManager.applyPageFlags(jDB2, openId, visiblePageStart, visiblePageEnd, totalPageCount);
                            } catch (SQLException e) {
                                ErrorLogger.log(e);
                            }
                        } else {
                            startLoad(jDB, jDB2, openId, openType, jumpSavCache, () -> {
                                dbManager.applyPageFlags(jDB2, openId, visiblePageStart, visiblePageEnd, totalPageCount);
                            });
                        }
                    } else {
                        startLoad(jDB, jDB2, openId, openType, jumpSavCache, () -> {
                            dbManager.applyPageFlags(jDB2, openId, visiblePageStart, visiblePageEnd, totalPageCount);
                        });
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

    /**
     * The lambdas capture the list references, not copies, so any change the caller makes before
     * the task runs is what applyPageChanges sees.
     */
    public void updatePageList(
            int bookId, int bookType, boolean jumpSavCache,
            ArrayList<Integer> allPageArray, ArrayList<Integer> visiblePageArray,
            ArrayList<Integer> cachePageArray, ArrayList<PageTask> imgTasks
    ) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    final boolean dIsLoading = dbManager.isLoading();

                    if (dIsLoading) {
                        final BookRequest j = dbManager.getRequest();
                        if (j != null && j.bookId == bookId) {
                            try {
                                dbManager.applyPageChanges(jDB2, bookId, allPageArray, visiblePageArray, cachePageArray, imgTasks);
                            } catch (SQLException e) {
                                ErrorLogger.log(e);
                            }
                        } else {
                            startLoad(jDB, jDB2, bookId, bookType, jumpSavCache, () -> {
                                dbManager.applyPageChanges(jDB2, bookId, allPageArray, visiblePageArray, cachePageArray, imgTasks);
                            });
                        }
                    } else {
                        startLoad(jDB, jDB2, bookId, bookType, jumpSavCache, () -> {
                            dbManager.applyPageChanges(jDB2, bookId, allPageArray, visiblePageArray, cachePageArray, imgTasks);
                        });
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

    public void loadPageNumber(int openId, boolean jumpSavCache, int pageNo) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    // Offline sends lesson state 5 and stops; online sends state 4 and continues.
                    // Here startLoad gets 0 as its fourth argument.
                    final boolean dNetClosed = !ServerApi.isNetworkConnected();

                    if (dNetClosed) {
                        DownloadDispatcher.notifyLessonState(jDB2, 5, openId, pageNo);
                    } else {
                        DownloadDispatcher.notifyLessonState(jDB2, 4, openId, pageNo);
                        final boolean dIsLoading = dbManager.isLoading();

                        if (dIsLoading) {
                            final BookRequest j = dbManager.getRequest();
                            if (j != null && j.bookId == openId) {
                                try {
                                    dbManager.prependDisplayed(jDB2, openId, pageNo);
                                } catch (SQLException e) {
                                    ErrorLogger.log(e);
                                }
                            } else {
                                startLoad(jDB, jDB2, openId, 0, jumpSavCache, () -> {
                                    dbManager.prependDisplayed(jDB2, openId, pageNo);
                                });
                            }
                        } else {
                            startLoad(jDB, jDB2, openId, 0, jumpSavCache, () -> {
                                dbManager.prependDisplayed(jDB2, openId, pageNo);
                            });
                        }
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

    /**
     * 写入待处理列表后，重新读取队列中最后一项并加载
     */
    public synchronized void refreshCurrent(DbConnection jDB, DbConnection2 jDB2) {
        // The pending list is flushed before the last item is read, so the choice reflects it.
        // Only pdfStatus and mediaStatus are copied from the fresh download info; the queued
        // object keeps its own flags. With an empty queue nothing happens.
        cacheManager.flushPending(jDB2);

        final BookRequest curFirst = cacheManager.getLastItem();

        if (curFirst != null) {
            try {
                final BookRequest downloadObj = DownloadInfoDao.getInstance().loadDownloadInfo(jDB2, jDB, curFirst.bookId, curFirst.format, curFirst.isOffline, curFirst.selected);
                curFirst.pdfStatus = downloadObj.pdfStatus;
                curFirst.mediaStatus = downloadObj.mediaStatus;

                checkAndLoad(jDB, jDB2, curFirst);
            } catch (SQLException e) {
                ErrorLogger.log(e);
                // openPage removes this book from the queue, so a repeated failure does not pick
                // the same item again.
                openPage(jDB, jDB2, curFirst.bookId, curFirst.memberId);
            }
        }
    }

    public synchronized void loadPageAt(DbConnection jDB, DbConnection2 jDB2, int targetId) {
        // Nothing happens when nobody is signed in, because the download rows belong to a
        // member.
        if (VVPApplication.instance.user != null) {
            openPage(jDB, jDB2, targetId, VVPApplication.instance.user.id);
        }
    }

    /**
     * Resets the saved lists and drops the book with jumpSavCache false, so its pending entry is
     * kept; error handlers use this as their fallback.
     */
    public synchronized void openPage(DbConnection jDB, DbConnection2 jDB2, int targetId, int pageNo) {
        fileCache.resetAll();
        restartLoad(jDB, jDB2, targetId, pageNo, false);
    }

    /**
     * When the requested book is already current, only its flags are merged and completion is
     * signalled, with no second queue entry. Otherwise the request is queued and checked. Any
     * exception cancels the loading UI and drops the book.
     */
    public synchronized void loadPageFull(DbConnection jDB, DbConnection2 jDB2, int openId, int openType, int pageNo, boolean saveCache, boolean jumpSavCache) {
        try {
            final DownloadInfoDao downloadPlayer = DownloadInfoDao.getInstance();
            final BookRequest downloadObj = downloadPlayer.loadDownloadInfo(jDB2, jDB, openId, openType, saveCache, jumpSavCache);
            final BookRequest jCurRequest = dbManager.getRequest();

            if (jCurRequest != null) {
                if (jCurRequest.bookId == openId) {
                    copyFlags(downloadObj, jCurRequest);
                    ResourceChecker.notifyLoadingDone(jCurRequest);
                } else {
                    cacheAndLoad(jDB, jDB2, downloadObj);
                }
            } else {
                cacheAndLoad(jDB, jDB2, downloadObj);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            LoadingHelper.cancelLoading(openId);
            openPage(jDB, jDB2, openId, pageNo);
        }
    }

    /**
     * Requests no longer in the queue are ignored, so a book removed while its update check ran
     * does not load.
     */
    public synchronized void handleLoaded(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        final boolean jCached = isCached(jRequest);
        if (jCached) {
            loadSafely(jDB, jDB2, jRequest);
        }
    }

    /**
     * 保存更新后的文件信息和更新时间，然后继续加载
     */
    public synchronized void saveProgress(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest, long updateTime) {
        // Formats 0 and 1 save book files, reset the update status to 0 and post progress 10. Any
        // other format saves course files only when isTypeTwoToFour holds; otherwise it saves
        // nothing and goes straight to the state update and loadIfNeeded. Any exception is logged
        // and the book dropped through openPage.
        final boolean jCached = isCached(jRequest);
        if (jCached) {
            try {
                final boolean type2 = AppStateChecks.isTypeTwoToFour(jRequest.format);
                if (jRequest.format != 0 && jRequest.format != 1) {
                    if (type2) {
                        final BookCatalog jCatalog = BookDao2.getInstance().queryCourse(jDB2, jRequest.bookId);
                        BookDao2.getInstance().saveCourseFiles(jDB2, jRequest.bookId, jCatalog);
                        BookDao2.getInstance().updateCourseUpdateTime(jDB2, jRequest.bookId, updateTime);
                        BookDao2.getInstance().updateCourseStatus(jDB2, jRequest.bookId, 0);
                    }
                } else {
                    final BookInfo bookInfo = BookDao2.getInstance().getBookInfo(jDB2, jRequest.bookId);
                    BookDao2.getInstance().saveBookFiles(jDB2, jRequest, bookInfo);
                    BookDao2.getInstance().updateBookUpdateTime(jDB2, jRequest.bookId, updateTime);
                    BookDao2.getInstance().updateBookUpdateStatus(jDB2, jRequest.bookId, 0);
                    if (jRequest.format == 0) {
                        DownloadDispatcher.postLoadingProgress(jRequest.bookId, 10);
                    } else if (jRequest.format == 1) {
                        DownloadDispatcher.postLoadingDone(jRequest.bookId, 10);
                    }
                }

                if (type2) {
                    DownloadDispatcher.updateBookStatusFromRequest(jDB2, jRequest);
                } else if (jRequest.format == 0) {
                    DownloadDispatcher.restoreBookState(jDB2, jRequest);
                }
                loadIfNeeded(jDB, jDB2, jRequest);
            } catch (Exception e) {
                ErrorLogger.log(e);
                openPage(jDB, jDB2, jRequest.bookId, jRequest.memberId);
            }
        }
    }

    /**
     * Each item's download info is loaded. Items with serial 3 are not marked or queued but are
     * still recorded in tempList. Only contains is used, so push order does not matter. A
     * SQLException propagates to the caller and leaves earlier items queued.
     */
    public synchronized void batchLoad(DbConnection jDB, DbConnection2 jDB2, ArrayList<BookItem> libList) throws SQLException {
        final LinkedList<Integer> tempList = new LinkedList<>();

        for (BookItem j : libList) {

            final BookRequest downloadObj = DownloadInfoDao.getInstance().loadDownloadInfo(jDB2, jDB, j.id, j.downloadState, true, false);

            if (j.serial != 3) {

                DownloadDispatcher.markBookPending(jDB2, downloadObj);
                DownloadDispatcher.waitDownload(jDB2, downloadObj.pdfStatus, downloadObj.bookId, downloadObj.memberId);

                cacheManager.addItem(downloadObj, true);
            }

            tempList.push(j.id);
        }

        final BookRequest currentItem = dbManager.getRequest();
        final BookRequest lastItem = cacheManager.getLastItem();

        // If the current book is in the batch it keeps loading. Otherwise the new last item is
        // started. Nothing is started if the queue is empty.
        if (currentItem != null) {
            // 当前书籍不在本批列表中时才加载队列中最后一项
            if (!tempList.contains(currentItem.bookId) && lastItem != null) {
                checkAndLoad(jDB, jDB2, lastItem);
            }
        } else if (lastItem != null) {
            checkAndLoad(jDB, jDB2, lastItem);
        }
    }

    /**
     * Every listed book leaves the queue first. The current request is restored and replaced by
     * the queue's last item when it was among them or when none was current. The retry dispatch
     * runs afterwards in every case.
     */
    public synchronized void batchRemove(DbConnection jDB, DbConnection2 jDB2, ArrayList<BookItem> libList, int retryType) {
        final LinkedList<Integer> tempList = new LinkedList<>();

        for (BookItem j : libList) {
            cacheManager.removeById(j.id);
            tempList.push(j.id);
        }

        final BookRequest currentItem = dbManager.getRequest();

        if (currentItem != null) {
            if (tempList.contains(currentItem.bookId)) {
                loadCurrent(jDB, jDB2);
            }
        } else {
            loadCurrent(jDB, jDB2);
        }

        DownloadDispatcher.retryDownloadList(libList, retryType);
    }

    /**
     * Turning on moves every queued item to pending, adds the current request and saves the lists.
     * Turning off discards pending and saved lists. Both end with an empty item queue, followed by
     * a pause (on) or restore (off) that clears the current request.
     */
    public synchronized void switchMode(DbConnection2 jDB2, boolean isOn) {
        try {
            if (isOn) {
                cacheManager.removeAllToPending(jDB2);

                final BookRequest jCur = dbManager.getRequest();
                if (jCur != null) {
                    cacheManager.addPending(jCur);
                    fileCache.saveLists();
                }
            } else {
                cacheManager.clearPending();
                fileCache.clearSaved();
            }

            cacheManager.clearItems();
            syncPageState(jDB2, isOn ? 2 : 1);
        } catch (Exception e) {
            // A failure part-way leaves the queue state half switched; it is only logged.
            ErrorLogger.log(e);
        }
    }

    /**
     * 发送跳转结果广播
     */
    public void sendJumpBroadcast(PageTask obj, int kind, int state) {
        // The intent is always broadcast, even with no action set when state is not 0, kind is
        // neither 1 nor 2, or kind is 2 with type 8. Example: kind 1 and type 4 gives the image
        // action with page and media ids; kind 1 and type 3 gives the PDF action with the page
        // only.
        final Intent intent = new Intent();
        if (state == 0) {
            if (kind == 1) {
                if (obj.type == 5 || obj.type == 4 || obj.type == 6) {
                    intent.setAction("com.bravano.vvportal.viewer.download.img.jump.over");
                    intent.putExtra("jumpPageNo", obj.pageNo);
                    intent.putExtra("jumpMediaId", obj.mediaId);
                } else {
                    intent.setAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
                    intent.putExtra("jumpPageNo", obj.pageNo);
                }
            } else if (kind == 2) {
                if (obj.type != 8) {
                    intent.setAction("com.bravano.vvportal.viewer.download.media.jump.over");
                    // For media jumps, loadState and renderState are sent as the link id and the
                    // event type.
                    intent.putExtra("jumpLinkId", obj.loadState);
                    intent.putExtra("jumpEventType", obj.renderState);
                }
            }
        }
        BroadcastSender.sendBroadcast(intent);
    }

    public synchronized boolean isPageCached(int id) {
        return cacheManager.containsId(id);
    }

    /**
     * "Downloaded" here means the request is the queue's last item; loadIfNeeded relies on this to
     * load only that item.
     */
    public synchronized boolean isDownloaded(BookRequest jRequest) {
        return cacheManager.isLastItem(jRequest);
    }

    public Object getLock() {
        return lock;
    }

    /**
     * 清空下载队列，只保留指定书籍
     */
    public synchronized void closePage(int bookId) {
        // Opens its own connection although it is synchronized, and closes it in finally. The book
        // is removed before clearItems so it survives and is re-added alone; if it was not queued,
        // the queue ends empty.
        final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

        try {
            cacheManager.deleteAllFromDb(jDB2);
            cacheManager.clearPending();
            fileCache.clearSaved();
            final BookRequest jCur = cacheManager.removeById(bookId);
            cacheManager.clearItems();

            if (jCur != null) {
                cacheManager.addItem(jCur, false);
            }

            final BookRequest jCurRequest = dbManager.getRequest();

            final boolean dStillLoading = jCurRequest != null;
            // Another book still current is restored and cleared; if the kept book is current it
            // keeps loading.
            if (dStillLoading) {
                if (jCurRequest.bookId != bookId) {
                    syncPageState(jDB2, 1);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Sends lesson state 2 first in every case; pages are discarded only when this book is the one
     * loading. Only the second connection is used.
     */
    public void updateProgress(int bookId, int pageNo) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    DownloadDispatcher.notifyLessonState(jDB2, 2, bookId, pageNo);

                    final boolean dIsLoading = dbManager.isLoading();

                    if (dIsLoading) {
                        final BookRequest j = dbManager.getRequest();
                        if (j != null && j.bookId == bookId) {
                            dbManager.discardPages(bookId, pageNo);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * No action is passed, so startLoad just queues and begins the book; pageNo goes into
     * startLoad's fourth parameter.
     */
    public void reopenPage(int bookId, int pageNo, boolean saveCache) {
        VVPApplication.instance.executor.execute(() -> {
            synchronized (PageLoader.getInstance()) {
                final DbConnection jDB = DbConnectionManager.getInstance().openDatabase();
                final DbConnection2 jDB2 = DbConnectionManager2.getInstance().openDatabase();

                try {
                    startLoad(jDB, jDB2, bookId, pageNo, saveCache, null);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    DbConnectionManager.getInstance().closeDatabase();
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    /**
     * -1 means no target. The saved lists are cleared whenever a target is given, even if it is
     * not found. The downloaded list is searched before pending, and the found request is
     * deselected. Offline requests stay queued; others are restarted with jumpSavCache true, which
     * also drops the pending entry and may skip the refresh when Wi-Fi sync is allowed.
     */
    public synchronized void closeAndLoad(DbConnection jDB, DbConnection2 jDB2, int targetId) {
        if (targetId != -1) {

            fileCache.clearSaved();

            BookRequest jQB = cacheManager.getDownloadedById(targetId);
            if (jQB == null) {
                jQB = cacheManager.getPendingById(targetId);
            }

            if (jQB != null) {

                jQB.selected = false;

                if (!jQB.isOffline) {
                    restartLoad(jDB, jDB2, targetId, jQB.memberId, true);
                }
            }
        }
    }

    /**
     * Only queued requests proceed. With pdfStatus 3, format 0 goes to loadFromStore and every
     * other format to loadWithJump; any other pdfStatus goes to finishLoad.
     */
    public synchronized void dispatchLoad(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        if (isCached(jRequest)) {
            if (jRequest.pdfStatus == 3) {
                if (jRequest.format == 0) {
                    loadFromStore(jDB, jDB2, jRequest);
                } else {
                    loadWithJump(jDB, jDB2, jRequest);
                }
            } else {
                finishLoad(jDB, jDB2, jRequest);
            }
        }
    }

    /**
     * Offline, only resumeDownloads runs and the request stays queued. Online, the request is
     * dispatched, removed, and the queue's last item loaded in its place.
     */
    public synchronized void loadOnce(DbConnection jDB, DbConnection2 jDB2, BookRequest jRequest) {
        if (!ServerApi.isNetworkConnected()) {
            DownloadDispatcher.resumeDownloads(jDB2, true);
        } else {
            DownloadDispatcher.dispatchBookRequest(jDB2, jRequest, true);
            cacheManager.removeById(jRequest.bookId);
            loadCurrent(jDB, jDB2);
        }
    }
}
