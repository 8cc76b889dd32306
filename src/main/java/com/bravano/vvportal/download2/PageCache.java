/*
 * Manages loading the pages of one book request at a time: it holds the current request and book
 * info, fills the shared PlaybackQueue's current (pending), secondary (deferred) and primary lists
 * from BookDao2 queries, and runs at most one PdfDownloadThread for the next playable task.
 * beginLoad sets the request, and prepareLoad then either hands over to wifi sync or calls
 * loadPageRange. loadPageRange picks a page limit by format, queues tasks, starts downloads, runs
 * pending tasks and calls showNextTask. The public methods reorder or drop queued tasks under this
 * object's monitor, and several entry points first lock the PageLoader instance. resetState clears
 * the request state and stops the thread, and loadIfIdle then does nothing until a new beginLoad.
 */
package com.bravano.vvportal.download2;

import android.util.Pair;

import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.download.queue.PlaybackQueue;
import com.bravano.vvportal.download3.DownloadTaskState;
import com.bravano.vvportal.download3.PageState;
import com.bravano.vvportal.download3.TaskCompletionHandler;
import com.bravano.vvportal.event.DocumentEvent;
import com.bravano.vvportal.font.DocTypeUtil;
import com.bravano.vvportal.loading.event.LoadingEvent;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.lingala.zip4j.exception.ZipException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * 页面加载管理器
 */
public class PageCache {
    /**
     * Double-checked singleton: volatile makes a fully built instance visible to threads that skip
     * the synchronized block.
     */
    private static volatile PageCache instance = null;
    private final PlaybackQueue queue = PlaybackQueue.getInstance();
    /**
     * store and buffer are shared with TaskCompletionHandler and with every PdfDownloadThread
     * built here; resetState resets store and releases buffer.
     */
    private final PageState store = new PageState();
    private final DownloadTaskState buffer = new DownloadTaskState();
    /**
     * Set by PageUtils.isPageReady; it decides which of two page limits pickPage and pageFromInfo
     * return. resetState puts it back to true.
     */
    public boolean fromCache;
    public boolean isRefresh;
    /**
     * Set true by the queue-editing methods and false when showNextTask takes a task.
     */
    public boolean loading;
    /**
     * Index of the task last chosen, from the second value of nextPlayable.
     */
    public int position;
    private BookRequest request;
    private BookInfo entry;
    private PdfDownloadThread loader;
    /**
     * True after resetState and false after setRequest; loadIfIdle only advances while it is
     * false.
     */
    private boolean stopped;
    /**
     * Page limit for the current request, passed to the file queries and to each new loader.
     */
    private int pageNum;

    private PageCache() {
    }

    public static PageCache getInstance() {
        if (instance == null) {
            synchronized (PageCache.class) {
                if (instance == null) {
                    instance = new PageCache();
                }
            }
        }
        return instance;
    }

    /**
     * 按页码、类型排序待加载列表
     */
    private void deferLowPages(int pageIndex) {
        // Sorts by page, then by type, then moves the leading tasks below pageIndex to the end.
        // Pending pages 1,2,5,7 with pageIndex 5 become 5,7,1,2. Because the list is sorted, the
        // loop can stop at the first page not below pageIndex.
        ArrayList<PageTask> tasks = getPending();
        Collections.sort(tasks, (o1, o2) -> {
            if (o1.pageNo != o2.pageNo) {
                return o1.pageNo - o2.pageNo;
            } else {
                return o1.type - o2.type;
            }
        });
        //移动当前页码之前的文件至列表末尾
        ArrayList<PageTask> temp = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            PageTask f = tasks.get(i);
            if (f.pageNo >= pageIndex) break;
            temp.add(f);
        }
        if (!temp.isEmpty()) {
            tasks.removeAll(temp);
            tasks.addAll(temp);
        }
    }

    private void loadPages(DbConnection2 dbConn2) throws IOException, ZipException, JSONException {
        // checkData throws unless a request is set and, for formats 0 and 1, book info is loaded;
        // task info is filled before the pending tasks run.
        checkData();
        TaskCompletionHandler.fillTaskInfo(request, entry, dbConn2, store);
        TaskCompletionHandler.runPendingTasks(request, entry, dbConn2, fromCache, pageNum, buffer, store);
    }

    /**
     * 增加页面索引文件
     */
    private void addPageIndexes(DbConnection2 dbConn2, int type, ArrayList<Integer> data) {
        // Empty lists skip both queries; page tasks go into the primary list before file tasks.
        if (data.size() > 0) {
            ArrayList<PageTask> tasks1 = BookDao2.getInstance().queryFilesByPages(dbConn2, type, data);
            ArrayList<PageTask> tasks2 = BookDao2.getInstance().createPdfPageTasks(dbConn2, type, data);
            queue.addAllPrimary(tasks2);
            queue.addAllPrimary(tasks1);
        }
    }

    /**
     * 设置当前请求
     */
    private void setRequest(BookRequest request) {
        // resetState runs first so the previous request's thread and lists are cleared; it sets
        // stopped to true, so stopped must be set false after it.
        resetState();
        stopped = false;
        this.request = request;
        isRefresh = request.isOffline;
        request.startTime = System.currentTimeMillis();
    }

    /**
     * 插入异步页面请求
     */
    private void appendTasks(ArrayList<PageTask> ts) {
        // Replaces the deferred list with the given tasks.
        queue.setSecondaryList(ts);
    }

    /**
     * 插入页面请求
     */
    private synchronized void insertTasks(ArrayList<PageTask> result, boolean notify) {
        // Each new task first removes any pending task with the same book, page and type, so no
        // page is queued twice. Then the batch goes at the end, or at the head when notify is
        // true. Pending [A p3 t1, B p4] plus [A' p3 t1] with notify false gives [B, A'].
        if (!result.isEmpty()) {
            ArrayList<PageTask> list = getPending();
            for (int i = result.size() - 1; i > -1; i--) {
                PageTask temp = result.get(i);
                for (int j = list.size() - 1; j > -1; j--) {
                    PageTask old = list.get(j);
                    if (temp != null && old != null && temp.bookId == old.bookId && temp.pageNo == old.pageNo && temp.type == old.type) {
                        addTask(old);
                    }
                }
            }
            if (!notify) {
                list.addAll(result);
            } else {
                list.addAll(0, result);
            }
        }
    }

    /**
     * 比较新旧请求以确定退出线程的必要性
     */
    private synchronized boolean canLoad(BookRequest request, PageTask group) {
        // Keeps the running thread only when it is a media task for the same request and task and
        // has not stopped; in every other case a new thread is needed.
        return loader == null || !loader.isMediaTask() || !loader.isSameTask(request, group) || loader.stopped;
    }

    /**
     * 根据情况退出线程，并创建新线程加载
     */
    private void startLoader(PageTask group) {
        // The old thread is cancelled before the new one starts, so at most one loader runs.
        if (canLoad(request, group)) {
            stopLoader();
            loader = new PdfDownloadThread(request, entry, group, store, buffer, pageNum);
            loader.start();
        }
    }

    /**
     * 加载预处理
     */
    private synchronized void prepareLoad(DbConnection dbConn, DbConnection2 dbConn2) throws IOException, ZipException, JSONException {
        // Book info is loaded only for formats 0 and 1, which are the formats where checkData
        // requires it.
        if (hasStructuredPages()) {
            entry = BookDao2.getInstance().getBookInfo(dbConn2, request.bookId);
        }
        boolean wasDl = BookDao2.getInstance().isAllFilesDownloaded(dbConn2, request.bookId);
        // If wifi sync is allowed and the book still has files to download, sync and resumed
        // downloads take over and no pages load now.
        if (ServerApi.isWifiSyncAllowed() && !wasDl) {
            ServerApi.trySyncOnWifi(true);
            DownloadDispatcher.resumeDownloads(dbConn2, true);
        } else {
            loadPageRange(dbConn, dbConn2);
        }
    }

    /**
     * 加载页面，创建页面请求
     */
    private synchronized void loadPageRange(DbConnection dbConn, DbConnection2 dbConn2) throws IOException, ZipException, JSONException {
        // The request must already be set by setRequest; the check runs again after isPageReady.
        checkData();
        boolean special = AppStateChecks.isTypeTwoToFour(request.format);
        fromCache = PageUtils.isPageReady(dbConn, dbConn2, this.request);
        checkData();
        ArrayList<PageTask> list = null;
        // Format 0 takes its limit from book info (freePage when fromCache, else pageCount).
        // Format 1 uses 0 with a filtered query, and formats accepted by isTypeTwoToFour use the
        // course lesson counts. Any other format leaves list null and nothing is queued.
        if (request.format == 0 || request.format == 1) {
            if (request.format == 0) {
                pageNum = PageUtils.pageFromInfo(fromCache, entry);
                int i = request.bookId;
                boolean p = request.isOffline;
                list = BookDao2.getInstance().queryBookFiles(dbConn2, i, pageNum, p, fromCache);
            } else if (request.format == 1) {
                pageNum = 0;
                int i = request.bookId;
                list = BookDao2.getInstance().queryFilesFiltered(dbConn2, i, fromCache);
            }
        } else if (special) {
            int[] ts = BookDao2.getInstance().getCourseLessonCounts(dbConn2, request.bookId);
            // With counts {4, 9}, pageNum is 9 when fromCache and 4 otherwise.
            pageNum = PageUtils.pickPage(ts[0], ts[1], fromCache);
            int i = request.bookId;
            boolean p = request.isOffline;
            list = BookDao2.getInstance().queryFilesWithLessonStatus(dbConn2, i, p, pageNum);
        }
        if (list != null) {
            queue.setCurrentList(list);
            // An empty result while the queue still has pending work ends this request. An empty
            // result with nothing pending still takes the download branch.
            if (list.isEmpty() && queue.hasPending()) {
                notifyNoPages(dbConn, dbConn2);
            } else {
                DownloadDispatcher.markBookPending(dbConn2, request);
                DownloadDispatcher.startDownload(dbConn2, request.pdfStatus, request.bookId, request.memberId);
                loadPages(dbConn2);
                showNextTask(dbConn, dbConn2);
            }
        }
    }

    /**
     * 无可加载文件时交给页面加载器并重置状态
     */
    private synchronized void notifyNoPages(DbConnection dbConn, DbConnection2 dbConn2) {
        // After resetState, stopped is true, so loadIfIdle ignores further calls until beginLoad
        // sets a new request.
        PageLoader.getInstance().loadOnce(dbConn, dbConn2, request);
        resetState();
    }

    private synchronized void showNextTask(DbConnection dbConn, DbConnection2 dbConn2) {
        // A null pair or a null task both end the request through notifyNoPages.
        Pair<PageTask, Integer> pair = queue.nextPlayable(request);
        if (pair != null) {
            PageTask file = pair.first;
            position = pair.second;
            loading = false;
            if (file != null) {
                startLoader(file);
            } else {
                notifyNoPages(dbConn, dbConn2);
            }
        } else {
            notifyNoPages(dbConn, dbConn2);
        }
    }

    private void reloadIfActive(DbConnection dbConn, DbConnection2 dbConn2) {
        // Only advances when the current loader hands its task to the video downloader, whose
        // thread does not move the queue on; loadIfIdle also does nothing after a reset.
        if (loader != null && loader.isMediaTask()) {
            loadIfIdle(dbConn, dbConn2);
        }
    }

    /**
     * 停止加载线程
     */
    private synchronized void stopLoader() {
        // Clearing the field makes canLoad report that no loader is running.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    /**
     * Clears the fields, then the store, buffer and queue lists, and stops the thread last.
     * fromCache defaults to true.
     */
    private void resetState() {
        request = null;
        entry = null;
        stopped = true;
        fromCache = true;
        isRefresh = false;
        pageNum = 0;
        buffer.release();
        store.reset();
        queue.clearCurrentLists();
        resetCounters();
        stopLoader();
    }

    private void resetCounters() {
        loading = false;
        position = 0;
    }

    private synchronized void checkData() {
        // hasStructuredPages reads request.format, so request must be checked for null first.
        if (request == null || (hasStructuredPages() && entry == null)) {
            throw new IllegalArgumentException("data err");
        }
    }

    private synchronized boolean hasStructuredPages() {
        // Callers must have set request; format 0 and 1 books need BookInfo.
        return request.format == 0 || request.format == 1;
    }

    /**
     * Matches on the media id, not the page, and sets loading. Matching tasks are removed from both
     * the pending and the deferred lists.
     */
    public synchronized void discardPages(int bookId, int pageIndex) {
        loading = true;
        ArrayList<PageTask> list = getPending();
        for (int i = list.size() - 1; i > -1; i--) {
            PageTask file = list.get(i);
            if (file.mediaId == pageIndex && file.bookId == bookId) {
                addTask(file);
            }
        }
        ArrayList<PageTask> asy = getDeferred();
        for (int i = asy.size() - 1; i > -1; i--) {
            PageTask file = asy.get(i);
            if (file.mediaId == pageIndex && file.bookId == bookId) {
                // Iterating from the end means a removal does not shift entries still to be
                // visited.
                asy.remove(file);
            }
        }
    }

    public void openPage(DbConnection dbConn, DbConnection2 dbConn2) {
        // The loader's lock comes first, as in the loader's own calls into this queue, so a
        // download thread and the loader never wait on each other (also in loadIfIdle).
        synchronized (PageLoader.getInstance()) {
            failLoad(dbConn, dbConn2);
        }
    }

    /**
     * Requires a current request. It reports the error for the book and posts the document and
     * loading events. When online, structured and type-two-to-four formats reopen through
     * PageLoader; when offline, downloads resume.
     */
    private synchronized void failLoad(DbConnection dbConn, DbConnection2 dbConn2) {
        DownloadDispatcher.notifyDownloadError(request.bookId);
        EventBus.getDefault().post(new DocumentEvent());
        EventBus.getDefault().post(new LoadingEvent(true, request.bookId));
        if (ServerApi.isNetworkConnected()) {
            boolean special = AppStateChecks.isTypeTwoToFour(request.format);
            if (request.format == 0 || request.format == 1) {
                PageLoader.getInstance().openPage(dbConn, dbConn2, request.bookId, request.memberId);
            } else if (special) {
                PageLoader.getInstance().openPage(dbConn, dbConn2, request.bookId, request.memberId);
            }
        } else {
            DownloadDispatcher.resumeDownloads(dbConn2, true);
        }
    }

    /**
     * Both locks are taken in the same order as in openPage and loadIfIdle. Any exception from
     * prepareLoad is logged and turned into the failure path, which reads the request that
     * setRequest just stored.
     */
    public void beginLoad(DbConnection dbConn, DbConnection2 dbConn2, BookRequest request) {
        synchronized (PageLoader.getInstance()) {
            synchronized (this) {
                setRequest(request);
                try {
                    prepareLoad(dbConn, dbConn2);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    openPage(dbConn, dbConn2);
                }
            }
        }
    }

    /**
     * Like discardPages, but it matches on page number and may move to the next task afterwards.
     */
    public void skipPage(DbConnection dbConn, DbConnection2 dbConn2, int bookId, int pageIndex) {
        synchronized (PageLoader.getInstance()) {
            synchronized (this) {
                loading = true;
                ArrayList<PageTask> list = getPending();
                for (int i = list.size() - 1; i > -1; i--) {
                    PageTask file = list.get(i);
                    if (file.bookId == bookId && file.pageNo == pageIndex) {
                        addTask(file);
                    }
                }
                ArrayList<PageTask> asy = getDeferred();
                for (int i = asy.size() - 1; i > -1; i--) {
                    PageTask file = asy.get(i);
                    if (file.bookId == bookId && file.pageNo == pageIndex) {
                        asy.remove(file);
                    }
                }
                reloadIfActive(dbConn, dbConn2);
            }
        }
    }

    /**
     * If the head of the pending list has a special type, its lesson wait is reported before the
     * list changes. Operation 3 only appends. Operation 2 also defers lower pages and makes the
     * tasks the deferred list. Operation 4 also reorders when the first new task is of the first
     * pair type. Other values only trigger that notification.
     */
    public synchronized void prependPages(DbConnection dbConn, DbConnection2 dbConn2, int bookId, int operation, int pageIndex) {
        ArrayList<PageTask> tasks = BookDao2.getInstance().queryPageFiles(dbConn2, bookId, pageIndex);
        if (!tasks.isEmpty()) {
            ArrayList<PageTask> list = getPending();
            if (!list.isEmpty()) {
                PageTask first = list.get(0);
                if (DocTypeUtil.isSpecialType(first.type)) {
                    DownloadDispatcher.notifyLessonWait(dbConn2, first.bookId, first.pageNo);
                }
            }
            if (operation == 3) {
                insertTasks(tasks, false);
            } else if (operation == 2) {
                loading = true;
                insertTasks(tasks, false);
                deferLowPages(pageIndex);
                queue.setSecondaryList(tasks);
            } else if (operation == 4) {
                insertTasks(tasks, false);
                PageTask task = tasks.get(0);
                if (DocTypeUtil.isFirstPairType(task.type)) {
                    loading = true;
                    // Pending tasks of the second pair type are taken out, the list is reordered
                    // around pageIndex, and they are then added back at the end.
                    ArrayList<PageTask> remove = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        PageTask old = list.get(i);
                        if (DocTypeUtil.isSecondPairType(old.type)) {
                            remove.add(old);
                        }
                    }
                    if (!remove.isEmpty()) {
                        list.removeAll(remove);
                    }
                    deferLowPages(pageIndex);
                    if (!remove.isEmpty()) {
                        insertTasks(remove, false);
                    }
                    appendTasks(tasks);
                    reloadIfActive(dbConn, dbConn2);
                }
            }
        }
    }

    /**
     * Matching pending tasks, compared by book, media id and type, are replaced by the new
     * results at the head. With nothing pending, the results become the deferred list instead.
     */
    public synchronized void prependDisplayed(DbConnection2 dbConn2, int bookId, int pageIndex) {
        ArrayList<PageTask> result = BookDao2.getInstance().queryFilesByMedia(dbConn2, bookId, pageIndex);
        ArrayList<PageTask> list = getPending();
        if (!result.isEmpty()) {
            if (!list.isEmpty()) {
                PageTask temp = list.get(0);
                // A type 8 task at the head has its lesson state reported before the new results
                // go in front of it.
                if (temp.type == 8) {
                    DownloadDispatcher.notifyLessonState(dbConn2, 4, temp.bookId, temp.mediaId);
                }
                for (int i = result.size() - 1; i > -1; i--) {
                    PageTask a = result.get(i);
                    for (int j = list.size() - 1; j > -1; j--) {
                        PageTask b = list.get(j);
                        if (a != null && b != null && a.bookId == b.bookId && a.mediaId == b.mediaId && a.type == b.type) {
                            addTask(b);
                        }
                    }
                }
                list.addAll(0, result);
            } else {
                queue.setSecondaryList(result);
            }
            loading = true;
        }
    }

    public synchronized void applyPageFlags(DbConnection2 dbConn2, int bookId, int index, int indexM, int pageIndex) {
        // loading is set only when the type 15 files are downloaded.
        if (BookDao2.getInstance().isType15Downloaded(dbConn2, bookId)) {
            loading = true;
        }
        ArrayList<PageTask> tasks = BookDao2.getInstance().queryFilesByMedia(dbConn2, bookId, pageIndex);
        queue.setSecondaryList(tasks);
        // Each returned task gets loadState = index and renderState = indexM.
        for (int i = 0; i < tasks.size(); i++) {
            PageTask file = tasks.get(i);
            file.loadState = index;
            file.renderState = indexM;
        }
    }

    public synchronized void applyPageChanges(DbConnection2 dbConn2, int bookId, ArrayList<Integer> removedPages, ArrayList<Integer> addedPages, ArrayList<Integer> data, ArrayList<PageTask> tasks) {
        if (BookDao2.getInstance().isType15Downloaded(dbConn2, bookId)) {
            loading = true;
        }
        // Any non-empty change list clears the primary list before the queried tasks and the given
        // tasks are added.
        int length = removedPages.size() + addedPages.size() + data.size();
        if (length > 0) {
            refreshPending();
        }
        addPageIndexes(dbConn2, bookId, removedPages);
        addPageIndexes(dbConn2, bookId, addedPages);
        addPageIndexes(dbConn2, bookId, data);
        if (!tasks.isEmpty()) {
            queue.addAllPrimary(tasks);
        }
    }

    /**
     * Removes the task from the queue's current list; the other methods call it to drop replaced
     * or skipped tasks.
     */
    public synchronized void addTask(PageTask file) {
        queue.removeFromCurrent(file);
    }

    public synchronized void clearAll() {
        // stopLoader runs again at the end of resetState and then finds no thread.
        stopLoader();
        resetState();
    }

    /**
     * Same lock order as beginLoad; it does nothing once resetState has set stopped.
     */
    public void loadIfIdle(DbConnection dbConn, DbConnection2 dbConn2) {
        synchronized (PageLoader.getInstance()) {
            synchronized (this) {
                if (!stopped) {
                    showNextTask(dbConn, dbConn2);
                }
            }
        }
    }

    public synchronized void setPageIndex(DbConnection2 dbConn2, int index1, int index2) {
        // Requires a current request; the new limit is index2 when fromCache and index1 otherwise,
        // and the matching tasks go to the end of the pending list.
        pageNum = PageUtils.pickPage(index1, index2, fromCache);
        ArrayList<PageTask> tasks = BookDao2.getInstance().queryFilesWithLessonStatus(dbConn2, request.bookId, request.isOffline, pageNum);
        if (!tasks.isEmpty()) {
            insertTasks(tasks, false);
        }
    }

    public synchronized BookRequest getRequest() {
        return request;
    }

    public synchronized boolean isLoading() {
        // Reflects the thread, not the loading field: true only while a loader exists and is not
        // cancelled.
        return loader != null && !loader.isCancelled();
    }

    public ArrayList<PageTask> getPending() {
        return queue.getCurrentList();
    }

    public ArrayList<PageTask> getDeferred() {
        return queue.getSecondaryList();
    }

    public ArrayList<PageTask> getCompleted() {
        return queue.getPrimaryList();
    }

    /**
     * Clears the deferred list.
     */
    public void clearQueue() {
        queue.clearSecondary();
    }

    /**
     * Clears the primary list, the one getCompleted returns.
     */
    public void refreshPending() {
        queue.clearPrimary();
    }
}
