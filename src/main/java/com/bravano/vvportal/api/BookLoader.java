/*
 * Fetches a book's details from the server, stores them through two database connections, and for
 * PDF books downloads and unpacks a resource archive whose text files become link, background
 * music, menu, question and media rows. loadBook is the entry point. Its server callback moves the
 * work onto the application executor, and parseBookResponse then branches on request.format into
 * the PDF, EPUB, lesson or asset handler. Each successful branch ends in loadBookData, which hands
 * control to PageLoader, while the failure paths of loadBook end in onBookLoadFailed. Executor
 * tasks open both connections first and close them in finally; the download callback opens its own
 * pair in saveBookFiles.
 */
package com.bravano.vvportal.api;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.api.file.RequestHelper;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.loading.LoadingHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.util2.StringUtil;
import com.bravano.vvportal.util2.ZipUtil;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.viewer.pdf.data.PageMenu;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.entity.BookMedia;
import com.bravano.vvportal.viewer.pdf.data.entity.PageBgm;
import com.bravano.vvportal.viewer.pdf.data.entity.PageLink;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionAnswerDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.QuestionMappingDao;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionAnswer;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍资源加载器，负责请求书籍详情、下载并解析资源包，以及保存到本地数据库。
 */
public class BookLoader {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object. Only updateBookCatalog needs the instance; every other method is static.
     */
    private static volatile BookLoader instance;

    private BookLoader() {
    }

    /**
     * The outer null check avoids taking the class lock once the instance exists. The inner check
     * stops two threads that both saw null from creating two objects.
     */
    public static BookLoader getInstance() {
        if (instance == null) {
            synchronized (BookLoader.class) {
                if (instance == null) instance = new BookLoader();
            }
        }
        return instance;
    }

    /** 拉取书籍详情并解析保存。 */
    public static void loadBook(BookRequest request) {
        // A request goes ahead only when canLoadBook passes; otherwise the method returns and no
        // callback ever runs.
        if (!canLoadBook(request)) return;
        ServerApi.fetchBook(request.bookId, request.bookName, request.bookType, new ResponseCallback() {
            @Override
            public void onSuccess(String bodyText, Map<String, String> root) {
                // Parsing, file work and database writes run on the application executor. Both
                // connections opened here are passed down through every parse method.
                VVPApplication.instance.executor.execute(() -> {
                    DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                    DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
                    try {
                        parseBookResponse(conn, conn2, bodyText, request, root);
                    } catch (Exception e) {
                        // Any exception from the nested handlers, including JSON and IO errors,
                        // ends the load as failed before it is logged.
                        onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
                        ErrorLogger.log(e);
                    } finally {
                        // Closing in finally pairs each openDatabase with a closeDatabase even
                        // when parsing throws.
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // A network failure has no open connections, so onBookLoadError schedules the
                // failure handling on the executor with a connection pair of its own.
                onBookLoadError(request);
            }
        });
    }

    /** 带时间戳请求书籍信息，再按返回的书籍 id 交给 PageLoader 处理。 */
    public static void loadBookAt(BookRequest request, long updateTime) {
        // Unlike loadBook, this method parses and saves nothing; the response only decides which
        // PageLoader method continues the load.
        if (!canLoadBook(request)) return;
        ServerApi.fetchBookAt(request.bookId, request.bookName, request.bookLevel, request.bookType, updateTime, new ResponseCallback() {
            @Override
            public void onSuccess(String bodyText, Map<String, String> root) {
                VVPApplication.instance.executor.execute(() -> {
                    DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
                    DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                    try {
                        // handleLoaded runs only when the first book id in the response equals
                        // request.bookId. A different id, a parse exception or a network failure
                        // all fall back to dispatchLoad. Example: a request for 42 with first id
                        // 42 goes to handleLoaded, while a first id of 7 goes to dispatchLoad.
                        int bookId = ResponseParser.getFirstBookId(conn, bodyText, root);
                        if (bookId == request.bookId) {
                            PageLoader.getInstance().handleLoaded(conn, conn2, request);
                        } else {
                            PageLoader.getInstance().dispatchLoad(conn, conn2, request);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        // The fallback is wrapped separately so that an exception from
                        // dispatchLoad is logged rather than escaping the executor task.
                        try {
                            PageLoader.getInstance().dispatchLoad(conn, conn2, request);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    } finally {
                        DbConnectionManager2.getInstance().closeDatabase();
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // Even when the request fails, dispatchLoad still runs with fresh connections. Its
                // exceptions are only printed.
                VVPApplication.instance.executor.execute(() -> {
                    DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
                    DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                    try {
                        PageLoader.getInstance().dispatchLoad(conn, conn2, request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        DbConnectionManager2.getInstance().closeDatabase();
                        DbConnectionManager.getInstance().closeDatabase();
                    }
                });
            }
        });
    }

    /**
     * 可以加载时开始下载书籍资源包。
     */
    private static void startBookDownload(BookRequest request, BookInfo bookInfo, String downloadName) {
        // The check is repeated here because the download starts later in the flow, after the
        // detail response has been stored.
        if (!canLoadBook(request)) return;
        downloadBookFile(bookInfo, request.bookId, downloadName, request);
    }

    /** 读取文本文件内容；fontFallback 为 true 时通过 getDecodedFile 取得文件。 */
    private static String readText(String path, boolean fontFallback) throws IOException {
        // When fontFallback is true, the file comes from FileUtil.getDecodedFile instead of the
        // raw path. splitFileNames uses this for menu.txt and media.txt.
        File f = fontFallback ? FileUtil.getDecodedFile(path) : new File(path);
        return FileUtil.readFileText(f);
    }

    /** 把各段音频事件拼成 mediaId_start_end，段与段之间用 &nichousha& 分隔。 */
    private static String joinLinkEvents(JSONArray linkEvents) throws JSONException {
        // Each element contributes mediaId_start_end built with optString, so a missing key leaves
        // an empty part. Example: [{media_id:5,start:1,end:3},{media_id:6,start:4,end:9}] gives
        // "5_1_3", then the separator literal, then "6_4_9". No separator follows the last
        // element, and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        int size = linkEvents.length();
        for (int i = 0; i < size; i++) {
            JSONObject object = linkEvents.getJSONObject(i);
            String mediaId = object.optString("media_id");
            String start = object.optString("start");
            String end = object.optString("end");
            sb.append(mediaId).append("_").append(start).append("_").append(end);
            if (i < size - 1) sb.append("&nichousha&");
        }
        return sb.toString();
    }
    /**
     * Subscribes to ServerApi.fetchViewerFont and passes the pair's String and Map to
     * ResponseParser.fetchDecoded, handing the decoded text to success. Exceptions from decoding,
     * or thrown by the success consumer itself, go to the error consumer, so a throwing success
     * handler counts as a failure. The subscription is not kept, which is why CheckResult is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    private static void fetchPage(Consumer<String> success, Consumer<Throwable> error) throws JSONException {
        ServerApi.fetchViewerFont().subscribe(pair -> {
            try {
                success.accept(ResponseParser.fetchDecoded((String) pair.first, (Map) pair.second));
            } catch (Exception ex) {
                error.accept(ex);
            }
        }, error);
    }

    /**
     * 解析 EPUB 书籍详情后，补齐阅读器所需的资源信息。
     */
    private static void parseEpubBook(DbConnection conn, DbConnection2 conn2, BookRequest request, int bookId, int bookType, long bgmTime, int status, long sid, String bookPath, int uncopyable, int annotationStatus, JSONObject bookParseFileName,int questionStyle) {
        // Only epub_json is required. Because optString returns "" for a missing key, a missing
        // epub_all or epub_trial yields a path that ends in "/".
        String epubAll = bookParseFileName.optString("epub_all");
        String epubTrial = bookParseFileName.optString("epub_trial");
        String epubJson = bookParseFileName.optString("epub_json");

        if (TextUtils.isEmpty(epubJson)) {
            onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
            return;
        }

        // Example: bookPath "files/c1/epub/b9" with epub_json "book.json" gives
        // "files/c1/epub/b9/book.json".
        String epubAllPath = bookPath + "/" + epubAll;
        String epubTrialPath = bookPath + "/" + epubTrial;
        String epubJsonPath = bookPath + "/" + epubJson;

        // Most PDF-only fields are zero or empty for EPUB; the carried-over values are the file
        // paths, the status, the display flags and the question style.
        BookInfo bookInfo = new BookInfo(bookId, 0, status, bgmTime, 0, 0, 0, "", "", 0, 0, uncopyable, annotationStatus, "", bookPath, bookType, sid, "", epubAllPath, epubTrialPath, "", epubJsonPath, "", 0, 0, 0, 0, 0, 0L,questionStyle);
        BookDao2.getInstance().saveBookInfo(conn2, bookInfo);
        try {
            // loadBookData is called from the success callback whether or not font text came back;
            // the font info is saved only when the text is non-empty. An error from the font
            // request ends the load as failed.
            fetchPage(result -> {
                    if (!result.isEmpty())
                        ReadingTaskManager.getInstance().saveFontInfo(2, result);
                    loadBookData(conn, conn2, request, bookInfo.updateTime);
            }, error -> onBookLoadFailed(conn, conn2, request.bookId, request.memberId));
        } catch (Exception e) {
            // Catches exceptions thrown while setting up the font request.
            onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
            ErrorLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * 交给 PageLoader 继续完成加载。
     */
    private static void loadBookData(DbConnection conn, DbConnection2 conn2, BookRequest request, long updateTime) {
        // Every successful branch ends here. PDF and EPUB pass bookInfo.updateTime, while lesson
        // and asset books pass sid.
        PageLoader.getInstance().saveProgress(conn, conn2, request, updateTime);
    }

    /**
     * 读取书籍解析文件信息，按 PDF / EPUB 分别处理。
     */
    private static void parseBookInfo(DbConnection conn, DbConnection2 conn2, BookRequest request, JSONObject bookObject, int bookId, int bookType, long bgmTime, int status, long sid, int catalogType, String bookPath) {
        // book_display and book_menu_visible are read here because both the PDF and the EPUB
        // branch store them.
        int uncopyable = bookObject.optInt("book_display");
        int annotationStatus = bookObject.optInt("book_menu_visible");
        JSONObject bookParseFileName = bookObject.optJSONObject("book_parse_file_name");

        int questionStyle=bookObject.optInt("book_question_font_size");
        // A missing book_parse_file_name object fails the load for both formats. Only formats 0
        // and 1 reach this method: 0 goes to parsePdfBook and 1 to parseEpubBook.
        if (bookParseFileName == null) {
            onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
            return;
        }
        if (request.format == 0)
            parsePdfBook(conn, conn2, request, bookObject, bookId, bookType, bgmTime, status, sid, catalogType, bookPath, uncopyable, annotationStatus, bookParseFileName,questionStyle);
        else if (request.format == 1)
            parseEpubBook(conn, conn2, request, bookId, bookType, bgmTime, status, sid, bookPath, uncopyable, annotationStatus, bookParseFileName,questionStyle);
    }

    /**
     * Reads page size, background music settings, orientation and display options from bookObject,
     * and the parse-file names from book_parse_file_name, then builds and saves one BookInfo. The
     * two-argument optInt calls default the display settings to 0.
     */
    private static void parsePdfBook(DbConnection conn, DbConnection2 conn2, BookRequest request, JSONObject bookObject, int bookId, int bookType, long bgmTime, int status, long sid, int catalogType, String bookPath, int uncopyable, int annotationStatus, JSONObject bookParseFileName,int questionStyle) {
        int bookWidth = bookObject.optInt("book_width");
        int bookHeight = bookObject.optInt("book_height");
        int bookBgm = bookObject.optInt("book_bgm");
        String bookBgmStart = bookObject.optString("book_bgm_start");
        String bookBgmEnd = bookObject.optString("book_bgm_end");
        int bookBgmLoop = bookObject.optInt("book_bgm_loop");
        int bookPageBgmLoop = bookObject.optInt("book_page_bgm_loop");
        String keyaNm = bookParseFileName.optString("keya_nm");
        String authMappingNm = bookParseFileName.optString("auth_mapping_nm");
        String pdfMappingNm = bookParseFileName.optString("pdf_mapping_nm");
        String trialAuthKeyaNm = bookParseFileName.optString("trial_auth_keya_nm");
        String pdfNm = bookParseFileName.optString("pdf_nm");
        String fontNm = bookParseFileName.optString("font_nm");
        String mediaNm = bookParseFileName.optString("media_nm");
        // Font, keya, media and pdf names are joined to bookPath with "/", so a missing name gives
        // a path ending in "/". trialAuthKeyaNm, pdfMappingNm and authMappingNm are stored as bare
        // names.
        String fontPath = bookPath + "/" + fontNm;
        String keyaNmPath = bookPath + "/" + keyaNm;
        String mediaNmPath = bookPath + "/" + mediaNm;
        String pdfNmPath = bookPath + "/" + pdfNm;
        int orientation = bookObject.optInt("book_orientation", 0);
        int bookTypeSetting = bookObject.optInt("book_type_setting", 0);
        int bookPageShowType = bookObject.optInt("book_page_show_type", 0);
        int pptPageShowType = bookObject.optInt("ppt_page_show_type", 0);
        //初始化对象
        BookInfo bookInfo = new BookInfo(bookId, catalogType, status, bgmTime, bookWidth, bookHeight, bookBgm, bookBgmStart, bookBgmEnd, bookBgmLoop, bookPageBgmLoop, uncopyable, annotationStatus, fontPath, bookPath, bookType, sid, keyaNmPath, pdfNmPath, trialAuthKeyaNm, pdfMappingNm, "getAuthKey", authMappingNm, orientation, bookTypeSetting, bookPageShowType, pptPageShowType, 0, 0L,questionStyle);

        // When a large-PDF URL is already stored for this book, the record is written with
        // saveBook instead of saveBookInfo.
        String checkBigBookPdfUrl = BookDao2.getInstance().getBigPdfUrl(conn2, bookId);
        if (!TextUtils.isEmpty(checkBigBookPdfUrl))
            BookDao2.getInstance().saveBook(conn2, bookInfo);
        else
            BookDao2.getInstance().saveBookInfo(conn2, bookInfo);

        // A non-empty media_nm means a resource archive must be downloaded, and loading continues
        // only after download and extraction; otherwise loading continues at once. Example:
        // bookPath "files/c1/pdf/b9" with media_nm "res.zip" downloads downloadDir +
        // "/files/c1/pdf/b9/res.zip".
        if (!TextUtils.isEmpty(mediaNm)) startBookDownload(request, bookInfo, mediaNmPath);
        else
            loadBookData(conn, conn2, request, bookInfo.updateTime);
    }

    /**
     * 下载书籍资源包，下载成功后解压处理。
     */
    @SuppressLint("CheckResult")
    private static void downloadBookFile(final BookInfo bookInfo, final int bookId, final String bookUrl, final BookRequest request) {
        // Only the emitted string "OK" leads to extraction. Any other string, a stream error, or
        // an exception while building the URL or cache file ends the load through onBookLoadError.
        try {
            if (bookInfo == null) {
                onBookLoadError(request);
                return;
            }
            // bookUrl is relative to appConfig.downloadDir, and FileCacheUtil.getZipFile chooses
            // the local target for this book id and URL.
            String fullUrl = VVPApplication.instance.appConfig.downloadDir + "/" + bookUrl;
            File zipFile = FileCacheUtil.getZipFile(bookId, fullUrl);
            // These callbacks run outside the executor task that opened the parse connections, so
            // each follow-up (onBookLoadError, saveBookFiles) opens connections of its own.
            RequestHelper.getUrl(fullUrl, zipFile.getAbsolutePath()).subscribe(filePath -> {
                if (filePath.equals("OK")) extractBookFile(bookInfo, bookId, bookUrl, request, zipFile);
                else onBookLoadError(request);
            }, error -> {
                ErrorLogger.log(error);
                onBookLoadError(request);
            });
        } catch (Exception e) {
            onBookLoadError(request);
        }
    }

    /**
     * Unpacks the archive into a per-book folder, reads its five text files, deletes both folder
     * and archive, then saves the contents. Any exception ends the load through onBookLoadError;
     * the cleanup runs only after every file was read.
     */
    private static void extractBookFile(BookInfo bookInfo, int bookId, String bookUrl, BookRequest request, File zipFile) {
        try {
            // Reduces the URL to its last path segment, with dots replaced by underscores, to name
            // the extraction folder. Example: "files/c1/pdf/b9/res.zip" becomes "res_zip". A URL
            // with no "/" or ending in "/" is used unchanged.
            int lastIndex = bookUrl.lastIndexOf("/");
            if (lastIndex != -1 && lastIndex < (bookUrl.length() - 1))
                bookUrl = bookUrl.substring(lastIndex + 1).replace(".", "_");
            File bookFile = FileCacheUtil.getBookFile(bookId, bookUrl);
            // ZipUtil.extractAndRead returns the directory path that splitFileNames reads from.
            String result = ZipUtil.extractAndRead(zipFile, bookFile);
            String[] textArray = splitFileNames(result);
            // The files are deleted once their contents are in memory, before any database write.
            FileCacheUtil.removeFile(bookFile);
            FileCacheUtil.removeFile(zipFile);
            saveBookFiles(bookInfo, request, textArray);
        } catch (Exception e) {
            ErrorLogger.log(e);
            onBookLoadError(request);
        }
    }

    /**
     * Opens its own connections because it runs from the download callback. The array indices must
     * match splitFileNames: 0 linkSetting.txt, 1 pageBgm.txt, 2 menu.txt, 3 link.txt, 4 media.txt.
     */
    private static void saveBookFiles(BookInfo bookInfo, BookRequest request, String[] textArray) {
        DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
        DbConnection conn = DbConnectionManager.getInstance().openDatabase();
        try {
            // saveMediaList must come after parsePdfBook has saved the BookInfo, because it reads
            // that record to prefix media paths. An exception in any step skips the remaining
            // steps and loadBookData, and fails the load.
            saveBookLinks(conn2, textArray[0], request);
            saveBgmList(conn2, textArray[1], request);
            saveMenuList(conn2, textArray[2], request);
            saveQuestionLinks(conn2, textArray[3], request);
            saveMediaList(conn2, textArray[4], request);
            loadBookData(conn, conn2, request, bookInfo.updateTime);
        } catch (Exception e) {
            onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Reads the five files from the extracted directory in a fixed order; menu.txt and media.txt
     * go through the decoded-file path. An IOException from any single read aborts the whole set.
     */
    private static String[] splitFileNames(String result) throws IOException {
        final String[] textArray = new String[5];
        String fileLinkSettingsName = "linkSetting.txt";
        String fileBgmName = "pageBgm.txt";
        String fileMenuName = "menu.txt";
        String fileLinkName = "link.txt";
        String fileMediaName = "media.txt";
        String[] fileNames = new String[]{fileLinkSettingsName, fileBgmName, fileMenuName, fileLinkName, fileMediaName};
        textArray[0] = readText(result + File.separator + fileNames[0], false);
        textArray[1] = readText(result + File.separator + fileNames[1], false);
        textArray[2] = readText(result + File.separator + fileNames[2], true);
        textArray[3] = readText(result + File.separator + fileNames[3], false);
        textArray[4] = readText(result + File.separator + fileNames[4], true);
        return textArray;
    }
    /**
     * Cancels the loading indicator for the book id and asks PageLoader to open the page; callers
     * pass request.memberId as the trialMode argument. Open connections are required, which is why
     * callbacks without connections go through onBookLoadError instead.
     */
    private static void onBookLoadFailed(DbConnection conn, DbConnection2 conn2, int id, int trialMode) {
        LoadingHelper.cancelLoading(id);
        PageLoader.getInstance().openPage(conn, conn2, id, trialMode);
    }

    /**
     * 保存音视频书籍及其课时信息。
     */
    private static void parseBookLessons(DbConnection conn, DbConnection2 conn2, BookRequest request, JSONObject bookObject, int bookId, int bookType, long bgmTime, int status, long sid, int catalogType, String bookPath) {
        String bookAuthor = bookObject.optString("book_author");
        String bookCoverUrl = bookObject.optString("book_cover_url");
        // For audio books (type 2) with a cover value, the cover becomes a path under the book
        // folder ending in /t1.jpg; other types keep the raw value. Example: bookPath
        // "files/c1/audio/b9" with book_cover_url "cover" gives "files/c1/audio/b9/cover/t1.jpg".
        bookCoverUrl = (bookType == 2 && !TextUtils.isEmpty(bookCoverUrl)) ? bookPath + "/" + bookObject.optString("book_cover_url") + "/t1.jpg" : bookCoverUrl;
        String bookName = bookObject.optString("book_name");

        BookCatalog info = new BookCatalog(bookId, bookType, bookName, bookAuthor, bookCoverUrl, "", bgmTime, status, catalogType, sid, null, null, 1);
        // The course row is saved and the old lessons are deleted before the lesson array is
        // checked. A response without "lesson" therefore leaves the book with no lessons.
        BookDao2.getInstance().saveCourse(conn2, info);
        BookDao2.getInstance().deleteLessons(conn2, bookId);

        JSONArray lessonArray = bookObject.optJSONArray("lesson");
        if (lessonArray == null) {
            loadBookData(conn, conn2, request, sid);
            return;
        }

        ArrayList<MediaInfo> mediaInfoList = new ArrayList<>();
        int lessonSize = lessonArray.length();
        for (int il = 0; il < lessonSize; il++) {
            JSONObject lessonObject = lessonArray.optJSONObject(il);
            // Null array elements are skipped.
            if (lessonObject == null) continue;

            int hasSubtitle = lessonObject.optInt("lesson_has_subtitle");
            int lessonId = lessonObject.optInt("lesson_id");
            String lessonName = lessonObject.optString("lesson_name");
            lessonName = StringUtil.normalize(lessonName);

            int lessonOrder = lessonObject.optInt("lesson_order");
            // lesson_play_time is multiplied by 1000 before storage; for example, 90 becomes
            // 90000.
            int lessonPlayTime = lessonObject.optInt("lesson_play_time") * 1000;
            long lessonSize1 = lessonObject.optLong("lesson_size");
            int lessonWidth = lessonObject.optInt("lesson_width");
            int lessonHeight = lessonObject.optInt("lesson_height");

            JSONObject lesson_file_url = lessonObject.optJSONObject("lesson_file_url");
            String lessonMediaUrl = "";
            String lessonMediaSubtitleUrl = "";
            int lessonMode = 0;
            int lessonType = -1;

            // Audio books get lesson type 2 and mode 4, and video books get type 3 and mode 0. Any
            // other bookType keeps type -1 with empty URLs. Subtitle URLs are read only when
            // lesson_has_subtitle is 1.
            if (bookType == 2) {
                lessonType = 2;
                lessonMediaUrl = lesson_file_url.optString("audio_file_url");
                if (hasSubtitle == 1) lessonMediaSubtitleUrl = lesson_file_url.optString("audio_subtitle_url");
                lessonMode = 4;
            } else if (bookType == 3) {
                lessonType = 3;
                lessonMediaUrl = lesson_file_url.optString("vidio_file_url");
                if (hasSubtitle == 1) {
                    lessonMediaSubtitleUrl = lesson_file_url.optString("vidia_subtitle_url");
                }
            }

            MediaInfo lessonInfo = new MediaInfo(lessonId, bookId, lessonType, lessonOrder,
                    lessonName, lessonMediaUrl, lessonMediaSubtitleUrl, hasSubtitle, lessonPlayTime, lessonSize1, 0, lessonMode, 0, 0,
                    lessonWidth, lessonHeight, -1, "-1", null, null, null);

            mediaInfoList.add(lessonInfo);
        }
        // All lessons are written in one call after the loop, then loading continues with sid as
        // the update time.
        BookDao2.getInstance().saveLessons(conn2, mediaInfoList);
        loadBookData(conn, conn2, request, sid);
    }

    /**
     * The code from ResponseParser.checkStatus picks the path: 1 parses the "book" object and any
     * other code fails the load. A code of 4012 also broadcasts "book_invalid" first.
     */
    private static void parseBookResponse(DbConnection conn, DbConnection2 conn2, String bodyText, BookRequest request, Map<String, String> responseRoot) throws IOException, JSONException {
        JSONObject responseJson = ResponseParser.parseJson(ResponseParser.fetchPayload(responseRoot, bodyText));
        int errorCode = ResponseParser.checkStatus(conn, responseJson, true);
        if (errorCode == 1) {
            JSONObject bookObject = responseJson.optJSONObject("book");
            if (bookObject == null) {
                onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
                return;
            }
            int bookId = bookObject.optInt("book_id");
            int bookType = bookObject.optInt("book_type");
            long fileSize = bookObject.optLong("book_size");
            int status = bookObject.optInt("book_trial");

            // sid comes from book_bgm_update_time for PDF and EPUB and from update_time for the
            // other formats. Lesson and asset books later pass it to loadBookData.
            long sid;
            if (request.format == 0 || request.format == 1)
                sid = bookObject.optLong("book_bgm_update_time");
            else
                sid = bookObject.optLong("update_time");
            int catalogType = bookObject.optInt("book_page");
            String companyIdentifier = bookObject.optString("company_identifier");
            String bookIdentifier = bookObject.optString("book_identifier");
            String bookPath;

            // The format picks the folder kind under files/companyIdentifier/. Example: company
            // "c1", book "b9" and format 2 give "files/c1/audio/b9". Other formats get a media
            // path but are rejected just below.
            if (request.format == 0)
                bookPath = String.format("files/%s/pdf/%s", companyIdentifier, bookIdentifier);
            else if (request.format == 1)
                bookPath = String.format("files/%s/epub/%s", companyIdentifier, bookIdentifier);
            else if (request.format == 2)
                bookPath = String.format("files/%s/audio/%s", companyIdentifier, bookIdentifier);
            else if (request.format == 3)
                bookPath = String.format("files/%s/video/%s", companyIdentifier, bookIdentifier);
            else
                bookPath = String.format("files/%s/media/%s", companyIdentifier, bookIdentifier);

            // Formats outside 0 to 4 fail here, before any book data is saved.
            if (request.format != 0 && request.format != 1 && request.format != 2 && request.format != 3 && request.format != 4) {
                onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
                return;
            }

            // A null BookItem fails the load. Otherwise the item's tags and the item itself are
            // saved before the format-specific handler runs.
            BookItem item = ResponseParser.parseBook(conn, bookObject);
            if (item == null) {
                onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
                return;
            }

            BookDao.getInstance().savePeriods(conn, item.tags);
            LocalDataRepository.getInstance().saveBook(conn, conn2, item);

            // fileSize from book_size is passed in the bgmTime position of every handler. Formats
            // 0 and 1 go to parseBookInfo, 2 and 3 to parseBookLessons, and 4 to saveBookAssets.
            if (request.format == 0 || request.format == 1)
                parseBookInfo(conn, conn2, request, bookObject, bookId, bookType, fileSize, status, sid, catalogType, bookPath);
            else if (request.format == 2 || request.format == 3)
                parseBookLessons(conn, conn2, request, bookObject, bookId, bookType, fileSize, status, sid, catalogType, bookPath);
            else if (request.format == 4)
                saveBookAssets(conn, conn2, request, bookObject, fileSize, status, sid, bookPath);
        } else {
            if (errorCode == 4012) {
                Intent intent = new Intent("book_invalid");
                BroadcastSender.sendBroadcast(intent);
            }
            onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
        }
    }

    /**
     * Existing background music rows are deleted before the content check, so an empty pageBgm.txt
     * clears them. Null elements are skipped, and content that is not a JSON array throws
     * JSONException, which fails the whole save.
     */
    private static void saveBgmList(DbConnection2 conn2, String content, BookRequest request) throws JSONException {
        BookDao2.getInstance().deleteBgm(conn2, request.bookId);
        if (TextUtils.isEmpty(content)) return;

        JSONArray linkArray = new JSONArray(content);
        ArrayList<PageBgm> bgmList = new ArrayList<>();

        final int bgmSize = linkArray.length();
        for (int i = 0; i < bgmSize; i++) {
            JSONObject objectLink = linkArray.optJSONObject(i);
            if (objectLink == null) continue;

            int bgmId = objectLink.optInt("bgm_id");
            int bgmBookId = objectLink.optInt("bgm_book_id");
            int bgmMediaId = objectLink.optInt("bgm_media_id");
            String bgmStart = objectLink.optString("bgm_start");
            String bgmEnd = objectLink.optString("bgm_end");
            int bgmBookPage = objectLink.optInt("bgm_book_page");

            bgmList.add(new PageBgm(bgmId, bgmBookId, bgmMediaId, bgmStart, bgmEnd, bgmBookPage));
        }
        BookDao2.getInstance().saveBgms(conn2, bgmList);
    }

    /**
     * Old menu rows are cleared first, so an empty menu.txt leaves none. Entries are saved in
     * array order.
     */
    private static void saveMenuList(DbConnection2 conn2, String content, BookRequest request) throws JSONException {
        BookDao2.getInstance().deleteBookMenu(conn2, request.bookId);
        if (TextUtils.isEmpty(content)) return;

        ArrayList<PageMenu> menuList = new ArrayList<>();
        JSONArray linkArray = new JSONArray(content);

        final int menuSize = linkArray.length();
        for (int i = 0; i < menuSize; i++) {
            JSONObject objectLink = linkArray.optJSONObject(i);
            if (objectLink == null) continue;

            int menuBookId = objectLink.optInt("menu_book_id");
            int menuLevel = objectLink.optInt("menu_level");
            int menuPage = objectLink.optInt("menu_page");
            int menuOrder = objectLink.optInt("menu_order");
            String menuValue = objectLink.optString("menu_value");

            menuList.add(new PageMenu(menuBookId, menuLevel, menuPage, menuOrder, menuValue));
        }
        BookDao2.getInstance().saveBookMenus(conn2, menuList);
    }

    /**
     * Unlike the other save methods, an empty link.txt returns before any delete, so existing
     * links and questions stay. Each top-level key holds an array of links, and every array is
     * parsed before anything is deleted, so a JSON error leaves the stored links untouched.
     */
    private static void saveQuestionLinks(DbConnection2 conn2, String content, BookRequest request) throws JSONException {
        if (TextUtils.isEmpty(content)) return;

        ArrayList<PageLink> linkList = new ArrayList<>();
        ArrayList<QuestionBankData> questionList = new ArrayList<>();
        ArrayList<QuestionAnswer> questionAnswerList = new ArrayList<>();

        JSONObject linkTypeResponseObject = new JSONObject(content);
        Iterator<String> iterator = linkTypeResponseObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray linkTypeArray = linkTypeResponseObject.optJSONArray(key);
            if (linkTypeArray != null) parseLinks(linkTypeArray, linkList, questionList, questionAnswerList);
        }

        BookDao2.getInstance().deleteBookLinks(conn2, request.bookId);
        BookDao2.getInstance().saveBookLinks(conn2, linkList);

        // Questions and answers are replaced by book id, then saveMappings receives both new lists
        // together.
        QuestionDao.getInstance().deleteByBookId(conn2, request.bookId);
        QuestionDao.getInstance().saveQuestions(conn2, questionList);

        QuestionAnswerDao.getInstance().deleteByBookId(conn2, request.bookId);
        QuestionAnswerDao.getInstance().saveAnswers(conn2, questionAnswerList);

        QuestionMappingDao.getInstance().saveMappings(conn2, request.bookId, questionList, questionAnswerList);
    }

    /**
     * Delegates to PageLoader.isDownloaded; loadBook, loadBookAt and startBookDownload all gate on
     * this result.
     */
    private static boolean canLoadBook(BookRequest request) {
        return PageLoader.getInstance().isDownloaded(request);
    }

    /**
     * Media rows are cleared first. Each file path is prefixed with the stored BookInfo.fileUrl;
     * without a stored BookInfo the prefix is "", so media_file "a.mp3" becomes "/a.mp3". A
     * subtitle path gets the same prefix only when present and is "" otherwise.
     */
    private static void saveMediaList(DbConnection2 conn2, String content, BookRequest request) throws JSONException {
        BookDao2.getInstance().deleteMediaList(conn2, request.bookId);
        if (TextUtils.isEmpty(content)) return;

        JSONArray mediaArray = new JSONArray(content);
        ArrayList<BookMedia> mediaItems = new ArrayList<>();
        BookInfo bookInfo = BookDao2.getInstance().getBookInfo(conn2, request.bookId);
        String bookPath = bookInfo != null ? bookInfo.fileUrl : "";

        int mSize = mediaArray.length();
        for (int i = 0; i < mSize; i++) {
            JSONObject mediaLink = mediaArray.optJSONObject(i);
            if (mediaLink == null) continue;

            int mediaBookId = mediaLink.optInt("media_book_id");
            int mediaId = mediaLink.optInt("media_id");
            int mediaType = mediaLink.optInt("media_type");
            long mediaSize = mediaLink.optLong("media_size");
            String mediaFile = bookPath + "/" + mediaLink.optString("media_file");
            String mediaSubtitleFile = mediaLink.optString("media_subtitle_file");

            if (!TextUtils.isEmpty(mediaSubtitleFile)) mediaSubtitleFile = bookPath + "/" + mediaSubtitleFile;
            else mediaSubtitleFile = "";

            BookMedia item = new BookMedia(mediaId, mediaType, mediaFile, mediaSize, mediaBookId, mediaSubtitleFile, 0);
            mediaItems.add(item);
        }
        BookDao2.getInstance().saveMediaList(conn2, mediaItems);
    }

    /**
     * 在后台线程中按加载失败结束本次请求。
     */
    private static void onBookLoadError(final BookRequest request) {
        // Runs on the executor because its callers, the download and network callbacks, hold no
        // connections. The finally block closes both even if onBookLoadFailed throws.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection conn = DbConnectionManager.getInstance().openDatabase();
            DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                onBookLoadFailed(conn, conn2, request.bookId, request.memberId);
            } finally {
                DbConnectionManager.getInstance().closeDatabase();
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    /**
     * 更新目标记录。
     */
    public void updateBookCatalog(BookItem catalog, long contentTimeStamp) {
        // The BookItem's id, identifier (name), company id (rank) and company identifier (code) are
        // sent. The status is updated only when the first returned book id equals catalog.id.
        ServerApi.fetchBookAt(catalog.id, catalog.name, catalog.rank, catalog.code, contentTimeStamp, new ResponseCallback() {
            @Override
            public void onSuccess(String bodyText, Map<String, String> responseRoot) {
                VVPApplication.instance.executor.execute(() -> {
                    DbConnection2 conn2 = DbConnectionManager2.getInstance().openDatabase();
                    DbConnection conn = DbConnectionManager.getInstance().openDatabase();
                    try {
                        // A parse exception is logged and leaves the stored record unchanged.
                        int bookId = ResponseParser.getFirstBookId(conn, bodyText, responseRoot);
                        if (bookId == catalog.id) BookDao2.getInstance().updateBookStatus(conn2, catalog);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        DbConnectionManager.getInstance().closeDatabase();
                        DbConnectionManager2.getInstance().closeDatabase();
                    }
                });
            }

            // A network failure is ignored: nothing is retried or updated.
            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /**
     * 解析页面链接；题目类链接同时生成题目和答案记录。
     */
    private static void parseLinks(JSONArray linkTypeArray, ArrayList<PageLink> linkList, ArrayList<QuestionBankData> questionList, ArrayList<QuestionAnswer> questionAnswerList) throws JSONException {
        if (linkTypeArray == null) return;
        int size = linkTypeArray.length();
        for (int i = 0; i < size; i++) {
            // getJSONObject throws for a non-object element, unlike the optJSONObject loops
            // elsewhere. That exception ends saveQuestionLinks and fails the whole save.
            JSONObject objectLink = linkTypeArray.getJSONObject(i);
            int linkShowType = objectLink.optInt("link_show_type");
            int linkId = objectLink.optInt("link_id");
            int linkBookId = objectLink.optInt("link_book_id");
            int linkPage = objectLink.optInt("link_page");
            int linkPositionX = objectLink.optInt("link_position_x");
            int linkPositionY = objectLink.optInt("link_position_y");
            int linkPositionW = objectLink.optInt("link_position_w");
            int linkPositionH = objectLink.optInt("link_position_h");
            int linkImageShowIcon = objectLink.optInt("link_image_show_icon");
            String linkShowValue = objectLink.optString("link_show_value");
            int linkEventType = objectLink.optInt("link_event_type");
            String linkFontColor = objectLink.optString("link_font_color");
            int linkFontSize = objectLink.optInt("link_font_size");
            int linkOrder = objectLink.optInt("link_order");

            // The event value comes from link_event_audio_value when that is a non-empty array,
            // and otherwise from link_event_value read as an array. A non-empty array is joined by
            // joinLinkEvents; if neither key holds one, link_event_value is taken as a string.
            // Example: [{media_id:3,start:0,end:5}] gives "3_0_5".
            JSONArray linkAudioValueArray = objectLink.optJSONArray("link_event_audio_value");
            if (linkAudioValueArray == null || linkAudioValueArray.length() <= 0)
                linkAudioValueArray = objectLink.optJSONArray("link_event_value");
            String linkEventValue = linkAudioValueArray != null && linkAudioValueArray.length() > 0 ? joinLinkEvents(linkAudioValueArray) : objectLink.optString("link_event_value");
            // A link with show type 7 becomes a question. Its event type is forced to 11, and its
            // show and event values become the link id; for example, link_id 120 gives "120".
            // Answers whose text is blank after trimming are dropped, and each kept answer is tied
            // to the link id and book id.
            if (linkShowType == 7) {
                int questionId = objectLink.optInt("link_id");
                int questionType = objectLink.optInt("link_question_type");
                JSONArray objectArray = objectLink.optJSONArray("link_question_answer");
                if (objectArray != null) {
                    int length = objectArray.length();
                    for (int j = 0; j < length; j++) {
                        JSONObject answerObject = objectArray.optJSONObject(j);
                        String questionAnswerText = answerObject.optString("question_answer_text");
                        if (!TextUtils.isEmpty(questionAnswerText.trim())) {
                            boolean correctAnswer = answerObject.optInt("correct_answer") == 1;
                            int answerOrder = answerObject.optInt("answer_order");
                            QuestionAnswer questionAnswer = new QuestionAnswer(questionId, linkBookId, questionAnswerText, correctAnswer, answerOrder);
                            questionAnswerList.add(questionAnswer);
                        }
                    }
                }
                linkEventValue = String.valueOf(linkId);
                linkEventType = 11;
                linkShowValue = linkEventValue;

                QuestionBankData questionBankData = new QuestionBankData(questionId, linkBookId, questionType);
                questionList.add(questionBankData);
            }
            // The font color and size are each passed twice to PageLink. Every link, question or
            // not, is added to linkList.
            PageLink pageLink = new PageLink(linkId, linkBookId, linkPage, linkPositionX, linkPositionY, linkPositionW, linkPositionH, linkImageShowIcon, linkShowType, linkEventType, linkShowValue, linkEventValue, linkFontColor, linkFontSize, linkFontColor, linkFontSize, linkOrder);
            linkList.add(pageLink);
        }
    }

    /**
     * Asset books (format 4) are parsed by ResponseParser.parseLessonBook using the request's book
     * id and format, then loading continues with sid.
     */
    private static void saveBookAssets(DbConnection conn, DbConnection2 conn2, BookRequest request, JSONObject bookObject, long bgmTime, int status, long sid, String bookPath) throws JSONException {
        ResponseParser.parseLessonBook(conn, conn2, request.bookId, request.format, true, bookObject, bgmTime, status, bookPath);
        loadBookData(conn, conn2, request, sid);
    }

    /**
     * Link style rows are cleared before the content check, so an empty linkSetting.txt leaves
     * none. Null elements are skipped.
     */
    private static void saveBookLinks(DbConnection2 conn2, String content, BookRequest request) throws JSONException {
        BookDao2.getInstance().deleteBookLinkSettings(conn2, request.bookId);
        if (TextUtils.isEmpty(content)) return;

        JSONArray linkArray = new JSONArray(content);
        ArrayList<LinkStyle> linkStyleList = new ArrayList<>();
        final int linkSize = linkArray.length();

        for (int i = 0; i < linkSize; i++) {
            JSONObject objectLink = linkArray.optJSONObject(i);
            if (objectLink == null) continue;

            int linkBookId = objectLink.optInt("link_book_id");
            int linkType = objectLink.optInt("link_type");
            int linkDisplay = objectLink.optInt("link_display");
            int linkBlink = objectLink.optInt("link_blink");
            String linkBorderColor = objectLink.optString("link_border_color");
            String linkFillColor = objectLink.optString("link_fill_color");
            int linkBorderOpacity = objectLink.optInt("link_border_opacity");
            int linkFillOpacity = objectLink.optInt("link_fill_opacity");

            LinkStyle linkStyle = new LinkStyle(linkBookId, linkType, linkDisplay, linkBorderColor, linkFillColor, linkBorderOpacity, linkFillOpacity, linkBlink);
            linkStyleList.add(linkStyle);
        }
        BookDao2.getInstance().saveLinkStyles(conn2, linkStyleList);
    }

}
