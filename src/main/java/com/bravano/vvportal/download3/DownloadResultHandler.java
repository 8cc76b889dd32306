/*
 * Handles finished downloads for a book. saveAuthFile stores a Base64 auth payload from a JSON
 * response. handleTaskResult routes a finished PageTask by request format and task type, extracts
 * zip archives into the hashed book cache, and then reports progress. For type 15 tasks,
 * TaskCompletionHandler.verifyDownloadedPages reads back the extracted map files and calls
 * deliverDecodedFile to parse each one into the shared DownloadTaskState. renameDownloaded
 * extracts into a .tmp folder and moves one renamed entry to the final cache path;
 * TaskCompletionHandler also uses it to finish tasks whose zip is already on disk.
 */
package com.bravano.vvportal.download3;

import android.text.TextUtils;
import android.util.Base64;

import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.util2.HashUtil;
import com.bravano.vvportal.util2.ZipUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResultHandler {

    /**
     * Writes the decoded "auth" field of the response to the book's auth file and records the
     * X-TS header as the read-auth timestamp when present.
     */
    public static void saveAuthFile(DbConnection2 db, String response, HashMap<String, String> map, BookInfo bookInfo) throws IOException, JSONException {
        String timestamp = map.get("X-TS");
        // optString gives an empty string when the key is missing, so a missing or empty auth
        // field ends with an IOException before any file is touched. A response that is not a JSON
        // object throws JSONException.
        String auth = new JSONObject(response).optString("auth");
        if (TextUtils.isEmpty(auth)) {
            throw new IOException("fail request big auth error");
        }
        // Flag 0 is Base64.DEFAULT.
        byte[] decode = Base64.decode(auth, 0);
        FileOutputStream fileOutputStream = null;
        try {
            File hashedBookFile = FileCacheUtil.getHashedBookFile(bookInfo.bookId, bookInfo.bigAuthUrl);
            // FileOutputStream truncates an existing auth file, so each saved response replaces
            // the previous one.
            fileOutputStream = new FileOutputStream(hashedBookFile);
            fileOutputStream.write(decode, 0, decode.length);
            // The timestamp is stored only after the write succeeds, and only when the X-TS header
            // is present and non-empty. A non-numeric value makes Long.parseLong throw after the
            // file is already written.
            if (!TextUtils.isEmpty(timestamp)) {
                BookDao2.getInstance().updateReadAuthTs(db, bookInfo.bookId, Long.parseLong(timestamp));
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    // A close failure is only logged, so it cannot replace an exception thrown by
                    // the write.
                    fileOutputStream.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Reads the file that FileUtil.getDecodedFile returns for secondName and deletes it. It then
     * parses the text for pageIndex into firstPage. codeType 9 fills the second page index and any
     * other value fills the first. verifyDownloadedPages passes 10 for the auth map and 9 for the
     * PDF map.
     */
    public static void deliverDecodedFile(DownloadTaskState firstPage, int pageIndex, String secondName, int codeType) throws IOException, JSONException {
        File decodedFile = FileUtil.getDecodedFile(secondName);
        String fileText = FileUtil.readFileText(decodedFile);
        // The text is already in memory when the file is deleted. A failed delete still stops
        // delivery, and no page index is set.
        if (!decodedFile.delete()) {
            throw new IOException("delete decode file err");
        }
        if (codeType == 9) {
            firstPage.setSecondPage(PdfDownloadUtil.parsePageIndex(fileText, pageIndex));
        } else {
            firstPage.setFirstPage(PdfDownloadUtil.parsePageIndex(fileText, pageIndex));
        }
    }

    /**
     * Format 0 handles types 15, 1 and -1 and does no file work for other types. Format 1 does no
     * per-type work and always signals loading done. Any other format signals done only for type
     * 18. Every path that does not throw ends in ProgressHelper.onStatusChanged.
     */
    public static void handleTaskResult(BookRequest request, BookInfo info, DbConnection2 db, PageTask task,
                                        File extractFile, boolean hasContent, int pageIndex,
                                        DownloadTaskState downloadTaskState, PageState pageState)
            throws IOException, ZipException, JSONException {

        if (request.format == 0) {
            switch (task.type) {
                case 15:
                    copyAndDispatch(task, extractFile, info, hasContent, pageIndex, downloadTaskState, pageState);
                    break;

                case 1:
                    File font = FileCacheUtil.getHashedBookFile(task.bookId, task.fileName);
                    // The font file name carries its expected md5
                    if (HashUtil.getFileMd5(extractFile).equalsIgnoreCase(
                            task.fileName.substring(task.fileName.lastIndexOf("/") + 1, task.fileName.lastIndexOf(".font")))) {
                        // The zip's md5 is compared, ignoring case, with the name between the last
                        // slash and .font. For example, fileName fonts/abc123.font is checked
                        // against abc123. A mismatch throws before anything is extracted.
                        ZipUtil.extractAndDeleteSource(extractFile, font, false);
                    } else {
                        throw new IllegalStateException("字体下载出错，md5 不匹配");
                    }
                    break;

                case -1:
                    // Loading is reported done only when the extracted entry was renamed into
                    // place.
                    if (renameDownloaded(info, task, extractFile)) {
                        ResourceChecker.notifyLoadingDone(request);
                    }
                    break;
            }
        } else if (request.format == 1) {
            switch (task.type) {
                case 102:
                    break;

                case 101:
                    break;

                case 103:
                    break;
            }
            ResourceChecker.notifyLoadingDone(request);
        } else if (task.type == 18) {
            ResourceChecker.notifyLoadingDone(request);
        }

        ProgressHelper.onStatusChanged(request, info, pageState, db, task.type);
    }

    /**
     * Extracts the zip into the task's hashed cache path. It then lets verifyDownloadedPages fill
     * downloadTaskState if the map and auth files are all present; that boolean result is not used
     * here.
     */
    private static void copyAndDispatch(PageTask task, File currentFile, BookInfo info, boolean hasContent, int pageIndex, DownloadTaskState downloadTaskState, PageState pageState) throws IOException, ZipException, JSONException {
        ZipUtil.extractAndRead(currentFile, FileCacheUtil.getHashedBookFile(task.bookId, task.fileName));
        TaskCompletionHandler.verifyDownloadedPages(info, hasContent, pageIndex, downloadTaskState, pageState);
    }

    /**
     * Extracts into a sibling .tmp path and takes the path ZipUtil.extractAndRead returns as the
     * parent folder. The entry whose name is task.fileName with .keya replaced by .autha is then
     * renamed to the final path under info.fileUrl. For example, fileName x.keya moves the
     * extracted x.autha. The .tmp folder is deleted only after a successful rename; on false it
     * stays in place.
     */
    public static boolean renameDownloaded(BookInfo info, PageTask task, File extractFile) throws ZipException {
        boolean renamed = true;
        File hashedBookFile = FileCacheUtil.getHashedBookFile(task.bookId, info.fileUrl + "/" + task.fileName);
        File hashedBookFile2 = FileCacheUtil.getHashedBookFile(task.bookId, info.fileUrl + "/" + task.fileName + ".tmp");
        String absolutePath = ZipUtil.extractAndRead(extractFile, hashedBookFile2);
        File file = new File(absolutePath, task.fileName.replace(".keya", ".autha"));
        if (file.renameTo(hashedBookFile)) {
            FileCacheUtil.deleteRecursively(hashedBookFile2);
        } else {
            renamed = false;
        }
        return renamed;
    }

}
