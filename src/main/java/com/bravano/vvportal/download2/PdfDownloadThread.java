/*
 * Runs one download step for a book on its own thread, chosen by the request's format and the
 * task's type: it fetches a whole file, fetches a byte range of PDF pages, or renders a page from
 * pieces already fetched. The result is then written to the database and fed back into the shared
 * page queue. run holds the PageLoader lock while it opens two database connections, processes the
 * task and closes them, so this step never overlaps other code holding that lock. Errors go
 * through handleDownloadError, which requeues or rethrows depending on the error kind and the
 * queue position. The stopped flag and queue.loading are checked between steps, so a cancelled or
 * superseded task does not record a result.
 */
package com.bravano.vvportal.download2;

import android.content.Intent;
import android.database.SQLException;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.download3.DownloadResultHandler;
import com.bravano.vvportal.download3.DownloadTaskState;
import com.bravano.vvportal.download3.PageState;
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
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageIndex;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

public class PdfDownloadThread extends Thread {

    /**
     * The request, page state, book, task and base index are fixed at construction; the dispatch
     * branches and result bookkeeping read them.
     */
    public final BookRequest source;
    public final PageState taskState;
    public final BookInfo document;
    public final PageTask currentTask;
    public final int baseIndex;

    /**
     * Shared singleton queue: its position, loading, fromCache and isRefresh fields steer almost
     * every branch here.
     */
    public final PageCache queue = PageCache.getInstance();

    /**
     * Created on first use in ensurePage and reused for later pages of the same step; cleared when
     * run ends.
     */
    private PdfPageRenderer renderer;

    /**
     * Holds the page index the range scan in downloadPages resumes from; reset when run ends.
     */
    public final PageProgress progress = new PageProgress();

    public File saveDir;

    /**
     * Receives task types 26 and 27 and reports back through onTaskFinished or onTaskFailed.
     */
    private final VideoDownloadTask pageLoader = new VideoDownloadTask(this);
    private final FileDownloader downloader = new FileDownloader(this);

    /**
     * Set by cancel and checked between steps; once true, no further result is recorded.
     */
    public boolean stopped;

    /**
     * Supplies the two page item lists and the two page indexes; lists are indexed from 0 while
     * page numbers start at 1.
     */
    private final DownloadTaskState pageMap;

    public PageEntry pageItem;
    /**
     * Computed once from the document's book id and font URL, then passed to every page render.
     */
    private String renderDir;

    PdfDownloadThread(BookRequest source, BookInfo document, PageTask currentTask, PageState taskState, DownloadTaskState pageMap, int baseIndex) {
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
        // Held for the whole step, so other code synchronizing on this lock waits until the
        // connections are closed again.
        synchronized (PageLoader.getInstance().getLock()) {
            executeTask();
        }
        renderer = null;
        progress.reset();
    }

    private void executeTask() {
        // Both connections are opened here and closed in the finally block, whether the step
        // succeeds, fails or hands off.
        DbConnection dbConnection1 = DbConnectionManager.getInstance().openDatabase();
        DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
        try {
            // A false result means the video loader owns the task; its callbacks advance the queue
            // instead, so nothing is loaded here.
            if (processTask(dbConnection1, dbConnection2))
                queue.loadIfIdle(dbConnection1, dbConnection2);
        } catch (FontNotPreparedException e) {
            // A missing font is not treated as a download failure: the page is reopened and no
            // task is requeued.
            queue.openPage(dbConnection1, dbConnection2);
        } catch (Exception e) {
            ErrorLogger.log(e);
            handleDownloadError(dbConnection1, dbConnection2, e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * allowRelease is never changed, so false comes only from processTaskByBook; a stopped or
     * loading state returns true, letting the caller still call loadIfIdle.
     */
    private boolean processTask(DbConnection dbConnection1, DbConnection2 dbConnection2) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, ZipException, JSONException {
        boolean allowRelease = true;
        if (stopped || queue.loading) return allowRelease;

        if (!processTaskByBook(dbConnection1, dbConnection2))
            return false;

        // Re-checked because downloads can take long and the task may have been cancelled or the
        // queue reloaded meanwhile.
        if (!stopped && !queue.loading)
            notifyResult(dbConnection2, currentTask);

        return allowRelease;
    }

    // returns false when the task was handed over to the video loader
    private boolean processTaskByBook(DbConnection dbConnection1, DbConnection2 dbConnection2) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, ZipException, JSONException {
        // Formats 0 and 1 are matched first; a format outside all three branches does nothing and
        // returns true.
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.format);

        if (source.format == 0) {
            dispatchTask(dbConnection1, dbConnection2);
        } else if (source.format == 1) {
            downloadBook(dbConnection2);
        } else if (fromCache) {
            if (currentTask.type == 26 || currentTask.type == 27) {
                pageLoader.startTask(dbConnection1, dbConnection2, currentTask);
                return false;
            }

            // Here the task's file name is passed alone, while the -1 branch of dispatchTask
            // prefixes it with document.fileUrl.
            String url = PdfDownloadUtil.getPathByType(currentTask.fileName, currentTask.type);
            downloadFile(dbConnection2, new URL(url), currentTask);
        }
        return true;
    }

    private void downloadBook(DbConnection2 dbConnection2) throws IOException, ZipException, JSONException {
        downloadFile(dbConnection2, new URL(PdfDownloadUtil.getPathByType(currentTask.fileName, currentTask.type)), currentTask);
    }

    /**
     * Only for formats 0 and 1 can handleFailure rethrow; that lands in the catch below, which
     * logs it and reopens the page instead of calling loadIfIdle.
     */
    private void handleDownloadError(DbConnection dbConnection1, DbConnection2 dbConnection2, Exception e) {
        try {
            ArrayList<PageTask> taskList = queue.getPending();
            boolean isFromCache = AppStateChecks.isTypeTwoToFour(source.format);

            if (source.format == 0 || source.format == 1) {
                handleFailure(dbConnection2, e, taskList);
            } else if (isFromCache) {
                handleCached(dbConnection2, taskList);
            }

            queue.loadIfIdle(dbConnection1, dbConnection2);
        } catch (Exception e1) {
            ErrorLogger.log(e1);
            queue.openPage(dbConnection1, dbConnection2);
        }
    }

    /**
     * The first pending task is put back on the queue; special document types also mark a lesson
     * error for that book and page.
     */
    private void handleCached(DbConnection2 dbConnection2, ArrayList<PageTask> taskList) {
        if (!taskList.isEmpty()) {
            PageTask task = taskList.get(0);
            queue.addTask(task);

            if (DocTypeUtil.isSpecialType(task.type))
                DownloadDispatcher.notifyLessonError(dbConnection2, task.bookId, task.pageNo);
        }
    }

    /**
     * IOException, android's SQLException and JSONException are handled here; any other exception
     * is rethrown. Even these are rethrown at position 0 when the first pending task has type 1,
     * -1, 11, 15, 12, 16 or 17, so the caller reopens the page rather than requeueing. At
     * positions 1 and 2 the position drops back to 0 and the matching list is refreshed or
     * cleared; any other position does nothing.
     */
    private void handleFailure(DbConnection2 dbConnection2, Exception e, ArrayList<PageTask> taskList) throws Exception {
        if (e instanceof IOException || e instanceof SQLException || e instanceof JSONException) {
            ErrorLogger.log(e);
            if (queue.position == 0) {
                if (!taskList.isEmpty()) {
                    PageTask task = taskList.get(0);

                    int failedType = task.type;
                    if (failedType == 1 ||
                            failedType == -1 ||
                            failedType == 11 ||
                            failedType == 15 ||
                            failedType == 12 ||
                            failedType == 16 ||
                            failedType == 17) {
                        throw e;
                    }
                    queue.addTask(task);

                    // Type 8 tasks also report lesson state 5 for their book and media.
                    if (task.type == 8)
                        DownloadDispatcher.notifyLessonState(dbConnection2, 5, task.bookId, task.mediaId);
                }
            } else if (queue.position == 2) {
                queue.position = 0;
                if (queue.getDeferred() != null) {
                    queue.clearQueue();
                }
            } else if (queue.position == 1) {
                queue.position = 0;
                if (queue.getCompleted() != null) {
                    queue.refreshPending();
                }
            }
            return;
        }

        throw e;
    }

    /**
     * Called by the video loader on success; the result is recorded before cancel so the queue
     * sees it before the next load.
     */
    public synchronized void onTaskFinished(DbConnection2 db2, DbConnection dbConnection1, PageTask task) {
        notifyResult(db2, task);
        cancel();
        queue.loadIfIdle(dbConnection1, db2);
    }

    /**
     * cancel runs first so a late success check on this thread sees it stopped, then the shared
     * error path decides requeue or reopen.
     */
    public synchronized void onTaskFailed(DbConnection2 db2, DbConnection dbConnection1, Exception exception) {
        exception.printStackTrace();
        cancel();

        handleDownloadError(dbConnection1, db2, exception);
    }

    /**
     * Returns true at once if the HD image already exists. Otherwise both item lists must have an
     * entry at pageIndex - 1 (page 1 reads index 0); a missing entry gives false. The renderer
     * then merges the raw file and the byte range of the first-list entry into the image.
     */
    synchronized boolean ensurePage(DbConnection db1, DbConnection2 db2, String bookPath, int bookId, String bookUuid, int pageIndex) throws FontNotPreparedException, IOException, ZipException {
        boolean result = true;

        File pngFile = FileCacheUtil.getHdImgFile(bookId, pageIndex);

        if (!pngFile.exists()) {
            PageEntry item1 = pageMap.getSecondItems().get(pageIndex - 1);
            PageEntry item2 = pageMap.getFirstItems().get(pageIndex - 1);

            if (item1 == null || item2 == null) {
                result = false;
            } else {
                File item1File = new File(item1.path);
                File item2File = new File(item2.path);
                File listFile = FileCacheUtil.getMergedFile(bookId, pageIndex, bookUuid);

                if (renderer == null)
                    renderer = new PdfPageRenderer();
                if (renderDir == null)
                    renderDir = FileCacheUtil.getHashedBookFile(document.bookId, document.fontUrl).getAbsolutePath();

                // The entry's start and end offsets are cast to int before rendering.
                result = renderer.preparePdfPage(db1, db2, bookPath, bookId, pageIndex, item2File, (int) item2.start, (int) item2.end, item1File, listFile, pngFile,
                        renderDir, queue.fromCache, document.fontUrl);
            }
        }

        return result;
    }

    public synchronized boolean isMediaTask() {
        return currentTask != null && MediaInfo.isValidTrack(currentTask.serviceId);
    }

    public synchronized boolean isSameTask(BookRequest possible, PageTask task) {
        // Returns false when either request is null; the task comparison assumes task itself is
        // non-null.
        return possible != null && source != null && possible.equals(source) && task.equals(currentTask);
    }

    public synchronized boolean isCancelled() {
        return stopped;
    }

    /**
     * Also releases the video loader, so a handed-off task stops as well.
     */
    public synchronized void cancel() {
        stopped = true;
        pageLoader.release();
    }

    /**
     * Throws IllegalStateException, which handleFailure does not treat as recoverable and
     * rethrows.
     */
    public synchronized void checkNetwork() {
        if (!ServerApi.isNetworkConnected())
            throw new IllegalStateException("network error");
    }

    public synchronized void failParsing() {
        throw new IllegalStateException("fail parse pdf");
    }

    /**
     * Type 11 requests an auth key, -1 downloads a file under the book's file URL, 12 downloads
     * every missing page, 13 renders one page, 14 downloads one page and renders it; any other
     * type downloads a whole file.
     */
    private void dispatchTask(DbConnection dbConnection1, DbConnection2 dbConnection2) throws FontNotPreparedException, IOException, InterruptedException, ExecutionException, ZipException, JSONException {
        if (currentTask.type == 11) {
            downloader.requestAuthKey(dbConnection2, currentTask);
        } else if (currentTask.type == -1) {
            String url = PdfDownloadUtil.getPathByType(document.fileUrl + File.separator + currentTask.fileName, currentTask.type);
            downloadFile(dbConnection2, new URL(url), currentTask);

            ProgressHelper.onStatusChanged(source, document, taskState, dbConnection2, currentTask.type);
        } else {
            String url = PdfDownloadUtil.getPathByType(currentTask.fileName, currentTask.type);
            URL obj = new URL(url);
            if (currentTask.type == 12) {
                // The total is the length of the second page index, not the size of the page item
                // list.
                this.taskState.totalCount = this.pageMap.getSecondPage().length;

                downloadPages(dbConnection1, dbConnection2, obj, currentTask);
            } else if (currentTask.type == 13) {
                // Rendering is skipped unless the user is reading this book or the queue is
                // refreshing.
                if ((!VVPApplication.instance.isReading || VVPApplication.instance.readingBookId != source.bookId) && !queue.isRefresh)
                    return;
                if (ensurePage(dbConnection1, dbConnection2, source.bookName, currentTask.bookId, currentTask.fileName, currentTask.pageNo)) {
                    BookDao2.getInstance().updateFileDownloadStatus(dbConnection2, currentTask);
                    // Reaching any of the first three pages tells the viewer loading is done, so
                    // it can show the book early.
                    if (currentTask.pageNo <= 3)
                        ResourceChecker.notifyLoadingDone(source);
                } else {
                    failParsing();
                }
            } else if (currentTask.type == 14) {
                downloadOnePage(dbConnection1, dbConnection2, obj, currentTask);
                // Rendering is skipped if the download was cancelled or the queue began loading
                // meanwhile.
                if (!stopped) {
                    if (!queue.loading) {
                        if (!ensurePage(dbConnection1, dbConnection2, source.bookName, currentTask.bookId, currentTask.fileName, currentTask.pageNo)) {
                            failParsing();
                        }
                    }
                }
            } else {
                downloadFile(dbConnection2, obj, currentTask);
            }
        }
    }

    /**
     * The page's bytes are fetched only when neither the merged file nor the raw page file exists;
     * page 5 fetches range 4 to 4.
     */
    private void downloadOnePage(DbConnection dbConnection1, DbConnection2 dbConnection2, URL pdf, PageTask currTask) throws FontNotPreparedException, IOException, ZipException {
        if (hasNoMaps())
            throw new IOException("download pdf map arguments are null checkWifi the maps or list");

        PageEntry pageItem = pageMap.getSecondItems().get(currTask.pageNo - 1);

        File bitmapFile = FileCacheUtil.getMergedFile(currTask.bookId, pageItem.page, currTask.fileName);
        File listFile = new File(pageItem.path);

        if (!bitmapFile.exists() && !listFile.exists())
            downloadRange(dbConnection1, dbConnection2, pdf, currTask, currTask.pageNo - 1, currTask.pageNo - 1);
    }

    /**
     * Scans page items from the saved progress, skipping pages whose merged file exists. The first
     * page missing its raw file sets start and saves its page number; the scan breaks at the next
     * page whose raw file is present, so one contiguous gap is fetched per call. For items 0 to 9
     * with raw files present only for 4 onward, start is 2 when 0 and 1 are merged, and end is 4.
     */
    private void downloadPages(DbConnection dbConnection1, DbConnection2 dbConnection2, URL pdf, PageTask currTask) throws FontNotPreparedException, IOException, ZipException {
        if (hasNoMaps())
            throw new IOException("download pdf map arguments are null checkWifi the maps or list");

        int start = -1;
        int pageSize = pageMap.getSecondItems().size();
        boolean shouldDownload = false;

        // the decremented value is overwritten right away with the saved one
        final int resume;
        if (progress.pageCount == 0) {
            resume = 0;
        } else {
            resume = progress.pageCount;
            progress.pageCount--;
        }
        progress.pageCount = resume;

        int end;
        for (end = progress.pageCount; end < pageSize; end++) {
            if (stopped || queue.loading)
                return;

            PageEntry pageItem = pageMap.getSecondItems().get(end);
            File bitmapFile = new File(pageItem.path);

            File reversePng = FileCacheUtil.getMergedFile(currTask.bookId, pageItem.page, currTask.fileName);

            if (!reversePng.exists()) {
                if (!bitmapFile.exists()) { // download bitmap
                    if (!shouldDownload) {
                        shouldDownload = true;
                        start = end;

                        progress.pageCount = pageItem.page;
                    }
                } else { // bitmap is downloaded
                    // Pages 1 to 3 that are already downloaded but not merged are rendered during
                    // the scan, so the book can open sooner.
                    if (pageItem.page <= 3) {
                        ensurePage(dbConnection1, dbConnection2, source.bookName, currTask.bookId, currTask.fileName, pageItem.page);
                    }

                    if (shouldDownload) {
                        break;
                    }
                }
            }
        }

        // Nothing left to fetch: setting progress to baseIndex makes updateQueue put this type 12
        // task back on the queue.
        if (start == -1) {
            progress.pageCount = baseIndex;
        } else {
            // Records the byte offset of the first page to fetch.
            this.taskState.extraCount = this.pageMap.getSecondItems().get(start).start;

            downloadRange(dbConnection1, dbConnection2, pdf, currTask, start, end);
        }
    }

    /**
     * Looks up the first and last items of the range in the second page index by page number and
     * fetches from the first's start to the last's end in one request.
     */
    private void downloadRange(DbConnection dbConnection1, DbConnection2 dbConnection2, URL pdf, PageTask currTask, int start, int end) throws FontNotPreparedException, IOException, ZipException {
        ArrayList<PageEntry> items = PageUtils.subPages(pageMap.getSecondItems(), start, end);
        if (items.isEmpty()) return;

        PageEntry item1 = items.get(0);
        PdfPageEntry darange1 = pageMap.getSecondPage().pages.get(item1.page);

        PageEntry item2 = items.get(items.size() - 1);
        PdfPageEntry darange2 = pageMap.getSecondPage().pages.get(item2.page);

        if (darange1 == null || darange2 == null) throw new IOException("download pdf map arguments are null checkWifi the maps");

        downloader.download(dbConnection1, dbConnection2, pdf, darange1.start, darange2.end, currTask, items);
    }

    /**
     * True only when all three structures are null; if only some are null, later lookups proceed.
     */
    private boolean hasNoMaps() {
        PdfPageIndex maps = pageMap.getSecondPage();
        PdfPageIndex naps = pageMap.getFirstPage();
        ArrayList<PageEntry> items = pageMap.getSecondItems();

        return maps == null && naps == null && items == null;
    }

    /**
     * Starts from the plain book file, lets the format pick the real cache location and download,
     * then passes the file to the result handler unless the step was stopped or superseded.
     */
    private void downloadFile(DbConnection2 dbConnection2, URL pdf, PageTask currTask) throws IOException, ZipException, JSONException {
        File xmlFile = FileCacheUtil.getBookFile(currTask.bookId, currTask.fileName);
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.format);

        if (source.format == 0) {
            xmlFile = resolveFileByType(dbConnection2, pdf, currTask, xmlFile);
        } else if (source.format == 1) {
            xmlFile = resolveLocalFile(dbConnection2, pdf, currTask, xmlFile);
        } else if (fromCache) {
            xmlFile = prepareFile(dbConnection2, pdf, currTask, xmlFile);
        }


        if (stopped || queue.loading) return;

        DownloadResultHandler.handleTaskResult(source, document, dbConnection2, currTask, xmlFile, queue.fromCache, baseIndex, pageMap, taskState);
    }

    /**
     * Each branch picks a cache location for the type and downloads the whole file (no range) only
     * when it is absent. The type 1 and 23 branches also skip the download when the location is
     * null.
     */
    private File resolveFileByType(DbConnection2 db, URL pdf, PageTask task, File xmlFile) throws IOException {
        if (task.type == 1) {
            xmlFile = FileCacheUtil.getZipFile(task.bookId, task.fileName);
            if (xmlFile != null && !xmlFile.exists())
                downloader.downloadFile(db, pdf, -1L, -1L, task, xmlFile);
        } else if (task.type == 23) {
            xmlFile = FileCacheUtil.getFileWithExtension(task.bookId, task.fileName);

            if (xmlFile != null && !xmlFile.exists())
                downloader.downloadFile(db, pdf, -1L, -1L, task, xmlFile);
        } else if (task.type == -1) {
            xmlFile = FileCacheUtil.getZipFile(task.bookId, document.fileUrl + "/" + task.fileName);
            if (!xmlFile.exists())
                downloader.downloadFile(db, pdf, -1L, -1L, task, xmlFile);
        } else if (task.type == 15) {
            xmlFile = FileCacheUtil.getZipFile(task.bookId, task.fileName);

            if (!xmlFile.exists())
                downloader.downloadFile(db, pdf, -1L, -1L, task, xmlFile);
        } else {
            // The media of the links are kept under their hashed names, where the viewer looks.
            xmlFile = FileCacheUtil.getHashedBookFile(task.bookId, task.fileName);
            if (!xmlFile.exists())
                downloader.downloadFile(db, pdf, -1L, -1L, task, xmlFile);
        }
        return xmlFile;
    }

    private File prepareFile(DbConnection2 db, URL pdf, PageTask task, File xmlFile) throws IOException {
        // Types 20 and 25 use the name-with-extension location; other types keep the plain book
        // file passed in.
        if (task.type == 20 || task.type == 25) {
            xmlFile = FileCacheUtil.getFileWithExtension(task.bookId, task.fileName);
        }

        if (xmlFile != null && !xmlFile.exists()) {
            downloader.downloadFile(db, pdf, -1L, -1L, task, xmlFile);
        }

        return xmlFile;
    }

    // An EPUB book's files are kept under their hashed names, where the reader looks for them.
    private File resolveLocalFile(DbConnection2 db2, URL pdf, PageTask currentTask, File xmlFile) throws IOException {
        xmlFile = FileCacheUtil.getHashedBookFile(currentTask.bookId, currentTask.fileName);
        if (xmlFile != null && !xmlFile.exists())
            downloader.downloadFile(db2, pdf, -1L, -1L, currentTask, xmlFile);
        return xmlFile;
    }

    /**
     * For format 0, types 13 and 14 are not marked here (13 is marked in dispatchTask), and type
     * 12 is marked only once baseIndex equals the document's page count. The other formats always
     * mark the task, and special cached types also finish the video download. updateQueue then
     * runs for every task.
     */
    private synchronized void notifyResult(DbConnection2 dbConnection2, PageTask task) {
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.format);
        if (source.format == 0) {
            if (task.type != 13 && task.type != 14 && (baseIndex == document.pageCount || task.type != 12)) {
                if (task.type == 8)
                    DownloadDispatcher.notifyLessonState(dbConnection2, 3, task.bookId, task.mediaId);
                BookDao2.getInstance().updateFileDownloadStatus(dbConnection2, task);
            }
        } else if (source.format == 1) {
            BookDao2.getInstance().updateFileDownloadStatus(dbConnection2, task);
        } else if (fromCache) {
            BookDao2.getInstance().updateFileDownloadStatus(dbConnection2, task);
            if (DocTypeUtil.isSpecialType(task.type))
                DownloadDispatcher.finishVideoDownload(dbConnection2, task.bookId, task.pageNo, task.videoSource);
        }
        updateQueue(dbConnection2, task);
    }

    private void updateQueue(DbConnection2 dbConnection2, PageTask task) {
        boolean fromCache = AppStateChecks.isTypeTwoToFour(source.format);
        // At position 0 the task goes back on the queue; at other positions it is removed from the
        // deferred or completed list and the viewer is told to jump to it.
        if (queue.position == 0) {
            if (source.format == 0) {
                if (task.type == 12) {
                    // progress.pageCount equals baseIndex only after downloadPages found no page
                    // left, so a partial pass does not requeue the task.
                    if (progress.pageCount == baseIndex)
                        queue.addTask(task);
                } else {
                    queue.addTask(task);
                    if (task.type == 15) {
                        // The zip-finished broadcast goes out only while the user is reading this
                        // book.
                        if (VVPApplication.instance.isReading && VVPApplication.instance.readingBookId == source.bookId) {
                            BroadcastSender.sendBroadcast(new Intent("com.bravano.vvportal.viewer.download.big.zip.over"));
                        }
                    } else if (task.type == 13) {
                        if (source.format != 3)
                            DownloadDispatcher.dispatchBookRequest(dbConnection2, source, false);
                    } else if (task.pageNo == 1) {
                        if (task.type == 4 || task.type == 5) {
                            PageLoader.getInstance().sendJumpBroadcast(task, 1, source.format);
                        }
                    }
                }
            } else if (source.format == 1) {
                queue.addTask(task);
            } else if (fromCache) {
                queue.addTask(task);
            }

        } else {
            if (source.format == 0 || source.format == 1) {
                if (queue.position == 2)
                    queue.getDeferred().remove(task);
                else if (queue.position == 1)
                    queue.getCompleted().remove(task);

                PageLoader.getInstance().sendJumpBroadcast(task, queue.position, source.format);
            } else if (fromCache) {
                queue.getDeferred().remove(task);
                queue.addTask(task);
            }
        }
    }

}
