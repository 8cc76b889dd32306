package com.bravano.vvportal.download2;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.dao.PageDao;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.download3.DownloadResultHandler;
import com.bravano.vvportal.download3.DownloadTaskState;
import com.bravano.vvportal.download.task.PageMaps;
import com.bravano.vvportal.download3.ProgressHelper;
import com.bravano.vvportal.download3.ResourceChecker;
import com.bravano.vvportal.download3.VideoDownloadTask;
import com.bravano.vvportal.exception.FontNotPreparedException;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.font.DocTypeUtil;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.state.MediaInfo;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.Document;
import com.bravano.vvportal.viewer.pdf.data.model.PageItem;
import com.bravano.vvportal.viewer.pdf.data.model.PageMap;
import com.bravano.vvportal.viewer.pdf.data.model.PageRange;
import com.bravano.vvportal.viewer.pdf.data.model.Task;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class PdfDownloadThread extends Thread {

    public final BookRequest source;
    public final DownloadTaskState taskState;
    public final Document document;
    public final Task currentTask;
    public final int baseIndex;

    public final PageCache queue = PageCache.getInstance();

    private PdfPageRenderer renderer;

    public final PageState progress = new PageState();

    public File saveDir;

    private final VideoDownloadTask pageLoader = new VideoDownloadTask(this);
    private final FileDownloader downloader = new FileDownloader(this);

    public boolean stopped;

    private final PageMaps pageMap;

    public PageItem pageItem;
    private String renderDir;

    PdfDownloadThread(BookRequest source, Document document, Task currentTask, DownloadTaskState taskState, PageMaps pageMap, int baseIndex) {
        this.source = source;
        this.document = document;
        this.currentTask = currentTask;
        this.taskState = taskState;
        this.pageMap = pageMap;
        this.baseIndex = baseIndex;
    }

    @Override
    public void run() {
        stopped = false;
        // All runs share the PageLoader lock, so only one task executes at a time across threads.
        // Renderer and progress are cleared after the lock is released, so the next task starts
        // from page zero.
        synchronized (PageLoader.getInstance().getLock()) {
            executeTask();
        }
        renderer = null;
        progress.reset();
    }

    private void executeTask() {
        DbConnection dbConnection1 = DbConnectionManager.getInstance().openDatabase();
        DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
        try {
            // A false result means the task was handed to the video loader. That loader later
            // calls onTaskFinished or onTaskFailed to advance the queue, so next must not be
            // called here as well.
            if (processTask(dbConnection1, dbConnection2))
                queue.next(dbConnection1, dbConnection2);
        } catch (FontNotPreparedException e) {
            queue.stop(dbConnection1, dbConnection2);
        } catch (Exception e) {
            ErrorLogger.log(e);
            handleDownloadError(dbConnection1, dbConnection2, e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    private boolean processTask(DbConnection dbConnection1, DbConnection2 dbConnection2) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, net.a.a.c.a_2, JSONException {
        boolean allowRelease = true;
        // A stopped thread, or a queue that is still loading, returns true without work, so
        // executeTask still advances the queue.
        if (stopped || queue.loading) return allowRelease;

        if (!processTaskByBook(dbConnection1, dbConnection2))
            return false;

        if (!stopped && !queue.loading)
            notifyResult(dbConnection2, currentTask);

        return allowRelease;
    }

    // returns false when the task was handed over to the video loader
    private boolean processTaskByBook(DbConnection dbConnection1, DbConnection2 dbConnection2) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, net.a.a.c.a_2, JSONException {
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.openMode);

        if (source.openMode == 0) {
            dispatchTask(dbConnection1, dbConnection2);
        } else if (source.openMode == 1) {
            downloadBook(dbConnection2);
        } else if (fromCache) {
            // Types 26 and 27 in cache mode run asynchronously through the video loader.
            if (currentTask.type == 26 || currentTask.type == 27) {
                pageLoader.start(dbConnection1, dbConnection2, currentTask);
                return false;
            }

            String url = PdfDownloadUtil.buildUrl(currentTask.path, currentTask.type);
            downloadFile(dbConnection2, new URL(url), currentTask);
        }
        return true;
    }

    private void downloadBook(DbConnection2 dbConnection2) throws IOException, net.a.a.c.a_2, JSONException {
        downloadFile(dbConnection2, new URL(PdfDownloadUtil.buildUrl(currentTask.path, currentTask.type)), currentTask);
    }

    private void handleDownloadError(DbConnection dbConnection1, DbConnection2 dbConnection2, Exception e) {
        try {
            ArrayList<Task> taskList = queue.getTaskList();
            boolean isFromCache = AppStateChecks.isTypeTwoToFour(source.openMode);

            if (source.openMode == 0 || source.openMode == 1) {
                handleFailure(dbConnection2, e, taskList);
            } else if (isFromCache) {
                handleCached(dbConnection2, taskList);
            }

            queue.next(dbConnection1, dbConnection2);
        } catch (Exception e1) {
            ErrorLogger.log(e1);
            queue.stop(dbConnection1, dbConnection2);
        }
    }

    private void handleCached(DbConnection2 dbConnection2, ArrayList<Task> taskList) {
        if (!taskList.isEmpty()) {
            Task task = taskList.get(0);
            queue.removeTask(task);

            if (DocTypeUtil.isSpecialType(task.type))
                DownloadDispatcher.reportFailed(dbConnection2, task.bookId, task.page);
        }
    }

    private void handleFailure(DbConnection2 dbConnection2, Exception e, ArrayList<Task> taskList) throws Exception {
        // Only IO, SQL and JSON failures are handled here; any other exception is rethrown, and
        // handleDownloadError then stops the queue.
        if (e instanceof IOException || e instanceof SQLException || e instanceof JSONException) {
            ErrorLogger.log(e);
            if (queue.priority == 0) {
                if (!taskList.isEmpty()) {
                    Task task = taskList.get(0);

                    int failedType = task.type;
                    // These task types are required for the book. Their failure is rethrown so the
                    // queue stops instead of dropping the task and moving on.
                    if (failedType == 1 ||
                            failedType == -1 ||
                            failedType == 11 ||
                            failedType == 15 ||
                            failedType == 12 ||
                            failedType == 16 ||
                            failedType == 17) {
                        throw e;
                    }
                    queue.removeTask(task);

                    // A failed type 8 task is recorded in the database with status 5.
                    if (task.type == 8)
                        DownloadDispatcher.updateStatus(dbConnection2, 5, task.bookId, task.page);
                }
            } else if (queue.priority == 2) {
                // A failure in high or middle priority drops back to normal priority and resets
                // that tier's task list.
                queue.priority = 0;
                if (queue.getHighPriorityTasks() != null) {
                    queue.resetHighPriority();
                }
            } else if (queue.priority == 1) {
                queue.priority = 0;
                if (queue.getMiddlePriorityTasks() != null) {
                    queue.resetMiddlePriority();
                }
            }
            return;
        }

        throw e;
    }

    /**
     * This is called from the video loader once its asynchronous task ends. cancel runs before
     * next so that this thread's pageLoader stops before the queue moves on.
     */
    public synchronized void onTaskFinished(DbConnection2 db2, DbConnection dbConnection1, Task task) {
        notifyResult(db2, task);
        cancel();
        queue.next(dbConnection1, db2);
    }

    public synchronized void onTaskFailed(DbConnection2 db2, DbConnection dbConnection1, Exception exception) {
        exception.printStackTrace();
        cancel();

        handleDownloadError(dbConnection1, db2, exception);
    }

    synchronized boolean ensurePage(DbConnection db1, DbConnection2 db2, String bookPath, int bookId, String bookUuid, int pageIndex) throws FontNotPreparedException, IOException, net.a.a.c.a_2 {
        boolean result = true;

        File pngFile = FileCacheUtil.getPagePngFile(bookId, pageIndex);

        // An existing PNG counts as already rendered and returns true without rendering again.
        if (!pngFile.exists()) {
            // Both item lists are indexed from zero, while pageIndex counts from one, so page 1
            // reads index 0. Rendering needs both the first and second item for a page.
            PageItem item1 = pageMap.getSecondItems().get(pageIndex - 1);
            PageItem item2 = pageMap.getFirstItems().get(pageIndex - 1);

            if (item1 == null || item2 == null) {
                result = false;
            } else {
                File item1File = new File(item1.path);
                File item2File = new File(item2.path);
                File listFile = FileCacheUtil.getPageDataFile(bookId, pageIndex, bookUuid);

                if (renderer == null)
                    renderer = new PdfPageRenderer();
                if (renderDir == null)
                    renderDir = FileCacheUtil.getBookFile(document.bookId, document.path).getAbsolutePath();

                result = renderer.render(db1, db2, bookPath, bookId, pageIndex, item2File, (int) item2.width, (int) item2.height, item1File, listFile, pngFile,
                        renderDir, queue.fromCache, document.path);
            }
        }

        return result;
    }

    public synchronized boolean isMediaTask() {
        return currentTask != null && MediaInfo.isPlayable(currentTask.mediaType);
    }

    public synchronized boolean isSameTask(BookRequest possible, Task task) {
        return possible != null && source != null && possible.equals(source) && task.equals(currentTask);
    }

    public synchronized boolean isCancelled() {
        return stopped;
    }

    public synchronized void cancel() {
        stopped = true;
        pageLoader.cancel();
    }

    public synchronized void checkNetwork() {
        if (!ServerApi.isNetworkConnected())
            throw new IllegalStateException("network error");
    }

    public synchronized void failParsing() {
        throw new IllegalStateException("fail parse pdf");
    }

    private void dispatchTask(DbConnection dbConnection1, DbConnection2 dbConnection2) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, net.a.a.c.a_2, JSONException {
        if (currentTask.type == 11) {
            downloader.downloadArchive(dbConnection2, currentTask);
        } else if (currentTask.type == -1) {
            String url = PdfDownloadUtil.buildUrl(document.folder + File.separator + currentTask.path, currentTask.type);
            downloadFile(dbConnection2, new URL(url), currentTask);

            ProgressHelper.update(source, document, taskState, dbConnection2, currentTask.type);
        } else {
            String url = PdfDownloadUtil.buildUrl(currentTask.path, currentTask.type);
            URL obj = new URL(url);
            if (currentTask.type == 12) {
                // mapLength records how many pages are in the second map before the ranged
                // download starts.
                this.taskState.mapLength = this.pageMap.getSecondPage().length;

                downloadPages(dbConnection1, dbConnection2, obj, currentTask);
            } else if (currentTask.type == 13) {
                // Type 13 renders only while the reader is showing this book, unless background
                // rendering is enabled; otherwise it returns as if it had succeeded.
                if ((!VVPApplication.instance.isReading || VVPApplication.instance.readingBookId != source.bookId) && !queue.renderInBackground)
                    return;
                if (ensurePage(dbConnection1, dbConnection2, source.bookPath, currentTask.bookId, currentTask.path, currentTask.page)) {
                    PageDao.getInstance().save(dbConnection2, currentTask);
                    // Once one of the first three pages is saved, a resource check runs for the
                    // book.
                    if (currentTask.page <= 3)
                        ResourceChecker.check(source);
                } else {
                    // failParsing throws an IllegalStateException, which executeTask routes
                    // through handleDownloadError.
                    failParsing();
                }
            } else if (currentTask.type == 14) {
                downloadOnePage(dbConnection1, dbConnection2, obj, currentTask);
                // The page is rendered only if the download was not cancelled and the queue is not
                // reloading.
                if (!stopped) {
                    if (!queue.loading) {
                        if (!ensurePage(dbConnection1, dbConnection2, source.bookPath, currentTask.bookId, currentTask.path, currentTask.page)) {
                            failParsing();
                        }
                    }
                }
            } else {
                downloadFile(dbConnection2, obj, currentTask);
            }
        }
    }

    private void downloadOnePage(DbConnection dbConnection1, DbConnection2 dbConnection2, URL pdf, Task currTask) throws FontNotPreparedException, IOException, net.a.a.c.a_2 {
        if (hasNoMaps())
            throw new IOException("download pdf map arguments are null checkWifi the maps or list");

        PageItem pageItem = pageMap.getSecondItems().get(currTask.page - 1);

        File bitmapFile = FileCacheUtil.getPageDataFile(currTask.bookId, pageItem.pageNumber, currTask.path);
        File listFile = new File(pageItem.path);

        // Download is skipped when either the rendered data file or the raw page file already
        // exists. The range covers just this page, from index page-1 to page-1.
        if (!bitmapFile.exists() && !listFile.exists())
            downloadRange(dbConnection1, dbConnection2, pdf, currTask, currTask.page - 1, currTask.page - 1);
    }

    private void downloadPages(DbConnection dbConnection1, DbConnection2 dbConnection2, URL pdf, Task currTask) throws FontNotPreparedException, IOException, net.a.a.c.a_2 {
        if (hasNoMaps())
            throw new IOException("download pdf map arguments are null checkWifi the maps or list");

        int start = -1;
        int pageSize = pageMap.getSecondItems().size();
        boolean shouldDownload = false;

        // the decremented value is overwritten right away with the saved one
        final int resume;
        // If pageCount is non-zero the scan resumes at that saved page number, otherwise at index
        // 0; the decrement on the next lines never survives because the saved value is written
        // back.
        if (progress.pageCount == 0) {
            resume = 0;
        } else {
            resume = progress.pageCount;
            progress.pageCount--;
        }
        progress.pageCount = resume;

        int end;
        // The scan walks secondary items from the resume point and collects one contiguous run of
        // pages that have neither a rendered data file nor a downloaded bitmap. The run starts at
        // the first missing page and ends at the first later page whose bitmap already exists, so
        // one ranged request covers it.
        for (end = progress.pageCount; end < pageSize; end++) {
            if (stopped || queue.loading)
                return;

            PageItem pageItem = pageMap.getSecondItems().get(end);
            File bitmapFile = new File(pageItem.path);

            File reversePng = FileCacheUtil.getPageDataFile(currTask.bookId, pageItem.pageNumber, currTask.path);

            if (!reversePng.exists()) {
                if (!bitmapFile.exists()) { // download bitmap
                    // Only the first missing page sets start and records its page number in
                    // progress, so a later pass can resume from there.
                    if (!shouldDownload) {
                        shouldDownload = true;
                        start = end;

                        progress.pageCount = pageItem.pageNumber;
                    }
                } else { // bitmap is downloaded
                    // Pages 1 to 3 are rendered as soon as their bitmap is present, even while a
                    // download run is being collected.
                    if (pageItem.pageNumber <= 3) {
                        ensurePage(dbConnection1, dbConnection2, source.bookPath, currTask.bookId, currTask.path, pageItem.pageNumber);
                    }

                    if (shouldDownload) {
                        break;
                    }
                }
            }
        }

        // When nothing is missing, progress is set to baseIndex. updateQueue compares against that
        // value to decide whether a type 12 task is complete and can leave the queue.
        if (start == -1) {
            progress.pageCount = baseIndex;
        } else {
            this.taskState.pageWidth = this.pageMap.getSecondItems().get(start).width;

            // end is exclusive when the loop broke on an existing bitmap, and equals pageSize when
            // the loop ran to the last page.
            downloadRange(dbConnection1, dbConnection2, pdf, currTask, start, end);
        }
    }

    private void downloadRange(DbConnection dbConnection1, DbConnection2 dbConnection2, URL pdf, Task currTask, int start, int end) throws FontNotPreparedException, IOException, net.a.a.c.a_2 {
        ArrayList<PageItem> items = PageUtils.slice(pageMap.getSecondItems(), start, end);
        if (items.isEmpty()) return;

        PageItem item1 = items.get(0);
        // The byte range comes from the ranges of the first and last pages in the slice. A missing
        // entry for either page becomes an IOException, which the error path treats as a download
        // failure rather than a crash.
        PageRange darange1 = pageMap.getSecondPage().ranges.get(item1.pageNumber);

        PageItem item2 = items.get(items.size() - 1);
        PageRange darange2 = pageMap.getSecondPage().ranges.get(item2.pageNumber);

        if (darange1 == null || darange2 == null) throw new IOException("download pdf map arguments are null checkWifi the maps");

        downloader.downloadPages(dbConnection1, dbConnection2, pdf, darange1.start, darange2.end, currTask, items);
    }

    private boolean hasNoMaps() {
        PageMap maps = pageMap.getSecondPage();
        PageMap naps = pageMap.getFirstPage();
        ArrayList<PageItem> items = pageMap.getSecondItems();

        // This is true only when all three maps are null; a single null map does not stop the
        // download here.
        return maps == null && naps == null && items == null;
    }

    private void downloadFile(DbConnection2 dbConnection2, URL pdf, Task currTask) throws IOException, net.a.a.c.a_2, JSONException {
        File xmlFile = FileCacheUtil.getBookFile(currTask.bookId, currTask.path);
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.openMode);

        if (source.openMode == 0) {
            xmlFile = resolveFileByType(dbConnection2, pdf, currTask, xmlFile);
        } else if (source.openMode == 1) {
            xmlFile = resolveLocalFile(dbConnection2, pdf, currTask, xmlFile);
        } else if (fromCache) {
            xmlFile = prepareFile(dbConnection2, pdf, currTask, xmlFile);
        }


        // The result is not handled after a cancel or while the queue reloads, so a half-finished
        // file is not recorded.
        if (stopped || queue.loading) return;

        DownloadResultHandler.handle(source, document, dbConnection2, currTask, xmlFile, queue.fromCache, baseIndex, pageMap, taskState);
    }

    private File resolveFileByType(DbConnection2 db, URL pdf, Task task, File xmlFile) throws IOException {
        if (task.type == 1) {
            xmlFile = FileCacheUtil.getArchiveFile(task.bookId, task.path);
            if (xmlFile != null && !xmlFile.exists())
                downloader.download(db, pdf, -1L, -1L, task, xmlFile);
        } else if (task.type == 23) {
            xmlFile = FileCacheUtil.getDirectFile(task.bookId, task.path);

            if (xmlFile != null && !xmlFile.exists())
                downloader.download(db, pdf, -1L, -1L, task, xmlFile);
        } else if (task.type == -1) {
            xmlFile = FileCacheUtil.getArchiveFile(task.bookId, document.folder + "/" + task.path);
            if (!xmlFile.exists())
                downloader.download(db, pdf, -1L, -1L, task, xmlFile);
        } else if (task.type == 15) {
            xmlFile = FileCacheUtil.getArchiveFile(task.bookId, task.path);

            if (!xmlFile.exists())
                downloader.download(db, pdf, -1L, -1L, task, xmlFile);
        } else {
            if (!xmlFile.exists())
                downloader.download(db, pdf, -1L, -1L, task, xmlFile);
        }
        return xmlFile;
    }

    private File prepareFile(DbConnection2 db, URL pdf, Task task, File xmlFile) throws IOException {
        if (task.type == 20 || task.type == 25) {
            xmlFile = FileCacheUtil.getDirectFile(task.bookId, task.path);
        }

        if (xmlFile != null && !xmlFile.exists()) {
            downloader.download(db, pdf, -1L, -1L, task, xmlFile);
        }

        return xmlFile;
    }

    private File resolveLocalFile(DbConnection2 db2, URL pdf, Task currentTask, File xmlFile) throws IOException {
        if (xmlFile != null && !xmlFile.exists())
            downloader.download(db2, pdf, -1L, -1L, currentTask, xmlFile);
        return xmlFile;
    }

    private synchronized void notifyResult(DbConnection2 dbConnection2, Task task) {
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.openMode);
        if (source.openMode == 0) {
            // In mode 0, render tasks (13, 14) are never saved here. Type 12 is saved only once
            // baseIndex equals the document page count.
            if (task.type != 13 && task.type != 14 && (baseIndex == document.pageCount || task.type != 12)) {
                if (task.type == 8)
                    DownloadDispatcher.updateStatus(dbConnection2, 3, task.bookId, task.totalPages);
                PageDao.getInstance().save(dbConnection2, task);
            }
        } else if (source.openMode == 1) {
            PageDao.getInstance().save(dbConnection2, task);
        } else if (fromCache) {
            PageDao.getInstance().save(dbConnection2, task);
            if (DocTypeUtil.isSpecialType(task.type))
                DownloadDispatcher.reportFinished(dbConnection2, task.bookId, task.page, task.getTag());
        }
        updateQueue(dbConnection2, task);
    }

    private void updateQueue(DbConnection2 dbConnection2, Task task) {
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.openMode);
        if (queue.priority == 0) {
            if (source.openMode == 0) {
                if (task.type == 12) {
                    // A type 12 task stays queued until progress reaches baseIndex, which
                    // downloadPages sets when no pages are missing; this lets the same task run
                    // again for the next run of pages.
                    if (progress.pageCount == baseIndex)
                        queue.removeTask(task);
                } else {
                    queue.removeTask(task);
                    if (task.type == 15) {
                        if (VVPApplication.instance.isReading && VVPApplication.instance.readingBookId == source.bookId) {
                            // The broadcast tells an open viewer that the large archive for this
                            // book has finished.
                            BroadcastSender.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.big.zip.over"));
                        }
                    } else if (task.type == 13) {
                        if (source.bookType != 3)
                            DownloadDispatcher.updateBookState(dbConnection2, source, false);
                    } else if (task.page == 1) {
                        if (task.type == 4 || task.type == 5) {
                            // When a type 4 or 5 task for page 1 finishes, it is enqueued again at
                            // priority 1.
                            PageLoader.getInstance().enqueue(task, 1, source.openMode);
                        }
                    }
                }
            } else if (source.openMode == 1) {
                queue.removeTask(task);
            } else if (fromCache) {
                queue.removeTask(task);
            }

        } else {
            // Priority tasks are taken out of their tier and enqueued again in PageLoader at the
            // same priority and open mode.
            if (source.openMode == 0 || source.openMode == 1) {
                if (queue.priority == 2)
                    queue.getHighPriorityTasks().remove(task);
                else if (queue.priority == 1)
                    queue.getMiddlePriorityTasks().remove(task);

                PageLoader.getInstance().enqueue(task, queue.priority, source.openMode);
            } else if (fromCache) {
                queue.getHighPriorityTasks().remove(task);
                queue.removeTask(task);
            }
        }
    }

}
