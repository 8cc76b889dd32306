/*
 * Static helpers for downloading book files by byte range and resuming into a local file. In a
 * typical sequence, parsePageIndex turns a JSON index into per-page byte ranges and buildPageTasks
 * turns those into one PageEntry per page with its target path. For each transfer,
 * openRangeConnection requests the bytes, openFileAt positions the destination, and closeStreams
 * releases the connection, file and stream. Two methods fetch media data from ServerApi and parse
 * it with ResponseParser under a database connection that is closed in finally. The path helpers
 * build locations under the configured cache or document directory.
 */
package com.bravano.vvportal.download;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.playback.model.PlaybackItem;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.pdf.data.model.PageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageEntry;
import com.bravano.vvportal.viewer.pdf.data.model.PdfPageIndex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDownloadUtil {

    public static long getFileLength(File file) {
        // A missing file counts as length 0, so a resume offset taken from it starts at the
        // beginning.
        return file.exists() ? file.length() : 0;
    }

    // Subscribes without schedulers, so the result is only set if the source emits synchronously.
    @SuppressLint("CheckResult")
    public static PlaybackItem loadPlaybackItem(int bookId, String uuid) throws JSONException {
        // A one-element array lets the lambda store the result; it stays null if the source fails,
        // emits nothing, or emits later on another thread.
        final PlaybackItem[] item = {null};
        ServerApi.fetchMediaTest(bookId).subscribe(pair -> {
                    DbConnection c = DbConnectionManager.getInstance().openDatabase();
                    try {
                        item[0] = ResponseParser.loadCredentials(c, pair.first, pair.second, uuid);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        return;
                    }
                    finally {
                        // Closing in finally matches every openDatabase, including when
                        // loadCredentials throws.
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                },
                e -> {
                });
        // Errors from the source reach the empty handler and are dropped, so callers see only
        // null.
        return item[0];
    }

    /**
     * The path argument is parsed as JSON text, not opened as a file, and the result is null when
     * there is no "pages" array.
     */
    public static PdfPageIndex parsePageIndex(String path, int pageCount) throws JSONException {
        PdfPageIndex index = null;
        JSONObject jsonObject = new JSONObject(path);
        JSONArray array = jsonObject.optJSONArray("pages");
        if (array != null) {
            String md5 = jsonObject.optString("md5");
            long filesize = jsonObject.optLong("filesize");
            int pagenumber = jsonObject.optInt("pagenumber");
            // The total is clamped to pageCount, so pagenumber 120 with pageCount 100 gives 100.
            int totalPage = pagenumber > pageCount ? pageCount : pagenumber;
            SparseArray<PdfPageEntry> pageEntrySparseArray = new SparseArray<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.optJSONObject(i);
                if (jo != null) {
                    int page = jo.optInt("page");
                    // The loop stops at the first entry beyond pageCount, so entries after it are
                    // never read even if their page numbers are lower.
                    if (page > pageCount) {
                        break;
                    }
                    long start = jo.optLong("start");
                    long end = jo.optLong("end");
                    String md5_ = jo.optString("md5");
                    PdfPageEntry pageEntry = new PdfPageEntry(page, start, end, md5_);
                    // An entry without a "page" key is stored under page 0, and a repeated page
                    // number replaces the earlier entry.
                    pageEntrySparseArray.put(page, pageEntry);
                }
            }
            index = new PdfPageIndex(pageEntrySparseArray, totalPage, filesize, md5);
        }
        return index;
    }

    public static RandomAccessFile openFileAt(File dstFile, long downloadFrom) throws IOException {
        // Mode "rws" creates the file if absent and writes content and metadata to storage on
        // every update.
        RandomAccessFile dstOut = new RandomAccessFile(dstFile, "rws");
        dstOut.seek(downloadFrom);
        return dstOut;
    }

    public static String getCachePath(String fileName) {
        return VVPApplication.instance.appConfig.cacheDir + "/" + fileName;
    }

    // A downloadTo of -1 requests everything from the offset to the end of the file.
    public static HttpURLConnection openRangeConnection(URL url, long downloadFrom, long downloadTo, long downloadOffset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With an offset of 1000 and downloadFrom 500, a downloadTo of -1 requests "bytes=1500-"
        // and a downloadTo of 2000 requests "bytes=1500-2000". The end is not shifted by the
        // offset.
        if (downloadFrom != -1) downloadOffset += downloadFrom;
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestMethod("GET");
        connection.setAllowUserInteraction(true);
        connection.setRequestProperty("Range", downloadTo == -1 ? "bytes=" + (downloadOffset) + "-" : "bytes=" + downloadOffset + "-" + downloadTo);
        connection.connect();
        return connection;
    }

    /**
     * Only the index matching isPDF is read, so the other may be null.
     */
    public static ArrayList<PageEntry> buildPageTasks(int pageNum, int bookId, String pathFileName, boolean isPDF, File file, PdfPageIndex map, PdfPageIndex pageMap) throws IOException {
        String unzipPath = "";
        String cachePath = "";
        if (isPDF) unzipPath = file.getAbsolutePath();
        else cachePath = FileCacheUtil.getBookFile(bookId, "").getAbsolutePath();

        ArrayList<PageEntry> pendingPageList = new ArrayList<>();
        for (int i = 0; i < pageNum; i++) {
            int currentPage = i + 1;
            // Each page from 1 to pageNum takes its byte range from the index.
            PdfPageEntry pageEntry = isPDF ? map.pages.get(currentPage) : pageMap.pages.get(currentPage);
            if (pageEntry != null) {
                String path;
                if (isPDF) path = unzipPath;
                else path = cachePath + File.separator + FileCacheUtil.getHashedName(pathFileName + "_" + currentPage);

                PageEntry entry = new PageEntry(path, currentPage, pageEntry.start, pageEntry.end);
                pendingPageList.add(entry);
            } else {
                // A single missing page aborts the whole list.
                throw new IOException("big pdf map has null");
            }
        }
        return pendingPageList;
    }

    @SuppressLint("CheckResult")
    public static void loadPlaybackItemAsync(Consumer<PlaybackItem> success, Consumer<Throwable> error, int bookId, String uuid) throws JSONException {
        // Work runs on the io scheduler and callbacks on the main thread, so success and error are
        // not called on the caller's thread.
        ServerApi.fetchMediaTest(bookId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(pair -> {
                    DbConnection c = DbConnectionManager.getInstance().openDatabase();
                    try {
                        final PlaybackItem item = ResponseParser.loadCredentials(c, pair.first, pair.second, uuid);
                        // success runs inside the try, so an exception it throws is also passed to
                        // error.
                        success.accept(item);
                    } catch (Exception e) {
                        error.accept(e);
                        return;
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                },
                error);
    }

    public static void closeStreams(InputStream inputStream, RandomAccessFile out, HttpURLConnection connection) throws IOException {
        // The connection is disconnected first, then the file and the stream are closed; an
        // exception from one close skips the closes after it.
        if (connection != null) connection.disconnect();
        if (out != null) out.close();
        if (inputStream != null) inputStream.close();
    }

    public static String getDocumentPath(String fileName) {
        return VVPApplication.instance.appConfig.documentDir + "/" + fileName;
    }

    public static String getPathByType(String path, int type) {
        // Type 103 selects the document directory and every other type the cache directory.
        String basePath = (type == 103 ? VVPApplication.instance.appConfig.documentDir : VVPApplication.instance.appConfig.cacheDir) + "/" + path;
        // These types are stored encrypted.
        if (type == 4 || type == 6
                || type == 7) {
            // For example, path "a.pdf" with type 4 becomes the cache directory followed by
            // "/a.pdf.crypt".
            basePath += ".crypt";
        }
        return basePath;
    }
}
