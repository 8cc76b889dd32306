/*
 * Checks finished download tasks against the files on disk, marks them complete, and builds the
 * page item lists the reader needs for the first pages. For format 0 requests, runPendingTasks
 * takes the current PlaybackQueue list, keeps types -1, 11 and 15, and sends each to a finisher
 * that checks its files. completeTask records the status through BookDao2 and adds the task to
 * PageCache. For type 15, verifyDownloadedPages parses the two map files into DownloadTaskState,
 * builds first and second page items from them, and sets PageState.remainingSize. fillTaskInfo
 * separately fills PageState sizes or the page total by format.
 */
package com.bravano.vvportal.download3;

import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.download2.PageCache;
import com.bravano.vvportal.download.queue.PlaybackQueue;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageIndex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

public class TaskCompletionHandler {

    /**
     * A type -1 task is done if the final cache file exists. Otherwise, if its zip is still on
     * disk, the zip is extracted and renamed first, and a failed rename leaves the task
     * incomplete. With neither file present nothing happens.
     */
    private static void finishIfPresent(DbConnection2 db, BookInfo book, PageTask task) throws ZipException {
        if (task.type == -1) {
            File cacheFile = FileCacheUtil.getHashedBookFile(task.bookId, book.fileUrl + "/" + task.fileName);
            File bookFile = FileCacheUtil.getZipFile(task.bookId, book.fileUrl + "/" + task.fileName);
            if (cacheFile.exists()) {
                completeTask(db, task);
            } else if (!cacheFile.exists() && bookFile.exists()) {
                if (DownloadResultHandler.renameDownloaded(book, task, bookFile)) {
                    completeTask(db, task);
                }
            }
        }
    }

    private static void finishDecodedTask(DbConnection2 db, BookInfo book, PageTask task,
                                          boolean hasContent, int pageIndex,
                                          DownloadTaskState pageTaskList,
                                          PageState state) throws IOException, JSONException {
        if (task.type == 15) {
            if (verifyDownloadedPages(book, hasContent, pageIndex, pageTaskList, state)) {
                completeTask(db, task);
            }
        }
    }

    /**
     * Nothing here checks whether the task was already recorded, so each call repeats both the
     * database update and the PageCache add.
     */
    private static void completeTask(DbConnection2 db, PageTask task) {
        BookDao2.getInstance().updateFileDownloadStatus(db, task);
        PageCache.getInstance().addTask(task);
    }

    /**
     * Takes the end offset of the third entry when there are more than three, else the last, as
     * the bytes the loading screen waits for; example: 5 entries give index 2, 3 entries also give
     * index 2.
     */
    private static void updateCurrentPage(DownloadTaskState pageTaskList, PageState state) {
        ArrayList<PageEntry> secondItems = pageTaskList.getSecondItems();
        // A null or empty second-item list leaves remainingSize unchanged.
        if (secondItems != null) {
            int size = secondItems.size();
            if (size > 0) {
                PageEntry pageEntry;
                if (size > 3) {
                    pageEntry = secondItems.get(2);
                } else {
                    pageEntry = secondItems.get(size - 1);
                }
                state.remainingSize = pageEntry.end;
            }
        }
    }

    /**
     * Builds second-page items from the parsed PDF map against bigPdfUrl, passing false, null for
     * the file and the first index, and the second index. Nothing changes while the second page
     * index is null.
     */
    private static void saveTextPage(DownloadTaskState pageTaskList, BookInfo book, int pageIndex) throws IOException {
        PdfPageIndex secondPage = pageTaskList.getSecondPage();
        if (secondPage != null) {
            pageTaskList.setSecondItems(PdfDownloadUtil.buildPageTasks(pageIndex, book.bookId,
                    book.bigPdfUrl, false, null, null, secondPage));
        }
    }

    /**
     * Builds first-page items from the parsed auth map against bigAuthUrl, passing true and the
     * PDF file chosen in verifyDownloadedPages.
     */
    private static void savePageImage(DownloadTaskState pageTaskList, File pdf,
                                      BookInfo book, int pageIndex) throws IOException {
        PdfPageIndex firstPage = pageTaskList.getFirstPage();
        if (firstPage != null) {
            pageTaskList.setFirstItems(PdfDownloadUtil.buildPageTasks(pageIndex, book.bookId, book.bigAuthUrl, true, pdf, firstPage, null));
        }
    }

    private static void processTaskList(BookInfo book, DbConnection2 db, ArrayList<PageTask> tasks,
                                        boolean hasContent, int pageIndex,
                                        DownloadTaskState pageTaskList,
                                        PageState state) throws IOException, ZipException, JSONException {
        if (!tasks.isEmpty()) {
            ArrayList<PageTask> buff = new ArrayList<>();
            for (PageTask task : tasks) {
                // Types other than -1, 11 and 15 are skipped. Matching tasks are copied into their
                // own list before any finisher runs.
                if (task.type == -1 || task.type == 11 || task.type == 15) {
                    buff.add(task);
                }
            }

            for (PageTask task : buff) {
                switch (task.type) {
                    case 15:
                        finishDecodedTask(db, book, task,
                                hasContent, pageIndex,
                                pageTaskList, state);
                        break;

                    case 11:
                        finishIfFileExists(db, book, task);
                        break;

                    case -1:
                        finishIfPresent(db, book, task);
                        break;

                }
            }
        }
    }

    /**
     * A type 11 task is complete once the book's auth file exists; otherwise it is left for a
     * later pass.
     */
    private static void finishIfFileExists(DbConnection2 db, BookInfo book, PageTask task) {
        if (task.type == 11) {
            File pdf = FileCacheUtil.getHashedBookFile(book.bookId, book.bigAuthUrl);
            if (pdf.exists()) {
                completeTask(db, task);
            }
        }
    }

    /**
     * Format 0 reads total and downloaded file sizes and zeroes existingSize and remainingSize.
     * Format 1 only sets pageTotal from the book. Any other format reads media sizes; for example,
     * format 2 fills totalSize and finishedSize and leaves the other fields untouched.
     */
    public static void fillTaskInfo(BookRequest request, BookInfo book, DbConnection2 db, PageState state) {
        if (request.format == 0 || request.format == 1) {
            if (request.format == 0) {
                state.totalSize = BookDao2.getInstance().getTotalFileSize(db, request.bookId);
                state.finishedSize = BookDao2.getInstance().getDownloadedFileSize(db, request.bookId);
                state.existingSize = 0L;
                state.remainingSize = 0L;
            } else {
                state.pageTotal = book.pageCount;
            }
        } else {
            state.totalSize = BookDao2.getInstance().getMediaTotalSize(db, request.bookId);
            state.finishedSize = BookDao2.getInstance().getDownloadedMediaSize(db, request.bookId);
        }
    }

    public static void runPendingTasks(BookRequest request, BookInfo book, DbConnection2 db, boolean hasContent, int pageIndex,
                                       DownloadTaskState pageTaskList, PageState state) throws IOException, ZipException, JSONException {
        // Only format 0 processes the queue; format 1 and every other format return without work.
        if (request.format == 0 || request.format == 1) {
            if (request.format == 0) {
                processTaskList(book, db, PlaybackQueue.getInstance().getCurrentList(),
                        hasContent, pageIndex, pageTaskList, state);
            }
        }
    }

    /**
     * Succeeds only when both decoded map files and the auth file exist; hasContent picks the trial
     * auth file under the book folder instead of the book's auth file.
     */
    public static boolean verifyDownloadedPages(BookInfo book, boolean hasContent, int pageIndex,
                                                DownloadTaskState pageTaskList, PageState state) throws IOException, JSONException {
        boolean success = false;
        // Both map files are looked up inside the extracted big zip folder.
        String contentPath = FileCacheUtil.getHashedBookFile(book.bookId, book.bigZipUrl).getAbsolutePath();
        File firstPage = new File(contentPath, book.bigAuthMapUrl);
        File secondPage = new File(contentPath, book.bigPdfMapUrl);

        File pdf;
        if (hasContent) {
            String pdfPath = book.fileUrl + File.separator + book.firstPdfUrl;
            pdf = FileCacheUtil.getHashedBookFile(book.bookId, pdfPath);
        } else {
            pdf = FileCacheUtil.getHashedBookFile(book.bookId, book.bigAuthUrl);
        }

        // If any of the three files is missing, the method returns false and leaves pageTaskList
        // and state unchanged.
        if (firstPage.exists() && secondPage.exists() && pdf.exists()) {
            // Each map is parsed only while its page index is still null, so an index set earlier
            // is never replaced.
            if (pageTaskList.getFirstPage() == null) {
                DownloadResultHandler.deliverDecodedFile(pageTaskList, pageIndex, firstPage.getAbsolutePath(), 10);
            }
            if (pageTaskList.getSecondPage() == null) {
                DownloadResultHandler.deliverDecodedFile(pageTaskList, pageIndex, secondPage.getAbsolutePath(), 9);
            }

            // First items are built before second items, and updateCurrentPage reads the second
            // items, so it has to run last.
            savePageImage(pageTaskList, pdf, book, pageIndex);
            saveTextPage(pageTaskList, book, pageIndex);
            updateCurrentPage(pageTaskList, state);
            success = true;
        }
        return success;
    }
}
