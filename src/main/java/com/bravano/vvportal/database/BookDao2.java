/*
 * Reads and writes the local SQLite tables behind downloaded books and courses through a
 * DbConnection2 handed in by the caller, so the class keeps no connection or cached data of its
 * own. Save methods turn model objects (book info, links, link styles, page background music,
 * media, menus, courses, lessons) into rows. saveBookFiles and saveCourseFiles then derive a
 * file_info download list from those rows, so links, media, bgm and lessons must be stored first.
 * Query methods rebuild viewer models from the same tables, and status setters move file, media
 * and lesson rows between numeric states that other queries filter on.
 */
package com.bravano.vvportal.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.dao.media.VideoSourceDao;
import com.bravano.vvportal.db.dao.media.VideoTrackDao;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.filetype.FileTypeUtil;
import com.bravano.vvportal.multimedia.video.model.VideoSource;
import com.bravano.vvportal.multimedia.video.model.VideoTrack;
import com.bravano.vvportal.tree.TreeUtil;
import com.bravano.vvportal.util2.StringUtil;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.MediaInfo;
import com.bravano.vvportal.viewer.state.ViewerLocation;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.manager.MediaCacheManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.data.PageMenu;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.entity.BookMedia;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.entity.PageBgm;
import com.bravano.vvportal.viewer.pdf.data.entity.PageLink;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stateless singleton: apart from the instance holder it has no fields, so concurrent callers
 * share nothing but the DbConnection2 each passes in.
 */
public class BookDao2 {

    /**
     * volatile, so a thread that sees a non-null value in the unsynchronized first check of
     * getInstance also sees a fully constructed object.
     */
    private static volatile BookDao2 instance = null;

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private BookDao2() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the object exists, and the inner
     * check under the class lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static BookDao2 getInstance() {
        if (instance == null) {
            synchronized (BookDao2.class) {
                if (instance == null) {
                    instance = new BookDao2();
                }
            }
        }
        return instance;
    }

    /**
     * Removes the cached font row for fontInfoId and returns the row count that the connection's
     * delete reports.
     */
    public int deleteFontInfo(DbConnection2 dbConnection2, int fontInfoId) {
        return dbConnection2.delete("epubx_font_info", "font_info_id =?", new String[]{String.valueOf(fontInfoId)});
    }

    /**
     * Returns the stored font_info for the id, or an empty string when no row exists or the cursor
     * is null. Only the first matching row is read.
     */
    public String getFontInfo(DbConnection2 dbConnection2, int fontInfoId) {
        String fontInfo = "";
        Cursor cursor = dbConnection2.query("epubx_font_info", new String[]{"font_info"},
                "font_info_id =?",
                new String[]{String.valueOf(fontInfoId)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            fontInfo = cursor.getString(cursor.getColumnIndex("font_info"));
        }
        dbConnection2.close(cursor);
        return fontInfo;
    }

    /**
     * Reads book_big_pdf_url from the first book_info row for the book; an empty string means
     * there is no row.
     */
    public String getBigPdfUrl(DbConnection2 dbConnection2, int bookId) {
        String bookUrl = "";
        Cursor cursor = dbConnection2.query("book_info", new String[]{"book_big_pdf_url"},
                "book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            bookUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
        }
        dbConnection2.close(cursor);
        return bookUrl;
    }

    /**
     * Same lookup as getBigPdfUrl, but it walks every matching row, so with duplicate book_id rows
     * the last one returned wins. createPdfPageTasks uses this variant.
     */
    public String loadBigPdfUrl(DbConnection2 dbConnection2, int bookId) {
        String bookUrl = "";
        Cursor cursor = dbConnection2.query("book_info", new String[]{"book_big_pdf_url"},
                "book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bookUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
            }
        }
        dbConnection2.close(cursor);
        return bookUrl;
    }

    /**
     * Unlike the other URL getters, the default here is null rather than an empty string when the
     * course row is missing.
     */
    public String getCourseCoverUrl(DbConnection2 dbConnection2, int courseId) {
        String coverUrl = null;
        Cursor cursor = dbConnection2.query("course_info", new String[]{"course_cover_url"},
                "course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            coverUrl = cursor.getString(cursor.getColumnIndex("course_cover_url"));
        }
        dbConnection2.close(cursor);
        return coverUrl;
    }

    /**
     * Returns a two-element array of {lesson count, trial} from course_info, and both are 0 when
     * the course row is absent. Callers read index 0 for the count and index 1 for the trial
     * value.
     */
    public int[] getCourseLessonCounts(DbConnection2 dbConnection2, int courseId) {
        int trial = 0;
        int count = 0;
        Cursor cursor = dbConnection2.query("course_info", new String[]{"course_lesson_count", "course_trial"},
                "course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("course_lesson_count"));
            trial = cursor.getInt(cursor.getColumnIndex("course_trial"));
        }
        dbConnection2.close(cursor);
        return new int[]{count, trial};
    }

    /**
     * Assembles a BookCatalog from three sources: the lessons with their per-member read
     * positions, the course menus, and the course_info row. Lessons and menus are queried before
     * the row, so those queries run even when the course does not exist. In that case null is
     * returned and the lists are discarded.
     */
    public BookCatalog queryCourse(DbConnection2 dbConnection2, int courseId) {
        ArrayList<MediaInfo> lessons = queryLessons(dbConnection2, courseId);
        ArrayList<ViewerLocation> menus = queryCourseMenus(dbConnection2, courseId);
        // With no logged-in user the current lesson is 0. With a user but no read record,
        // getLastReadLesson returns 1, so 0 marks only the anonymous case.
        int currLesson = VVPApplication.instance.user != null
                ? getInstance().getLastReadLesson(dbConnection2, courseId, VVPApplication.instance.user.id) : 0;
        Cursor cursor = dbConnection2.query("course_info",
                new String[]{"course_type", "course_name", "course_author", "course_cover_url", "course_media_url", "course_size", "course_trial", "course_lesson_count", "course_update_time"},
                "course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null, null);
        // Stays null unless the course row is found.
        BookCatalog course = null;
        if (cursor != null && cursor.moveToNext()) {
            int cou_type = cursor.getInt(cursor.getColumnIndex("course_type"));
            String cou_name = cursor.getString(cursor.getColumnIndex("course_name"));
            String cou_author = cursor.getString(cursor.getColumnIndex("course_author"));
            String cou_cover_url = cursor.getString(cursor.getColumnIndex("course_cover_url"));
            String cou_media_url = cursor.getString(cursor.getColumnIndex("course_media_url"));
            long cou_size = cursor.getLong(cursor.getColumnIndex("course_size"));
            int cou_trial = cursor.getInt(cursor.getColumnIndex("course_trial"));
            int cou_lesson_count = cursor.getInt(cursor.getColumnIndex("course_lesson_count"));
            long cou_update_time = cursor.getLong(cursor.getColumnIndex("course_update_time"));
            course = new BookCatalog(courseId, cou_type, cou_name, cou_author, cou_cover_url, cou_media_url, cou_size, cou_trial, cou_lesson_count, cou_update_time, lessons, menus, currLesson);
        }
        dbConnection2.close(cursor);
        return course;
    }

    /**
     * Removes everything stored for one id across 21 tables. The same id is matched against book
     * columns and course columns alike, since courses also write their file rows into file_info
     * under file_book_id.
     */
    public void deleteBookData(DbConnection2 dbConnection2, int bookId) {
        String[] tables = {
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "lesson_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info",
                "question",
                "check_status",
                "answer",
                "member_answer",
                "epubx_compute_record"
        };
        // colNames[i] is the id column of tables[i]. The two arrays are parallel, so adding or
        // removing a table means editing both at the same index; otherwise the delete runs against
        // the wrong column.
        String[] colNames = {
                "download_book_id",
                "file_book_id",
                "link_book_id",
                "link_book_id",
                "menu_book_id",
                "bgm_book_id",
                "book_id",
                "media_book_id",
                "bookmark_book_id",
                "bookmark_book_id",
                "read_record_book_id",
                "course_id",
                "lesson_course_id",
                "course_id",
                "course_id",
                "parser_book_id",
                "book_id",
                "book_id",
                "book_id",
                "book_id",
                "compute_record_book_id"
        };
        deleteByColumns(dbConnection2, tables, colNames, bookId);
    }

    /**
     * Issues one parameterized delete per table, binding bookId to colNames[i]. The loop length
     * comes from tables, so colNames must be at least as long.
     */
    private void deleteByColumns(DbConnection2 dbConnection2, String[] tables, String[] colNames, int bookId) {
        for (int i = 0; i < tables.length; i++) {
            dbConnection2.delete(tables[i], colNames[i] + " =?", new String[]{String.valueOf(bookId)});
        }
    }

    /**
     * The where clause 1=1 matches every row, so each listed table is emptied regardless of book,
     * course or member.
     */
    private void clearTables(DbConnection2 dbConnection2, String[] tables) {
        for (String table : tables) {
            dbConnection2.delete(table, "1=1", null);
        }
    }

    /**
     * Stores one layout computation keyed by book, font size, line spacing, font kind and a mode
     * flag. It always inserts; updateComputeRecord rewrites a record that already has the key.
     */
    public long insertComputeRecord(DbConnection2 dbConnection2, int bookId, int fontSize, float lineSpace, int font, boolean mode, String result, long curr) {
        ContentValues values = new ContentValues();
        values.put("compute_record_book_id", bookId);
        values.put("compute_record_fontsize", fontSize);
        values.put("compute_record_line_height", lineSpace);
        values.put("compute_record_font_kind", font);
        // The boolean is stored as 1 or 0 so that queryComputeResult and updateComputeRecord can
        // match it with the strings '1' and '0'.
        values.put("compute_record_island", mode ? 1 : 0);
        values.put("compute_record_result", result);
        values.put("compute_record_last_read_time", curr);

        // Returns the insert result from the connection without checking it.
        return dbConnection2.insert("epubx_compute_record", "compute_record_book_id", values);
    }

    public long insertFontInfo(DbConnection2 dbConnection2, int fontId, String typefaceName) {

        ContentValues values = new ContentValues();
        values.put("font_info_id", fontId);
        values.put("font_info", typefaceName);
        return dbConnection2.insert("epubx_font_info", "font_info_id", values);
    }

    /**
     * Looks up the cached result for the exact five-part key and returns an empty string on a
     * miss. The float line spacing is bound as its String.valueOf text, so 1.5f is sent as '1.5'.
     * The expression !mode ? 0 : 1 is the same 1/0 encoding that insertComputeRecord writes.
     */
    public String queryComputeResult(DbConnection2 dbConnection2, int bookId, int fontSize, float lineSpace, int font, boolean mode) {
        String result = "";
        Cursor cursor = dbConnection2.query("epubx_compute_record",
                new String[]{"compute_record_result"},
                "compute_record_book_id =? AND compute_record_fontsize =? AND compute_record_line_height =? AND compute_record_font_kind =? AND compute_record_island =?",
                new String[]{String.valueOf(bookId), String.valueOf(fontSize), String.valueOf(lineSpace), String.valueOf(font),
                        String.valueOf(!mode ? 0 : 1)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex("compute_record_result"));
        }
        dbConnection2.close(cursor);
        return result;
    }

    /**
     * Builds the download task list for a book up to pageCount, ordered by file_order_no and then
     * file_type. The negatively ordered rows from insertBookFiles and insertMediaForLinks
     * therefore come first. Each row goes through addFileIfVisible, which decides by file type
     * whether it belongs in the list.
     */
    public ArrayList<PageTask> queryBookFiles(DbConnection2 dbConnection2, int bookId, int pageCount, boolean onlyChapters, boolean fontsChanged) {

        ArrayList<PageTask> fileList = new ArrayList<>();

        ArrayList<Integer> mediaId = new ArrayList<>();
        // The media ids are needed only outside chapter mode. They are the type 2 media whose
        // media_file_state is 4, the state markMediaPending sets. In chapter mode the list stays
        // empty and addFileIfVisible does not read it.
        if (!onlyChapters) {
            mediaId = queryMediaIds(dbConnection2, bookId, 4);
        }
        // file_page_no <= pageCount also keeps rows on page 0, such as the whole-book files and
        // the course cover.
        Cursor cursor = dbConnection2.query("file_info",
                null,
                "file_book_id =? AND file_page_no <=?",
                new String[]{String.valueOf(bookId), String.valueOf(pageCount)},
                null, null, "file_order_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The stored status is passed on, but only the -1/11/15/12 branch of
                // addFileIfVisible copies it into the task.
                int filestate = cursor.getInt(cursor.getColumnIndex("file_download_status"));
                int type = cursor.getInt(cursor.getColumnIndex("file_type"));

                addFileIfVisible(dbConnection2, bookId, onlyChapters, mediaId, fileList, cursor, filestate, type, fontsChanged);

            }
        }
        dbConnection2.close(cursor);
        return fileList;
    }

    /**
     * Appends one PageTask for the current cursor row when the row passes the rule for its type.
     * The cursor must sit on a file_info row with all columns selected, because readFileInfo reads
     * them by name.
     */
    private void addFileIfVisible(DbConnection2 dbConnection2, int bookId, boolean onlyChapters, ArrayList<Integer> mediaId, ArrayList<PageTask> fileList, Cursor cursor, int filestate, int type, boolean fontsChanged) {
        boolean addTask = false;
        switch (type) {
            // Types 8 and 23 are the media and subtitle rows that insertMediaFiles writes for
            // media type 2. In chapter mode every such row is taken; otherwise the row's
            // file_media_id must appear in mediaId. For example, with mediaId [12, 15] a row for
            // media 15 is kept and a row for media 20 is dropped. These tasks get status 0
            // whatever status is stored.
            case 8:
            case 23:
                if (onlyChapters) {
                    addTask = true;
                } else {
                    // 只保留在mediaId列表中的媒体文件
                    int mId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
                    // The int and the Integer are compared after unboxing, so this is a numeric
                    // comparison.
                    for (Integer mediaItemId : mediaId) {
                        if (mId == mediaItemId) {
                            addTask = true;
                            break;
                        }
                    }
                }

                if (addTask) {
                    fileList.add(readFileInfo(dbConnection2, cursor, bookId, 0));
                }
                break;
            // Types -1, 11, 15 and 12 are the whole-book rows from insertBookFiles.
            case -1:
            case 11:
            case 15:
            case 12:
                // When fonts changed, type 11 is left out and -1 is kept; otherwise -1 is left out
                // and 11 is kept. Types 15 and 12 pass in both cases. Only this branch copies the
                // stored download status into the task.
                if ((fontsChanged && type != 11) || (!fontsChanged && type != -1)) {
                    fileList.add(readFileInfo(dbConnection2, cursor, bookId, filestate));
                }
                break;

            // All other types are kept only while their download status is 0. putFileRow writes 0,
            // resetFileDownloadStatus restores it, and updateFileDownloadStatus changes it to 1.
            default:
                if (filestate == 0) {
                    fileList.add(readFileInfo(dbConnection2, cursor, bookId, 0));
                }
                break;
        }
    }

    /**
     * Returns the not-yet-downloaded files of types 4, 5 and 6 (written by insertMediaForLinks) on
     * the given pages.
     */
    public ArrayList<PageTask> queryFilesByPages(DbConnection2 dbConnection2, int bookId, ArrayList<Integer> pages) {
        ArrayList<PageTask> fileInfoList = new ArrayList<>();
        // An empty page list returns an empty list without querying, which also keeps
        // buildAndCondition from being asked for a clause over zero pages.
        if (pages.size() > 0) {
            // The page filter is built into the SQL text rather than bound. For pages [3, 7],
            // buildAndCondition appends ' AND (file_page_no = 3 OR file_page_no = 7)'. Results are
            // sorted by page and then type.
            Cursor cursor = dbConnection2.query("file_info",
                    null,
                    "file_book_id =?" + buildAndCondition(pages, "file_page_no") +
                            " AND file_download_status = 0" +
                            " AND (file_type = 4" +
                            " OR file_type = 5" +
                            " OR file_type = 6)",
                    new String[]{String.valueOf(bookId)},
                    null, null, "file_page_no,file_type");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    fileInfoList.add(readFileInfo(dbConnection2, cursor, bookId, 0));
                }
            }
            dbConnection2.close(cursor);
        }
        return fileInfoList;
    }

    /**
     * Returns every file row of the book except one special type: chapter mode skips 101 and other
     * calls skip 102, both rows written by insertSpecialFiles. No sort order is requested.
     */
    public ArrayList<PageTask> queryFilesFiltered(DbConnection2 dbConnection2, int bookId, boolean onlyChapters) {
        ArrayList<PageTask> fileList = new ArrayList<PageTask>();
        Cursor cursor = dbConnection2.query("file_info",
                null,
                "file_book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("file_type"));
                // onlyChapters时跳过类型101，否则跳过类型102
                boolean skipTask = onlyChapters ? type == 101 : type == 102;
                if (!skipTask) {
                    fileList.add(readFileInfo(dbConnection2, cursor, bookId, 0));
                }
            }
        }
        dbConnection2.close(cursor);
        return fileList;
    }

    /**
     * Builds an OR condition over integer ids, written into the text. One id gives 'book_id = 5',
     * and ids [5, 8, 9] give '(book_id = 5 OR book_id = 8 OR book_id = 9)'. The parenthesis opens
     * at index 0 and closes at the last index. An empty list yields an empty string.
     */
    private String buildIdCondition(ArrayList<Integer> ids, String key) {

        StringBuilder condition = new StringBuilder();
        int size = ids.size();
        if (size == 1) {
            String id = String.valueOf(ids.get(0));
            condition.append(key).append(" = ").append(id);
        } else {
            for (int i = 0; i < size; i++) {
                String id = String.valueOf(ids.get(i));
                if (i == 0) {
                    condition.append("(").append(key).append(" = ").append(id);
                } else if (i == size - 1) {
                    condition.append(" OR ").append(key).append(" = ").append(id).append(")");
                } else {
                    condition.append(" OR ").append(key).append(" = ").append(id);
                }
            }
        }
        return condition.toString();
    }

    /**
     * Same shape as buildIdCondition, but prefixed with ' AND ' so it can be appended to an
     * existing where clause. For example, [4] gives ' AND file_page_no = 4'. An empty list again
     * yields an empty string.
     */
    private String buildAndCondition(ArrayList<Integer> ids, String key) {

        StringBuilder condition = new StringBuilder();
        int size = ids.size();
        if (size == 1) {
            String id = String.valueOf(ids.get(0));
            condition.append(" AND ").append(key).append(" = ").append(id);
        } else {
            for (int i = 0; i < size; i++) {
                String id = String.valueOf(ids.get(i));
                if (i == 0) {
                    condition.append(" AND ").append("(").append(key).append(" = ").append(id);
                } else if (i == size - 1) {
                    condition.append(" OR ").append(key).append(" = ").append(id).append(")");
                } else {
                    condition.append(" OR ").append(key).append(" = ").append(id);
                }
            }
        }
        return condition.toString();
    }

    /**
     * Converts the current cursor row into a PageTask. The cursor must expose file_type,
     * file_page_no, file_media_id, file_size, file_url, e_video_id and e_video_service_id by name,
     * which is why the raw join in queryFilesWithLessonStatus selects those columns. filestate
     * comes from the caller, not from the row.
     */
    private PageTask readFileInfo(DbConnection2 dbConnection2, Cursor cursor, int bookId, int filestate) {
        int file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
        int file_page_no = cursor.getInt(cursor.getColumnIndex("file_page_no"));
        int media_id = cursor.getInt(cursor.getColumnIndex("file_media_id"));
        long file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
        String file_url = cursor.getString(cursor.getColumnIndex("file_url"));
        String e_video_id = cursor.getString(cursor.getColumnIndex("e_video_id"));
        int e_video_service_id = cursor.getInt(cursor.getColumnIndex("e_video_service_id"));
        ArrayList<VideoTrack> videoTrackList = null;
        // Video tracks are loaded through VideoTrackDao only when MediaInfo.isValidTrack accepts
        // the service id. Otherwise the task carries a null track list.
        if (MediaInfo.isValidTrack(e_video_service_id)) {
            videoTrackList = VideoTrackDao.getInstance().queryVideoTracks(dbConnection2, bookId, e_video_service_id, e_video_id);
        }
        // The two arguments after filestate are always 0 in tasks built here.
        return new PageTask(bookId, file_type, file_page_no, media_id, file_size, file_url, filestate, 0, 0, e_video_id, e_video_service_id, videoTrackList);
    }

    /**
     * Rewrites the result and last-read time for an existing cache key. It returns the number of
     * rows the connection reports as updated, so 0 means no record had that key.
     */
    public long updateComputeRecord(DbConnection2 dbConnection2, int bookId, int fontSize, float lineSpace, int font, boolean mode, String result, long curr) {
        ContentValues values = new ContentValues();
        values.put("compute_record_result", result);
        values.put("compute_record_last_read_time", curr);
        String whereClause = "compute_record_book_id =? AND compute_record_fontsize =? AND compute_record_line_height =? AND compute_record_font_kind =? AND compute_record_island =?";
        // Uses the same '1'/'0' encoding as insertComputeRecord and queryComputeResult; if they
        // drift apart, lookups stop matching.
        String[] whereArgs = {
                String.valueOf(bookId),
                String.valueOf(fontSize),
                String.valueOf(lineSpace),
                String.valueOf(font),
                mode ? "1" : "0"
        };
        return dbConnection2.update("epubx_compute_record", values, whereClause, whereArgs);
    }

    /**
     * Writes the course cover as a type 18 file row on page 0 with order -1, so it sorts ahead of
     * any lesson row whose lesson number is 0 or more. queryFilesWithLessonStatus keeps type 18
     * regardless of lesson state.
     */
    private void insertCourseFile(DbConnection2 dbConnection2, BookCatalog catalog) {
        ContentValues values = new ContentValues();
        putFileRow(dbConnection2, values, catalog.id, 18, 0, 0, 0L, catalog.coverUrl, 0, -1, "", 0);
    }

    /**
     * For book format 1 only three rows are written: types 101, 102 and 103 for the big PDF, first
     * PDF and auth URLs. Each row's order number equals its type, so they sort in that sequence.
     */
    private void insertSpecialFiles(DbConnection2 dbConnection2, BookRequest request, BookInfo info) {
        ContentValues values = new ContentValues();
        // One ContentValues is reused for all three rows; putFileRow clears it before each insert.
        putFileRow(dbConnection2, values, request.bookId, 101, 0, 0, 0L, info.bigPdfUrl, 0, 101, "", 0);
        putFileRow(dbConnection2, values, request.bookId, 102, 0, 0, 0L, info.firstPdfUrl, 0, 102, "", 0);
        putFileRow(dbConnection2, values, request.bookId, 103, 0, 0, 0L, info.bigAuthUrl, 0, 103, "", 0);
    }

    /**
     * Full column set for a fresh book_info row. book_update_time, read_auth_ts and
     * book_update_status are not included, so the row that saveBookInfo inserts gets whatever the
     * table gives those columns on insert rather than their previous values.
     */
    private ContentValues buildBookValues(BookInfo info) {
        ContentValues values = new ContentValues();
        values.put("book_id", info.bookId);
        values.put("book_page", info.pageCount);
        values.put("book_free_page", info.freePage);
        values.put("book_size", info.size);
        values.put("book_width", info.width);
        values.put("book_height", info.height);
        values.put("book_bgm", info.bgmMediaId);
        values.put("book_bgm_start", info.bgmStart);
        values.put("book_bgm_end", info.bgmEnd);
        values.put("book_bgm_loop", info.bgmLoop);
        values.put("book_page_bgm_loop", info.pageBgmLoop);
        values.put("book_display", info.display);
        values.put("book_menu_visible", info.menuVisible);
        values.put("book_file_url", info.fileUrl);
        values.put("book_font_url", info.fontUrl);
        values.put("book_type", info.type);
        values.put("book_big_zip_url", info.bigZipUrl);
        values.put("book_big_pdf_url", info.bigPdfUrl);
        values.put("book_first_pdf_url", info.firstPdfUrl);
        values.put("book_big_pdf_map_url", info.bigPdfMapUrl);
        values.put("book_big_auth_url", info.bigAuthUrl);
        values.put("book_big_auth_map_url", info.bigAuthMapUrl);
        values.put("book_orientation", info.orientation);
        values.put("book_type_setting", info.typeSetting);
        values.put("book_page_show_type", info.pageShowType);
        values.put("ppt_page_show_type", info.pptPageShowType);
        values.put("bgm_play_state", info.bgmPlayState);
        values.put("question_text_size", info.questionTextSize);
        return values;
    }

    /**
     * Subset used by saveBook to refresh an existing row in place. Page count, size, dimensions,
     * the file, font, zip and big PDF URLs, type and bgm_play_state are left untouched, as are the
     * update-time, auth and status columns.
     */
    private ContentValues buildBookUpdateValues(BookInfo info) {
        ContentValues values = new ContentValues();
        values.put("book_free_page", info.freePage);
        values.put("book_bgm", info.bgmMediaId);
        values.put("book_bgm_start", info.bgmStart);
        values.put("book_bgm_end", info.bgmEnd);
        values.put("book_bgm_loop", info.bgmLoop);
        values.put("book_page_bgm_loop", info.pageBgmLoop);
        values.put("book_display", info.display);
        values.put("book_menu_visible", info.menuVisible);
        values.put("book_orientation", info.orientation);
        values.put("book_type_setting", info.typeSetting);
        values.put("book_page_show_type", info.pageShowType);
        values.put("ppt_page_show_type", info.pptPageShowType);
        values.put("book_first_pdf_url", info.firstPdfUrl);
        values.put("book_big_auth_url", info.bigAuthUrl);
        values.put("question_text_size", info.questionTextSize);
        return values;
    }

    /**
     * Adds the page of each page-level background music entry to the media-to-page map. Entries
     * are stored with put rather than putMinPage, so they replace any page that the link and event
     * passes recorded. Because rows come sorted by page descending, the last and smallest page for
     * a media wins within this pass.
     */
    private void putBgmPages(DbConnection2 dbConnection2, int bookId, SparseArray<Integer> mediaPageList) {
        Cursor cursor = dbConnection2.query("book_page_bgm", new String[]{"bgm_book_page", "bgm_media_id"},
                "bgm_book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, "bgm_book_page DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int bgmBookPage = cursor.getInt(cursor.getColumnIndex("bgm_book_page"));
                // bgm_media_id is read as text and parsed. A value that is not an integer is
                // logged and skipped.
                String bgmMediaId = cursor.getString(cursor.getColumnIndex("bgm_media_id"));
                int mediaId = 0;
                boolean isPage;
                try {
                    mediaId = Integer.parseInt(bgmMediaId);
                    isPage = true;
                } catch (NumberFormatException e) {
                    isPage = false;
                    e.printStackTrace();
                }
                if (isPage) {
                    mediaPageList.put(mediaId, bgmBookPage);
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * Records the smallest page on which a link event of type 2, 3 or 4 refers to each media id.
     * For example, '12_0_30&nichousha&15_5_40' on page 6 records media 12 and 15 at page 6, unless
     * either already has a smaller page.
     */
    private void putEventPages(DbConnection2 dbConnection2, int bookId, SparseArray<Integer> mediaPageList) {
        Cursor cursor = dbConnection2.query("book_link", new String[]{"link_page", "link_event_value", "link_event_type"},
                "(link_event_type =? OR link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(bookId)},
                null, null, "link_page DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(eventValue)) {
                    // An underscore marks the segmented form: segments joined by &nichousha&, each
                    // shaped id_start_end. A plain value such as '12' goes to the else branch and
                    // is parsed whole.
                    if (eventValue.contains("_")) {
                        String[] medias = eventValue.split("&nichousha&");
                        for (String mid : medias) {
                            String[] values = mid.split("_");
                            // Only segments with exactly three parts count. A segment whose id
                            // does not parse is logged and skipped.
                            if (values.length == 3) {
                                String mediaId = values[0];
                                try {
                                    putMinPage(mediaPageList, Integer.parseInt(mediaId), page);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        try {
                            putMinPage(mediaPageList, Integer.parseInt(eventValue), page);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * For example, with 12 -> 9 already stored, page 6 replaces the entry while page 11 leaves it
     * unchanged.
     */
    private void putMinPage(SparseArray<Integer> mediaPageList, int mediaId, int page) {
        Integer oldMin = mediaPageList.get(mediaId);
        // The page is stored only when the media has no page yet or the new page is smaller, so
        // the smallest page across all passes is kept.
        if (oldMin != null && page < oldMin) {
            mediaPageList.put(mediaId, page);
        } else if (oldMin == null) {
            mediaPageList.put(mediaId, page);
        }
    }

    /**
     * Records the pages of links whose show type is 3, where link_show_value holds the media id.
     */
    private void putLinkPages(DbConnection2 dbConnection2, int bookId, SparseArray<Integer> mediaPageList) {
        Cursor cursor = dbConnection2.query("book_link", new String[]{"link_page", "link_show_value"},
                "link_show_type =? AND link_book_id =?",
                new String[]{String.valueOf(3), String.valueOf(bookId)},
                null, null, "link_page DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String showValue = cursor.getString(cursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    int mediaId;
                    try {
                        // A value that fails to parse is recorded under media id 0 rather than
                        // skipped, unlike in the event and bgm passes.
                        mediaId = Integer.parseInt(showValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        mediaId = 0;
                    }
                    putMinPage(mediaPageList, mediaId, page);
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * 媒体id -> 所在页
     */
    @SuppressLint("UseSparseArrays")
    private SparseArray<Integer> buildLinkPageMap(DbConnection2 dbConnection2, int bookId, int bgmMediaId) {

        // The pass order matters. The link and event passes keep the smallest page through
        // putMinPage, the bgm pass then overwrites, and finally the book-wide bgm is forced to
        // page 0. For example, if book bgm id 30 was found on page 4 by the link pass, the map
        // ends with 30 -> 0.
        SparseArray<Integer> mediaPageList = new SparseArray<>();
        putLinkPages(dbConnection2, bookId, mediaPageList);
        putEventPages(dbConnection2, bookId, mediaPageList);
        putBgmPages(dbConnection2, bookId, mediaPageList);
        // A book bgm id of 0 or less means there is none, so nothing is forced.
        if (bgmMediaId > 0) {
            mediaPageList.put(bgmMediaId, 0);
        }
        return mediaPageList;
    }

    /**
     * Inserts one file row per page link whose id matches a media_list entry of this book; links
     * without a match add nothing. values2 is reused across iterations: slot 0 takes each link's
     * id and slot 1 stays the book id.
     */
    private void insertMediaForLinks(DbConnection2 dbConnection2, int bookId, ArrayList<PageLink> pageLinks) {
        String[] columns = new String[]{"media_type", "media_file_size", "media_url"};
        String[] values2 = new String[]{"0", String.valueOf(bookId)};
        for (PageLink pageLink : pageLinks) {
            String mId = pageLink.getShowValue();
            values2[0] = mId;
            Cursor cursor = dbConnection2.query("media_list", columns,
                    "media_id =? AND media_book_id =?",
                    values2,
                    null, null, null);
            if (cursor != null) {
                ContentValues values = new ContentValues();
                // Only the first matching media row is used.
                if (cursor.moveToNext()) {
                    int type = cursor.getInt(cursor.getColumnIndex("media_type"));
                    long fileSize = cursor.getLong(cursor.getColumnIndex("media_file_size"));
                    String url = cursor.getString(cursor.getColumnIndex("media_url"));
                    int fileType;
                    // Media type 3 becomes file type 4 with its real size. Type 2 becomes file
                    // type 5 with size 0 and a URL whose extension is swapped for .jpg, so
                    // 'v/clip.mp4' yields 'v/clip.jpg'. Any other type becomes file type 6.
                    if (type == 3) {
                        fileType = 4;
                    } else if (type == 2) {
                        fileType = 5;
                        fileSize = 0;
                        int dot = url.lastIndexOf(".");
                        url = url.substring(0, dot) + ".jpg";
                    } else {
                        fileType = 6;
                    }

                    // Stays 0 when the id is empty or not numeric; the file row is still written,
                    // with media id 0.
                    int mediaId = 0;
                    try {
                        mediaId = TextUtils.isEmpty(mId) ? 0 : Integer.parseInt(mId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    int page = pageLink.getPage();
                    // Page 1 rows get negative orders (-3 for media type 3, -2 for type 2, -4
                    // otherwise). That places them after the -8 to -5 whole-book rows of
                    // insertBookFiles and before its -1 big-PDF row and every page-ordered row.
                    // Other pages use the page number itself, so page 7 has order 7.
                    int orderNo = page == 1 ? (type == 3 ? -3 : (type == 2 ? -2 : -4)) : page;
                    putFileRow(dbConnection2, values, bookId, fileType, page, mediaId, fileSize, url, 0, orderNo, "", 0);
                }
            }
            dbConnection2.close(cursor);
        }
    }

    /**
     * Adds one type 13 row for each page from 1 to pageCount, each pointing at the big PDF URL.
     * Every row shares order pageCount + 3, after the media rows ordered pageCount + 1 and
     * pageCount + 2. A 100-page book gets 100 rows ordered 103, and a page count of 0 adds none.
     */
    private void insertFontInfoRow(DbConnection2 dbConnection2, int bookId, BookInfo bookInfo, ContentValues values) {
        for (int i = 1; i <= bookInfo.pageCount; i++) {
            putFileRow(dbConnection2, values, bookId, 13, i, 0, 0L, bookInfo.bigPdfUrl, 0, bookInfo.pageCount + 3, "", 0);
        }
    }

    /**
     * Writes the whole-book rows for formats other than 1. Each sits on page 0 with a fixed
     * negative order so that queryBookFiles lists it first: type -1 (first PDF) at -8, type 11
     * (auth) at -7, type 15 (zip) at -6, type 1 (font) at -5 and type 12 (big PDF) at -1. The
     * per-page type 13 rows follow.
     */
    private void insertBookFiles(DbConnection2 dbConnection2, BookRequest request, BookInfo info) {
        ContentValues values = new ContentValues();
        putFileRow(dbConnection2, values, request.bookId, -1, 0, 0, 0L, info.firstPdfUrl, 0, -8, "", 0);
        putFileRow(dbConnection2, values, request.bookId, 11, 0, 0, 0L, info.bigAuthUrl, 0, -7, "", 0);
        putFileRow(dbConnection2, values, request.bookId, 15, 0, 0, 0L, info.bigZipUrl, 0, -6, "", 0);
        putFileRow(dbConnection2, values, request.bookId, 1, 0, 0, 0L, info.fontUrl, 0, -5, "", 0);
        putFileRow(dbConnection2, values, request.bookId, 12, 0, 0, 0L, info.bigPdfUrl, 0, -1, "", 0);

        insertFontInfoRow(dbConnection2, request.bookId, info, values);
    }

    /**
     * Shorthand for lesson rows: media id 0, status 0, and an order number equal to the page
     * number, which for lessons is the lesson number.
     */
    private void putFileRowWithOrder(DbConnection2 dbConnection2, ContentValues values, int bookId, int fileType, int pageNo, long fileSize, String fileUrl, String eVideoId, int eVideoServiceId) {
        putFileRow(dbConnection2, values, bookId, fileType, pageNo, 0, fileSize, fileUrl, 0, pageNo, eVideoId, eVideoServiceId);
    }

    /**
     * Single writer for file_info rows. The shared ContentValues is cleared first so no column
     * from the previous row leaks into this one.
     */
    private void putFileRow(DbConnection2 dbConnection2, ContentValues values, int bookId, int fileType, int pageNo, int mediaId, long fileSize, String fileUrl, int isDownload, int orderNo, String eVideoId, int eVideoServiceId) {
        values.clear();
        values.put("file_book_id", bookId);
        values.put("file_type", fileType);
        values.put("file_page_no", pageNo);
        values.put("file_order_no", orderNo);
        values.put("file_media_id", mediaId);
        values.put("file_size", fileSize);
        values.put("file_url", fileUrl);
        values.put("file_download_status", isDownload);
        values.put("e_video_id", eVideoId);
        values.put("e_video_service_id", eVideoServiceId);
        // The insert result is not checked.
        dbConnection2.insert("file_info", "file_book_id", values);
    }

    /**
     * Adds a file row for every media of the given media_list type that appears in mediaPageList,
     * placing it on the mapped page with a shared order number. Media that no link, event or bgm
     * refers to get no row.
     */
    private void insertMediaFiles(DbConnection2 dbConnection2, int bookId, SparseArray<Integer> mediaPageList, int orderNo, int mediaType, int fileType) {
        Cursor cursor = dbConnection2.query("media_list",
                new String[]{"media_id", "media_file_size", "media_url", "media_subtitle_url"},
                "media_book_id =? AND media_type =?",
                new String[]{String.valueOf(bookId), String.valueOf(mediaType)},
                null, null, null);
        if (cursor != null) {
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                long fileSize = cursor.getLong(cursor.getColumnIndex("media_file_size"));
                String url = cursor.getString(cursor.getColumnIndex("media_url"));
                String subtitleUrl = cursor.getString(cursor.getColumnIndex("media_subtitle_url"));
                // SparseArray.get returns null for a missing key, which is how unreferenced media
                // are skipped.
                Integer page = mediaPageList.get(mediaId);
                if (page != null) {
                    int pageNo = page;
                    putFileRow(dbConnection2, values, bookId, fileType, pageNo, mediaId, fileSize, url, 0, orderNo, "", 0);
                    // For file type 8, a non-empty subtitle URL adds a second row of type 23 on
                    // the same page, ordered by that page and carrying the media's file size.
                    if (fileType == 8 && !TextUtils.isEmpty(subtitleUrl)) {
                        putFileRow(dbConnection2, values, bookId, 23, pageNo, mediaId, fileSize, subtitleUrl, 0, pageNo, "", 0);
                    }
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * Runs in this order: link media rows, then the media-to-page map, then type 7 rows (media
     * type 1, order pageCount + 1), then type 8 rows (media type 2, order pageCount + 2). Every
     * step reads link, media or bgm rows, so saveBookLinks, saveMediaList and saveBgms must have
     * run for this book beforehand.
     */
    private void insertBookPages(DbConnection2 dbConnection2, int bookId, BookInfo info) {
        insertMediaForLinks(dbConnection2, bookId, queryBookLinks(dbConnection2, bookId));
        SparseArray<Integer> mediaPageList = buildLinkPageMap(dbConnection2, bookId, info.bgmMediaId);
        insertMediaFiles(dbConnection2, bookId, mediaPageList, info.pageCount + 1, 1, 7);
        insertMediaFiles(dbConnection2, bookId, mediaPageList, info.pageCount + 2, 2, 8);
    }

    /**
     * Returns the ids of the book's type 2 media whose media_file_state equals fileState;
     * queryBookFiles passes 4.
     */
    public ArrayList<Integer> queryMediaIds(DbConnection2 dbConnection2, int bookId, int fileState) {
        ArrayList<Integer> mediaIds = new ArrayList<>();
        Cursor cursor = dbConnection2.query("media_list", new String[]{"media_id"},
                "media_type = 2 AND media_book_id =? AND media_file_state =?",
                new String[]{String.valueOf(bookId), String.valueOf(fileState)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                mediaIds.add(mediaId);
            }
        }
        dbConnection2.close(cursor);
        return mediaIds;
    }

    /**
     * Fills mediaGroup for one page from book_link rows sorted by audio order and then link id.
     * Only mediaList is created when null; linkList, inlineList and levelList are used as given.
     * linkMedias and linkQuestions are lookups the caller supplies, for example the map from
     * queryMediaMap.
     */
    public void loadPageLinks(DbConnection2 dbConnection2, int bookId, int index, MediaGroup mediaGroup, HashMap<String, ArrayList<Object>> linkMedias, HashMap<String, QuestionBankData> linkQuestions, HashMap<Integer, LinkStyle> mLinkStyles) {
        if (mediaGroup.mediaList == null) {
            mediaGroup.mediaList = new ArrayList<>();
        }
        Cursor cursor = dbConnection2.query("book_link",
                new String[]{"link_id", "link_pos_x", "link_pos_y", "link_pos_w", "link_pos_h", "link_image_show_icon", "link_show_type", "link_show_value",
                        "link_event_type", "link_event_value", "link_show_font_color", "link_show_font_size", "link_audio_order", "link_event_font_color", "link_event_font_size"},
                "link_book_id =? AND link_page =?",
                new String[]{String.valueOf(bookId), String.valueOf(index)},
                null, null, "link_page,link_audio_order,link_id");
        if (cursor != null) {
            while (cursor.moveToNext()) {

                MediaItem mediaItem = readBookLink(index, linkMedias, linkQuestions, cursor);
                // The cache manager is picked from the finished item and the style map, so it is
                // assigned only after readBookLink has set every field.
                mediaItem.cacheManager = MediaCacheManager.getCacheByItem(mediaItem, mLinkStyles);
                mediaGroup.mediaList.add(mediaItem);
                // Every item goes into mediaList. Event type 2 items also go into linkList, show
                // type 4 with event type 3 into inlineList, and show type 1 with event type 3 into
                // levelList, so one item can sit in two lists.
                if (mediaItem.resourceId == 2) {
                    mediaGroup.linkList.add(mediaItem);
                }
                if (mediaItem.mediaType == 4 && mediaItem.resourceId == 3) {
                    mediaGroup.inlineList.add(mediaItem);
                }
                if (mediaItem.mediaType == 1 && mediaItem.resourceId == 3) {
                    mediaGroup.levelList.add(mediaItem);
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * Maps one book_link row onto MediaItem fields whose names differ from the columns. mediaId
     * holds the page, pageId the link id, duration link_image_show_icon, mediaType the show type,
     * title the show value, resourceId the event type and path the event value.
     */
    private MediaItem readBookLink(int page, HashMap<String, ArrayList<Object>> linkMedias, HashMap<String, QuestionBankData> linkQuestions, Cursor cursor) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.mediaId = page;
        mediaItem.pageId = cursor.getInt(cursor.getColumnIndex("link_id"));
        // Positions and sizes are stored as integers scaled by 1,000,000, so a stored 250000
        // becomes 0.25f.
        mediaItem.x = cursor.getFloat(cursor.getColumnIndex("link_pos_x")) / 1000000f;
        mediaItem.y = cursor.getFloat(cursor.getColumnIndex("link_pos_y")) / 1000000f;
        mediaItem.width = cursor.getFloat(cursor.getColumnIndex("link_pos_w")) / 1000000f;
        mediaItem.height = cursor.getFloat(cursor.getColumnIndex("link_pos_h")) / 1000000f;
        mediaItem.duration = cursor.getInt(cursor.getColumnIndex("link_image_show_icon"));
        mediaItem.mediaType = cursor.getInt(cursor.getColumnIndex("link_show_type"));
        mediaItem.title = cursor.getString(cursor.getColumnIndex("link_show_value"));
        mediaItem.resourceId = cursor.getInt(cursor.getColumnIndex("link_event_type"));
        mediaItem.path = cursor.getString(cursor.getColumnIndex("link_event_value"));
        String showFontColor = cursor.getString(cursor.getColumnIndex("link_show_font_color"));
        int showFontSize = cursor.getInt(cursor.getColumnIndex("link_show_font_size"));
        String eventFontColor = cursor.getString(cursor.getColumnIndex("link_event_font_color"));
        int eventFontSize = cursor.getInt(cursor.getColumnIndex("link_event_font_size"));
        // Show types 3, 4 and 5 look up media by the show value held in title; show type 7 looks
        // up a question by it.
        if (3 == mediaItem.mediaType || 4 == mediaItem.mediaType || 5 == mediaItem.mediaType) {
            attachMediaUrl(linkMedias, mediaItem, showFontColor, showFontSize);
        } else if (7 == mediaItem.mediaType) {
            attachQuestion(linkQuestions, mediaItem);
        }
        // For event types 2 and 3, an underscore in the event value means a segmented id_start_end
        // list, which attachMultiMedia parses, while a single id goes to attachMediaList. Event
        // types 4 to 6 attach one media's file, key and extras directly.
        if (2 == mediaItem.resourceId || 3 == mediaItem.resourceId) {
            if (mediaItem.path.contains("_")) {
                attachMultiMedia(linkMedias, mediaItem);
            } else {
                attachMediaList(linkMedias, mediaItem);
            }
        } else if (4 == mediaItem.resourceId || 5 == mediaItem.resourceId || 6 == mediaItem.resourceId) {
            attachMediaInfo(linkMedias, mediaItem, eventFontColor, eventFontSize);
        }

        return mediaItem;
    }

    /**
     * Sets attributes to a fresh list holding at most one map: the media's file path and key, with
     * start and end times of '0'. When the id is not in linkMedias the list stays empty rather
     * than null.
     */
    private void attachMediaList(HashMap<String, ArrayList<Object>> linkMedias, MediaItem mediaItem) {

        mediaItem.attributes = new ArrayList<>();
        ArrayList<Object> mediaObjects = linkMedias.get(mediaItem.path);
        // Each value list from queryMediaMap has four entries: file path, key, subtitle URL and
        // file state. The size check guards the index reads below.
        if (mediaObjects != null && mediaObjects.size() == 4) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("KEY_MEDIA_ID", mediaItem.path);
            hashMap.put("KEY_START_TIME", "0");
            hashMap.put("KEY_END_TIME", "0");
            hashMap.put("KEY_FILE_NAME", String.valueOf(mediaObjects.get(0)));
            hashMap.put("KEY_MEDIA_PWD", String.valueOf(mediaObjects.get(1)));
            mediaItem.attributes.add(hashMap);
        }
    }

    /**
     * Splits path on &nichousha&. For each segment shaped id_start_end it adds a map with that
     * media's file path and key plus the segment's start and end strings. For example,
     * '12_0_30&nichousha&15_5_40' yields two maps, for 12 (0 to 30) and 15 (5 to 40), when both
     * ids are known. Unknown ids and segments without exactly three parts are dropped.
     */
    private void attachMultiMedia(HashMap<String, ArrayList<Object>> linkMedias, MediaItem mediaItem) {

        String[] keys;
        String[] values;
        mediaItem.attributes = new ArrayList<>();
        keys = mediaItem.path.split("&nichousha&");
        for (String key : keys) {
            HashMap<String, String> hashMap = new HashMap<>();
            values = key.split("_");
            if (values.length == 3) {
                String mId = String.valueOf(values[0]);
                ArrayList<Object> mediaObjects = linkMedias.get(mId);
                if (mediaObjects != null && mediaObjects.size() == 4) {
                    hashMap.put("KEY_MEDIA_ID", mId);
                    hashMap.put("KEY_START_TIME", String.valueOf(values[1]));
                    hashMap.put("KEY_END_TIME", String.valueOf(values[2]));
                    hashMap.put("KEY_FILE_NAME", String.valueOf(mediaObjects.get(0)));
                    hashMap.put("KEY_MEDIA_PWD", String.valueOf(mediaObjects.get(1)));
                    mediaItem.attributes.add(hashMap);
                }
            }
        }
    }

    /**
     * Questions are looked up by the link's show value, which readBookLink stores in title. A
     * missing key leaves questionInfo null.
     */
    private void attachQuestion(HashMap<String, QuestionBankData> linkQuestions, MediaItem mediaItem) {

        mediaItem.questionInfo = linkQuestions.get(mediaItem.title);
    }

    /**
     * 解析book_id对应的媒体文件
     *
     * @return linkMedias
     */
    public HashMap<String, ArrayList<Object>> queryMediaMap(DbConnection2 dbConnection2, int bookId) {

        // Builds the lookup that readBookLink uses. Each media id, as a decimal string, maps to
        // [absolute cached file path, key, subtitle URL, file state]. A later row with the same
        // media id replaces an earlier one.
        HashMap<String, ArrayList<Object>> linkMedias = new HashMap<>();
        Cursor cursor = dbConnection2.query("media_list", new String[]{"media_id", "media_url", "media_subtitle_url", "media_file_state"},
                "media_book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                ArrayList<Object> objects = new ArrayList<>();
                String url = cursor.getString(cursor.getColumnIndex("media_url"));
                int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                String subtitle = cursor.getString(cursor.getColumnIndex("media_subtitle_url"));
                int fileState = cursor.getInt(cursor.getColumnIndex("media_file_state"));
                // The path is the book-specific cached file that FileCacheUtil.getHashedBookFile
                // derives from the book id and media URL; the key is whatever
                // DemoTool.socialEIrelia returns.
                String pathUrl = FileCacheUtil.getHashedBookFile(bookId, url).getAbsolutePath();
                String fileKey = DemoTool.socialEIrelia(new int[]{/* encoded media password */});
                objects.add(pathUrl);
                objects.add(fileKey);
                // The attach methods rely on this element order. Index 2 becomes text and index 3
                // is cast to Integer for level, so fileState must stay a boxed Integer here.
                objects.add(subtitle);
                objects.add(fileState);
                linkMedias.put(String.valueOf(mediaId), objects);
            }
        }
        dbConnection2.close(cursor);
        return linkMedias;
    }

    /**
     * Looks up media by the event value. Event type 4 also takes the subtitle URL and file state;
     * event type 6 takes the event font colour and size passed in from the row.
     */
    private void attachMediaInfo(HashMap<String, ArrayList<Object>> linkMedias, MediaItem mediaItem, String eventFontColor, int eventFontSize) {

        ArrayList<Object> mediaObjects = linkMedias.get(mediaItem.path);
        if (mediaObjects != null && mediaObjects.size() == 4) {
            mediaItem.fileName = String.valueOf(mediaObjects.get(0));
            mediaItem.mediaPassword = String.valueOf(mediaObjects.get(1));
            if (4 == mediaItem.resourceId) {
                mediaItem.text = (String) mediaObjects.get(2);
                mediaItem.level = (Integer) mediaObjects.get(3);
            }
            if (6 == mediaItem.resourceId) {
                mediaItem.eventFontColor = eventFontColor;
                mediaItem.eventFontSize = eventFontSize;
            }
        }
    }

    /**
     * Looks up media by the show value. Show type 3 also takes the subtitle URL and file state;
     * show type 5 takes the show font colour and size.
     */
    private void attachMediaUrl(HashMap<String, ArrayList<Object>> linkMedias, MediaItem mediaItem, String showFontColor, int showFontSize) {
        ArrayList<Object> mediaObjects = linkMedias.get(mediaItem.title);
        if (mediaObjects != null && mediaObjects.size() == 4) {
            mediaItem.url = (String) mediaObjects.get(0);
            mediaItem.mediaPassword = (String) mediaObjects.get(1);
            if (3 == mediaItem.mediaType) {
                mediaItem.text = (String) mediaObjects.get(2);
                mediaItem.level = (Integer) mediaObjects.get(3);
            }
            if (5 == mediaItem.mediaType) {
                mediaItem.showFontColor = showFontColor;
                mediaItem.showFontSize = showFontSize;
            }
        }
    }

    /**
     * Returns the book's menu entries in menu_order together with a map from page to list index.
     */
    public Pair<ArrayList<PageMenu>, HashMap<Integer, Integer>> queryMenuPages(DbConnection2 dbConnection2, int bookId) {
        ArrayList<PageMenu> pageMenus = new ArrayList<>();
        HashMap<Integer, Integer> pageMenuIndexs = new HashMap<>();

        Cursor cursor = dbConnection2.query("book_menu", new String[]{"menu_order", "menu_level", "menu_page", "menu_value"},
                "menu_book_id =?", new String[]{String.valueOf(bookId)}, null, null, "menu_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int order = cursor.getInt(cursor.getColumnIndex("menu_order"));
                int level = cursor.getInt(cursor.getColumnIndex("menu_level"));
                int page = cursor.getInt(cursor.getColumnIndex("menu_page"));
                String value = cursor.getString(cursor.getColumnIndex("menu_value"));
                PageMenu pageMenu = new PageMenu(bookId, level, page, order, value);
                pageMenus.add(pageMenu);
                // When several entries share a page, the later one overwrites the index. Entries
                // on pages 1, 5 and 5 give {1: 0, 5: 2}.
                pageMenuIndexs.put(page, pageMenus.size() - 1);
            }
        }
        dbConnection2.close(cursor);

        return new Pair<>(pageMenus, pageMenuIndexs);
    }

    /**
     * Collects links whose show value or event value names media, in two passes: media links
     * first, then event links. insertMediaForLinks consumes the combined list.
     */
    private ArrayList<PageLink> queryBookLinks(DbConnection2 dbConnection2, int bookId) {

        ArrayList<PageLink> links = new ArrayList<>();
        queryMediaLinks(dbConnection2, bookId, links);
        queryEventLinks(dbConnection2, bookId, links);
        return links;
    }

    /**
     * Selects show types 3, 4 and 5 whose link_image_show_icon is 0; empty show values are
     * skipped.
     */
    private void queryMediaLinks(DbConnection2 dbConnection2, int bookId, ArrayList<PageLink> ret) {
        Cursor cursor = dbConnection2.query("book_link",
                new String[]{"link_page", "link_show_value"},
                "(link_show_type =? OR link_show_type =? OR link_show_type =?) AND link_image_show_icon =? AND link_book_id =?",
                new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(3), String.valueOf(0), String.valueOf(bookId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String showValue = cursor.getString(cursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    PageLink pageLink = new PageLink(page, showValue);
                    ret.add(pageLink);
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * Selects event types 5 and 6; each non-empty event value becomes a PageLink for its page.
     */
    private void queryEventLinks(DbConnection2 dbConnection2, int bookId, ArrayList<PageLink> ret) {
        Cursor cursor = dbConnection2.query("book_link", new String[]{"link_page", "link_event_value"},
                "(link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(5), String.valueOf(6), String.valueOf(bookId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(eventValue)) {
                    PageLink pageLink = new PageLink(page, eventValue);
                    ret.add(pageLink);
                }
            }
        }
        dbConnection2.close(cursor);
    }

    /**
     * Styles are keyed by link type, so a second row with the same type replaces the first.
     */
    public HashMap<Integer, LinkStyle> queryLinkStyles(DbConnection2 dbConnection2, int bookId) {
        HashMap<Integer, LinkStyle> linkStyles = new HashMap<>();
        Cursor cursor = dbConnection2.query("book_link_setting", new String[]{"link_blink",
                        "link_type", "link_display", "link_border_color", "link_fill_color", "link_border_opacity", "link_fill_opacity"},
                "link_book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex("link_type"));
                int display = cursor.getInt(cursor.getColumnIndex("link_display"));
                String borderColor = cursor.getString(cursor.getColumnIndex("link_border_color"));
                String fillColor = cursor.getString(cursor.getColumnIndex("link_fill_color"));
                int borderOpacity = cursor.getInt(cursor.getColumnIndex("link_border_opacity"));
                int fillOpacity = cursor.getInt(cursor.getColumnIndex("link_fill_opacity"));
                int isBlink = cursor.getInt(cursor.getColumnIndex("link_blink"));

                LinkStyle linkStyle = new LinkStyle(bookId, type, display, borderColor, fillColor, borderOpacity, fillOpacity, isBlink);
                linkStyles.put(linkStyle.getType(), linkStyle);
            }
        }
        dbConnection2.close(cursor);
        return linkStyles;
    }

    /**
     * Builds the background music item for one page, or returns null when the page has none. Only
     * the first matching bgm row is used.
     */
    public MediaItem loadBgmMedia(DbConnection2 dbConnection2, int bookId, int bookPage) {

        Cursor cursor = dbConnection2.query("book_page_bgm", new String[]{"bgm_id", "bgm_media_id", "bgm_start", "bgm_end"},
                "bgm_book_id =? AND bgm_book_page =?",
                new String[]{String.valueOf(bookId), String.valueOf(bookPage)},
                null, null, null);
        MediaItem bgmItem = null;
        if (cursor != null && cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("bgm_id"));
            int mediaId = cursor.getInt(cursor.getColumnIndex("bgm_media_id"));
            String start = cursor.getString(cursor.getColumnIndex("bgm_start"));
            String end = cursor.getString(cursor.getColumnIndex("bgm_end"));
            // An empty string when the media has no URL; see getMediaPath.
            String fileName = getMediaPath(dbConnection2, bookId, mediaId);
            bgmItem = new MediaItem();
            bgmItem.pageId = id;
            bgmItem.mediaId = bookPage;
            bgmItem.attributes = new ArrayList<>();
            HashMap<String, String> map;
            map = new HashMap<>();
            String fileKey = DemoTool.socialEIrelia(new int[]{/* encoded media password */});
            map.put("KEY_MEDIA_ID", String.valueOf(mediaId));
            map.put("KEY_FILE_NAME", fileName);
            map.put("KEY_MEDIA_PWD", fileKey);
            map.put("KEY_START_TIME", start);
            map.put("KEY_END_TIME", end);
            bgmItem.attributes.add(map);
            // The item carries resourceId 9, a mediaId equal to the page number and a pageId equal
            // to the bgm row id. Its single attribute map holds the media id, cached file path,
            // key and the stored start and end strings.
            bgmItem.resourceId = 9;
            bgmItem.path = String.valueOf(mediaId);
        }
        dbConnection2.close(cursor);
        return bgmItem;
    }

    /**
     * Builds the book-wide background music item from book_info.book_bgm. It returns null when the
     * book row is missing or the bgm id is 0.
     */
    public MediaItem buildBookMedia(DbConnection2 dbConnection2, int bookId) {
        MediaItem mediaItem = null;
        BookInfo bookInfo = getBookInfo(dbConnection2, bookId);
        if (bookInfo != null && bookInfo.bgmMediaId != 0) {
            String fileName = getMediaPath(dbConnection2, bookId, bookInfo.bgmMediaId);
            mediaItem = new MediaItem();
            mediaItem.pageId = bookId;
            mediaItem.attributes = new ArrayList<>();
            HashMap<String, String> map;
            map = new HashMap<>();
            String fileKey = DemoTool.socialEIrelia(new int[]{/* encoded media password */});
            map.put("KEY_MEDIA_ID", String.valueOf(bookInfo.bgmMediaId));
            map.put("KEY_FILE_NAME", fileName);
            map.put("KEY_MEDIA_PWD", fileKey);
            map.put("KEY_START_TIME", bookInfo.bgmStart);
            map.put("KEY_END_TIME", bookInfo.bgmEnd);
            mediaItem.attributes.add(map);
            // Mirrors loadBgmMedia, but uses resourceId 8, a pageId equal to the book id and the
            // book's own start and end values. mediaId keeps its default.
            mediaItem.resourceId = 8;
            mediaItem.path = String.valueOf(bookInfo.bgmMediaId);
        }
        return mediaItem;
    }

    /**
     * Resolves a media id to the absolute path of its cached file. It returns an empty string when
     * the URL is empty or resolving throws, so callers never get null from here.
     */
    private String getMediaPath(DbConnection2 dbConnection2, int bookId, int mediaId) {

        String url = getMediaUrl(dbConnection2, bookId, mediaId);
        String fileName = "";
        try {
            if (!TextUtils.isEmpty(url))
                fileName = FileCacheUtil.getHashedBookFile(bookId, url).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Returns the first media_url for the id within the book, or an empty string.
     */
    public String getMediaUrl(DbConnection2 dbConnection2, int bookId, int mediaId) {
        String mediaUrl = "";
        Cursor linkMediaCursor = dbConnection2.query("media_list",
                new String[]{"media_url"},
                "media_id =? AND media_book_id =?",
                new String[]{String.valueOf(mediaId), String.valueOf(bookId)},
                null, null, null);
        if (linkMediaCursor != null && linkMediaCursor.moveToNext()) {
            mediaUrl = linkMediaCursor.getString(linkMediaCursor.getColumnIndex("media_url"));
        }
        dbConnection2.close(linkMediaCursor);
        return mediaUrl;
    }

    /**
     * Reads the book_info row back into a BookInfo, or returns null when no row exists. With
     * several rows, the last one read is kept.
     */
    public BookInfo getBookInfo(DbConnection2 dbConnection2, int bookId) {

        Cursor cursor = dbConnection2.query("book_info",
                new String[]{"book_page", "book_free_page", "book_size", "book_width", "book_height",
                        "book_bgm", "book_bgm_start", "book_bgm_end", "book_bgm_loop", "book_page_bgm_loop",
                        "book_display", "book_menu_visible", "book_file_url", "book_font_url", "book_type",
                        "book_update_time",
                        "book_big_zip_url", "book_big_pdf_url", "book_big_pdf_map_url", "book_first_pdf_url",
                        "book_big_auth_url", "book_big_auth_map_url", "book_orientation", "book_type_setting",
                        "book_page_show_type", "ppt_page_show_type", "bgm_play_state", "read_auth_ts", "question_text_size"},
                "book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        BookInfo info = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("book_page"));
                int freePage = cursor.getInt(cursor.getColumnIndex("book_free_page"));
                long size = cursor.getLong(cursor.getColumnIndex("book_size"));
                int width = cursor.getInt(cursor.getColumnIndex("book_width"));
                int height = cursor.getInt(cursor.getColumnIndex("book_height"));
                int bgmId = cursor.getInt(cursor.getColumnIndex("book_bgm"));
                String bgmStart = cursor.getString(cursor.getColumnIndex("book_bgm_start"));
                String bgmEnd = cursor.getString(cursor.getColumnIndex("book_bgm_end"));
                int bgmLoop = cursor.getInt(cursor.getColumnIndex("book_bgm_loop"));
                int bgmPageLoop = cursor.getInt(cursor.getColumnIndex("book_page_bgm_loop"));
                int display = cursor.getInt(cursor.getColumnIndex("book_display"));
                int menuVisible = cursor.getInt(cursor.getColumnIndex("book_menu_visible"));
                String fileUrl = cursor.getString(cursor.getColumnIndex("book_file_url"));
                String fontUrl = cursor.getString(cursor.getColumnIndex("book_font_url"));
                int type = cursor.getInt(cursor.getColumnIndex("book_type"));
                long updateTime = cursor.getLong(cursor.getColumnIndex("book_update_time"));
                String bigZipUrl = cursor.getString(cursor.getColumnIndex("book_big_zip_url"));
                String bigPdfUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
                String firstPdfUrl = cursor.getString(cursor.getColumnIndex("book_first_pdf_url"));
                String pdfMapUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_map_url"));
                String bigAuthUrl = cursor.getString(cursor.getColumnIndex("book_big_auth_url"));
                String bigAuthMapUrl = cursor.getString(cursor.getColumnIndex("book_big_auth_map_url"));
                int orientation = cursor.getInt(cursor.getColumnIndex("book_orientation"));
                int bookType = cursor.getInt(cursor.getColumnIndex("book_type_setting"));
                int pageShowType = cursor.getInt(cursor.getColumnIndex("book_page_show_type"));
                int pptPageShowType = cursor.getInt(cursor.getColumnIndex("ppt_page_show_type"));
                int bgmPlayState = cursor.getInt(cursor.getColumnIndex("bgm_play_state"));
                long bookReadAuthTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));
                int questionTextSize = cursor.getInt(cursor.getColumnIndex("question_text_size"));

                info = new BookInfo(bookId, page, freePage, size, width, height, bgmId, bgmStart, bgmEnd, bgmLoop,
                        bgmPageLoop, display, menuVisible, fontUrl, fileUrl, type, updateTime,
                        bigZipUrl, bigPdfUrl, firstPdfUrl, pdfMapUrl, bigAuthUrl, bigAuthMapUrl, orientation,
                        bookType, pageShowType, pptPageShowType, bgmPlayState, bookReadAuthTs, questionTextSize);
            }
        }
        dbConnection2.close(cursor);
        return info;
    }

    /**
     * Rebuilds a book's file list from scratch. Existing file_info rows for the id are deleted
     * first. Format 1 then gets only the special rows, other formats get the whole-book and
     * per-page rows, and link and media rows are added for every format. New rows start at
     * download status 0, so status recorded in the deleted rows does not carry over.
     */
    public void saveBookFiles(DbConnection2 dbConnection2, BookRequest request, BookInfo bookInfo) {
        deleteFileInfo(dbConnection2, request.bookId);
        if (request.format == 1) {
            insertSpecialFiles(dbConnection2, request, bookInfo);
        } else {
            insertBookFiles(dbConnection2, request, bookInfo);
        }
        insertBookPages(dbConnection2, request.bookId, bookInfo);
    }

    /**
     * Rebuilds a course's file list: delete, an optional cover row, then rows per lesson.
     */
    public void saveCourseFiles(DbConnection2 dbConnection2, int courseId, BookCatalog catalog) {
        deleteFileInfo(dbConnection2, courseId);
        // The cover row is written only for course types 2 and 4 with a non-empty cover URL.
        if ((catalog.type == 2 || catalog.type == 4) && !TextUtils.isEmpty(catalog.coverUrl)) {
            insertCourseFile(dbConnection2, catalog);
        }
        // Lessons are read for catalog.id, so saveLessons must have stored them first.
        addLessonFiles(dbConnection2, catalog.id);
    }

    private void deleteFileInfo(DbConnection2 dbConnection2, int bookId) {
        dbConnection2.delete("file_info",
                "file_book_id =?",
                new String[]{String.valueOf(bookId)});
    }

    /**
     * Inserts each link as given. Nothing is deleted first; clearing old rows is left to
     * deleteBookLinks. A null or empty list is a no-op.
     */
    public void saveBookLinks(DbConnection2 dbConnection2, ArrayList<PageLink> linkList) {
        if (linkList == null || linkList.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        for (int i = 0, len = linkList.size(); i < len; i++) {
            PageLink link = linkList.get(i);
            values.clear();
            values.put("link_id", link.getId());
            values.put("link_book_id", link.getBookId());
            values.put("link_page", link.getPage());
            values.put("link_pos_x", link.getPosX());
            values.put("link_pos_y", link.getPosY());
            values.put("link_pos_w", link.getPosW());
            values.put("link_pos_h", link.getPosH());
            values.put("link_image_show_icon", link.getImageShowIcon());
            values.put("link_show_type", link.getShowType());
            values.put("link_show_value", link.getShowValue());
            values.put("link_event_type", link.getEventType());
            values.put("link_event_value", link.getEventValue());
            values.put("link_show_font_color", link.getShowFontColor());
            values.put("link_show_font_size", link.getShowFontSize());
            values.put("link_event_font_color", link.getEventFontColor());
            values.put("link_event_font_size", link.getEventFontSize());
            values.put("link_audio_order", link.getAudioOrder());

            dbConnection2.insert("book_link", "link_book_id", values);
        }
    }

    /**
     * Takes a raw ArrayList and casts each element to LinkStyle, so an element of another type
     * throws ClassCastException. Show mode goes to link_display, stroke colour and alpha to the
     * border columns, fill alpha to link_fill_opacity, and blink count to link_blink.
     */
    public void saveLinkStyles(DbConnection2 dbConnection2, ArrayList linkStyles) {
        if (linkStyles == null || linkStyles.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        for (int i = 0, len = linkStyles.size(); i < len; i++) {
            LinkStyle linkStyle = (LinkStyle) linkStyles.get(i);
            values.clear();
            values.put("link_book_id", linkStyle.getBookId());
            values.put("link_type", linkStyle.getType());
            values.put("link_display", linkStyle.getShowMode());
            values.put("link_border_color", linkStyle.getStrokeColor());
            values.put("link_fill_color", linkStyle.getFillColor());
            values.put("link_border_opacity", linkStyle.getStrokeAlpha());
            values.put("link_fill_opacity", linkStyle.getFillAlpha());
            values.put("link_blink", linkStyle.getBlinkCount());
            dbConnection2.insert("book_link_setting", "link_book_id", values);
        }

    }

    /**
     * Sets download_pdf_status for one book and member.
     */
    public void updateDownloadPdfStatus(DbConnection2 dbConnection2, int bookId, int memberId, int pdfStatus) {
        ContentValues values1 = new ContentValues();
        values1.put("download_pdf_status", pdfStatus);
        dbConnection2.update("download_info", values1, "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    /**
     * Moves every download in status 1 or 4 to status 2, across all books and members.
     */
    public void resetDownloadPdfStatus(DbConnection2 dbConnection2) {
        ContentValues values1 = new ContentValues();
        values1.put("download_pdf_status", 2);
        dbConnection2.update("download_info", values1, "download_pdf_status =? OR download_pdf_status =?",
                new String[]{String.valueOf(1), String.valueOf(4)});
    }

    /**
     * Stores page background music rows. bgm_media_id is written as given; putBgmPages later
     * parses it back to an int.
     */
    public void saveBgms(DbConnection2 dbConnection2, ArrayList bgms) {
        if (bgms == null || bgms.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        for (int i = 0, len = bgms.size(); i < len; i++) {
            PageBgm bgm = (PageBgm) bgms.get(i);
            values.clear();
            values.put("bgm_id", bgm.getId());
            values.put("bgm_book_id", bgm.getBookId());
            values.put("bgm_book_page", bgm.getPage());
            values.put("bgm_media_id", bgm.getMediaId());
            values.put("bgm_start", bgm.getStart());
            values.put("bgm_end", bgm.getEnd());

            dbConnection2.insert("book_page_bgm", "bgm_book_id", values);
        }
    }

    /**
     * Stores media rows. media_type is what insertMediaFiles, insertMediaForLinks and the
     * media-state queries filter on.
     */
    public void saveMediaList(DbConnection2 dbConnection2, ArrayList mediaList) {
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        for (int i = 0, len = mediaList.size(); i < len; i++) {
            BookMedia media = (BookMedia) mediaList.get(i);
            values.clear();
            values.put("media_id", media.getId());
            values.put("media_book_id", media.getBookId());
            values.put("media_type", media.getType());
            values.put("media_file_size", media.getFileSize());
            values.put("media_url", media.getUrl());
            values.put("media_subtitle_url", media.getSubtitleUrl());
            values.put("media_file_state", media.getFileState());

            dbConnection2.insert("media_list", "media_id", values);
        }
    }

    /**
     * Stores menu entries, which queryMenuPages reads back in menu_order.
     */
    public void saveBookMenus(DbConnection2 dbConnection2, ArrayList menuList) {
        if (menuList == null || menuList.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        for (int i = 0, len = menuList.size(); i < len; i++) {
            PageMenu pageMenu = (PageMenu) menuList.get(i);
            values.clear();
            values.put("menu_book_id", pageMenu.bookId);
            values.put("menu_level", pageMenu.level);
            values.put("menu_page", pageMenu.page);
            values.put("menu_order", pageMenu.order);
            values.put("menu_value", pageMenu.value);

            dbConnection2.insert("book_menu", "menu_book_id", values);
        }
    }

    /**
     * Adds file rows for each lesson of the course through addLessonFileRows, reusing one
     * ContentValues. The cursor is closed inside the null check, the only case in which it exists.
     */
    private void addLessonFiles(DbConnection2 dbConnection2, int courseId) {
        Cursor cursor = dbConnection2.query("lesson_info",
                new String[]{"lesson_no", "lesson_size", "lesson_file_url", "lesson_subtitle_url", "lesson_has_subtitle", "lesson_course_type", "lesson_e_video_service_id", "lesson_e_video_id"},
                "lesson_course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null, null);
        if (cursor != null) {
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                int index = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                int hasSubtitle = cursor.getInt(cursor.getColumnIndex("lesson_has_subtitle"));
                int lessonType = cursor.getInt(cursor.getColumnIndex("lesson_course_type"));
                int eVideoServiceId = cursor.getInt(cursor.getColumnIndex("lesson_e_video_service_id"));
                String eVideoId = cursor.getString(cursor.getColumnIndex("lesson_e_video_id"));
                addLessonFileRows(dbConnection2, courseId, values, index, hasSubtitle, lessonType,
                        cursor.getLong(cursor.getColumnIndex("lesson_size")),
                        cursor.getString(cursor.getColumnIndex("lesson_file_url")),
                        cursor.getString(cursor.getColumnIndex("lesson_subtitle_url")),
                        eVideoServiceId,
                        eVideoId
                );
            }
            dbConnection2.close(cursor);
        }
    }

    /**
     * Writes nothing unless the lesson has a file URL or a valid track. Type 2 lessons get an
     * optional subtitle row (20) and a main row of type 21, or 26 with a track. Type 3 lessons get
     * a cover row (19), an optional subtitle row (25) and a main row of 22, or 27 with a track.
     * Other lesson types get no rows. Every row uses the lesson number as its page and order.
     */
    private void addLessonFileRows(DbConnection2 dbConnection2, int courseId, ContentValues values, int sequence, int hasSubtitle, int lessonType, long fileSize, String fileUrl, String subtitleUrl, int eVideoServiceId, String eVideoId) {
        if (!TextUtils.isEmpty(fileUrl) || MediaInfo.isValidTrack(eVideoServiceId)) {
            if (lessonType == 2) {
                // A subtitle row needs both the has-subtitle flag set to 1 and a non-empty URL.
                if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                    //有字幕
                    putFileRowWithOrder(dbConnection2, values, courseId, 20, sequence, 0L, subtitleUrl, "", 0);
                }
            } else if (lessonType == 3) {
                String coverUrl = "";
                // For type 3 lessons the cover is the file URL with its extension replaced by
                // .jpg. dot > 0 guards against URLs with no dot. A null fileUrl with a valid track
                // gets no cover.
                int dot = fileUrl == null ? -1 : fileUrl.lastIndexOf(".");
                // For example, 'c/lesson1.mp4' gives the cover 'c/lesson1.jpg', while 'noext' (dot
                // -1) gives no cover.
                if (dot > 0) {
                    coverUrl = fileUrl.substring(0, dot) + ".jpg";
                }
                if (!TextUtils.isEmpty(coverUrl)) {
                    putFileRowWithOrder(dbConnection2, values, courseId, 19, sequence, 0L, coverUrl, "", 0);
                }
                if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                    putFileRowWithOrder(dbConnection2, values, courseId, 25, sequence, 0L, subtitleUrl, "", 0);
                }
            }
            int fileType = -1;
            boolean isE = MediaInfo.isValidTrack(eVideoServiceId);
            if (lessonType == 2) {
                fileType = isE ? 26 : 21;
            } else if (lessonType == 3) {
                fileType = isE ? 27 : 22;
            }
            // Track rows carry the video id and service id so that readFileInfo can load their
            // tracks; plain rows store '' and 0 there.
            if (fileType != -1) {
                if (!isE) {
                    putFileRowWithOrder(dbConnection2, values, courseId, fileType, sequence, fileSize, fileUrl, "", 0);
                } else {
                    putFileRowWithOrder(dbConnection2, values, courseId, fileType, sequence, fileSize, fileUrl, eVideoId, eVideoServiceId);
                }
            }
        }
    }

    /**
     * Counts all file rows of the id. The download checks use it to tell a book that never had
     * files saved apart from one with nothing pending.
     */
    private int countBookFiles(DbConnection2 dbConnection2, int bookId) {
        Cursor cursor = dbConnection2.query("file_info", new String[]{"file_book_id"},
                "file_book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
        dbConnection2.close(cursor);
        return count;
    }

    /**
     * Returns a lesson-aware task list for a course. Each file row is joined with the lesson whose
     * number equals the row's page number. With isQueryFinishFiles, rows whose lesson status is
     * not 3 are kept. Otherwise only rows whose lesson status is 4 and whose lesson number is at
     * most expandablePageCount are kept; with 5, lesson 4 in status 4 stays and lesson 6 does not.
     */
    public ArrayList<PageTask> queryFilesWithLessonStatus(DbConnection2 dbConnection2, int courseId, boolean isQueryFinishFiles, int expandablePageCount) {
        ArrayList<PageTask> fileList = new ArrayList<>();
        Cursor cursor = dbConnection2.rawQuery("SELECT file_type,file_page_no,file_media_id,file_size,file_url,lesson_file_status,e_video_id,e_video_service_id"
                        + " FROM file_info"
                        + " LEFT JOIN lesson_info ON lesson_info.lesson_course_id = file_info.file_book_id AND lesson_info.lesson_no = file_info.file_page_no"
                        + " WHERE file_book_id =?"
                        + " ORDER BY file_order_no,file_type"
                , new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int lessonFileState = cursor.getInt(cursor.getColumnIndex("lesson_file_status"));
                PageTask fileTask = readFileInfo(dbConnection2, cursor, courseId, 0);

                // The cover row sits on page 0 and so has no matching lesson; it is taken before
                // the lesson-status test.
                if (fileTask.type == 18) {
                    fileList.add(fileTask);
                    continue;
                }

                if ((isQueryFinishFiles && lessonFileState != 3) || (!isQueryFinishFiles && lessonFileState == 4 && fileTask.pageNo <= expandablePageCount)) {
                    fileList.add(fileTask);
                }
            }
        }
        dbConnection2.close(cursor);
        return fileList;
    }

    /**
     * Returns the file rows for one page, kept only when FileTypeUtil.isPageFileType accepts their
     * type.
     */
    public ArrayList<PageTask> queryPageFiles(DbConnection2 dbConnection2, int bookId, int pageNo) {
        ArrayList<PageTask> fileList = new ArrayList<>();
        Cursor cursor = dbConnection2.query("file_info", null,
                "file_book_id =? AND file_page_no =?",
                new String[]{String.valueOf(bookId), String.valueOf(pageNo)},
                null, null, "file_page_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (FileTypeUtil.isPageFileType(cursor.getInt(cursor.getColumnIndex("file_type")))) {
                    fileList.add(readFileInfo(dbConnection2, cursor, bookId, 0));
                }
            }
        }
        dbConnection2.close(cursor);
        return fileList;
    }

    /**
     * Builds type 14 tasks in memory, one per requested page, all pointing at the book's big PDF
     * URL. Nothing is written to the database. An empty page list gives an empty list, although
     * the URL query still runs.
     */
    public ArrayList<PageTask> createPdfPageTasks(DbConnection2 dbConnection2, int bookId, ArrayList<Integer> pages) {
        ArrayList<PageTask> fileList = new ArrayList<>();
        String bigPdfUrl = loadBigPdfUrl(dbConnection2, bookId);
        for (Integer page : pages) {
            fileList.add(new PageTask(bookId, 14, page.intValue(), 0, 0L, bigPdfUrl, 0, 0, 0, "", 0, null));
        }
        return fileList;
    }

    /**
     * Sets download_is_offline to 2 for one book and member.
     */
    public void updateDownloadOffline(DbConnection2 dbConnection2, int bookId, int memberId) {
        ContentValues values1 = new ContentValues();
        values1.put("download_is_offline", 2);
        dbConnection2.update("download_info", values1, "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    public void updatePdfProgress(DbConnection2 dbConnection2, int bookId, int memberId, int value) {
        ContentValues values1 = new ContentValues();
        values1.put("download_pdf_progress", value);
        dbConnection2.update("download_info", values1, "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)});
    }

    /**
     * Inserts a parser value for one page. deleteParserInfo removes it, and
     * getReadAuthAndParserValue reads it back together with the book's auth timestamp.
     */
    public void saveParserInfo(DbConnection2 dbConnection2, int bookId, int index, int pageValue) {
        ContentValues values = new ContentValues();
        values.put("parser_book_id", bookId);
        values.put("parser_page_no", index);
        values.put("parser_value", pageValue);

        dbConnection2.insert("parser_encrypt_info", "parser_book_id", values);
    }

    public void deleteParserInfo(DbConnection2 dbConnection2, int bookId, int index) {
        dbConnection2.delete("parser_encrypt_info", "parser_book_id =? AND parser_page_no =?",
                new String[]{String.valueOf(bookId), String.valueOf(index)});
    }

    /**
     * Always inserts a new row. getEpubReadRecord reads only the first row the query returns, with
     * no ordering.
     */
    public void saveReadRecord(DbConnection2 dbConnection2, int bookId, int memberId, int section, float percent, long time) {
        ContentValues values = new ContentValues();
        values.put("read_record_book_id", bookId);
        values.put("read_record_member_id", memberId);
        values.put("read_record_section_no", section);
        values.put("read_record_percent", percent);
        values.put("read_record_last_read_time", time);
        dbConnection2.insert("epub_read_record", "read_record_book_id", values);
    }

    /**
     * Deletes all page background music of a book; the parameter is matched against bgm_book_id.
     */
    public void deleteBgm(DbConnection2 dbConnection2, int id) {
        dbConnection2.delete("book_page_bgm",
                "bgm_book_id =?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Page bookmarks are keyed by book, member and page. deleteBookmark removes every row with
     * that triple.
     */
    public void saveBookmark(DbConnection2 dbConnection2, int bookId, int page, int memberId) {
        ContentValues values = new ContentValues();
        values.put("bookmark_book_id", bookId);
        values.put("bookmark_member_id", memberId);
        values.put("bookmark_book_page", page);
        dbConnection2.insert("bookmark", "bookmark_book_id", values);
    }

    public void deleteBookmark(DbConnection2 dbConnection2, int bookId, int page, int memberId) {
        dbConnection2.delete("bookmark",
                "bookmark_book_id =? AND bookmark_book_page =? AND bookmark_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(page), String.valueOf(memberId)});
    }

    /**
     * Only states 0 and 1 are stored; any other value is ignored without an error.
     */
    public void updateBgmPlayState(DbConnection2 dbConnection2, int bookId, int state) {

        if (state == 0 || state == 1) {
            ContentValues values = new ContentValues();
            values.put("bgm_play_state", state);
            dbConnection2.update("book_info", values, "book_id =?", new String[]{String.valueOf(bookId)});
        }
    }

    /**
     * Returns 0 when the book row is missing. updateBooksUpdateTime also writes 0, so the two
     * cases look the same to callers.
     */
    public long getBookUpdateTime(DbConnection2 dbConnection2, int bookId) {

        long bookUpdateTime = 0;
        Cursor cursor = dbConnection2.query("book_info",
                new String[]{"book_update_time"},
                "book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bookUpdateTime = cursor.getLong(cursor.getColumnIndex("book_update_time"));
            }
        }
        dbConnection2.close(cursor);
        return bookUpdateTime;
    }

    /**
     * Course counterpart of getBookUpdateTime, returning 0 when the row is missing.
     */
    public long getCourseUpdateTime(DbConnection2 dbConnection2, int courseId) {

        long courseUpdateTime = 0;
        Cursor cursor = dbConnection2.query("course_info",
                new String[]{"course_update_time"},
                "course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                courseUpdateTime = cursor.getLong(cursor.getColumnIndex("course_update_time"));
            }
        }
        dbConnection2.close(cursor);
        return courseUpdateTime;
    }

    /**
     * Returns book_update_status, or 0 when the row is missing; markBooksUpdated and
     * updateBookStatus set it to 1.
     */
    public int getBookUpdateStatus(DbConnection2 dbConnection2, int bookId) {
        int updateStatus = 0;
        Cursor cursor = dbConnection2.query("book_info",
                new String[]{"book_update_status"},
                "book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                updateStatus = cursor.getInt(cursor.getColumnIndex("book_update_status"));
            }
        }

        dbConnection2.close(cursor);
        return updateStatus;
    }

    /**
     * Course counterpart of getBookUpdateStatus.
     */
    public int getCourseUpdateStatus(DbConnection2 dbConnection2, int courseId) {
        int updateStatus = 0;
        Cursor cursor = dbConnection2.query("course_info",
                new String[]{"course_update_status"},
                "course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                updateStatus = cursor.getInt(cursor.getColumnIndex("course_update_status"));
            }
        }
        dbConnection2.close(cursor);
        return updateStatus;
    }

    /**
     * bookmark_percent is written from item.percent as given. deleteEpubBookmark must compute the
     * same integer for a later delete to match.
     */
    public void saveEpubBookmark(DbConnection2 dbConnection2, int bookId, BookmarkItem item, int memberId) {

        ContentValues values = new ContentValues();
        values.put("bookmark_book_id", bookId);
        values.put("bookmark_member_id", memberId);
        values.put("bookmark_section_no", item.sectionNo);
        values.put("bookmark_percent", item.percent);
        values.put("bookmark_text", item.text);
        values.put("bookmark_add_time", item.addTime);
        dbConnection2.insert("epub_bookmark", "bookmark_book_id", values);
    }

    /**
     * Deletes the bookmark whose percent matches a value recomputed from the chapter.
     */
    public void deleteEpubBookmark(DbConnection2 dbConnection2, int downloadBookId, ChapterInfo info, int downloadMemberId) {
        int section_no = 0;
        float fPercent = 0;
        if (info != null) {
            section_no = info.section;
            // The ratio is (startPage * 5 - 2) / (endPage * 5). For startPage 3 and endPage 10
            // that is 13/50 = 0.26. With null info, section 0 and percent 0 are used.
            fPercent = (float) (info.startPage * 5 - 2) / (info.endPage * 5);
        }
        // Scaled by 100000 and truncated, so 0.26 is matched as 26000.
        int percent = (int) (fPercent * 100000);

        dbConnection2.delete("epub_bookmark",
                "bookmark_book_id =? AND bookmark_member_id =? AND bookmark_section_no =? AND bookmark_percent =?"
                , new String[]{String.valueOf(downloadBookId), String.valueOf(downloadMemberId), String.valueOf(section_no), String.valueOf(percent)});
    }

    /**
     * Reads all EPUB bookmarks for the book and member; percent and add time are read as ints.
     */
    public ArrayList<BookmarkItem> queryEpubBookmarks(DbConnection2 dbConnection2, int bookId, int memberId) {
        ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();
        Cursor cursor = dbConnection2.query("epub_bookmark",
                new String[]{"bookmark_section_no", "bookmark_percent", "bookmark_text", "bookmark_add_time"},
                "bookmark_book_id =? AND bookmark_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int sectionNo = cursor.getInt(cursor.getColumnIndex("bookmark_section_no"));
                int percent = cursor.getInt(cursor.getColumnIndex("bookmark_percent"));
                String text = cursor.getString(cursor.getColumnIndex("bookmark_text"));
                int addTime = cursor.getInt(cursor.getColumnIndex("bookmark_add_time"));
                BookmarkItem item = new BookmarkItem(sectionNo, percent, text, addTime);
                bookmarkItems.add(item);
            }
        }
        dbConnection2.close(cursor);
        return bookmarkItems;
    }

    /**
     * Returns {section, percent} as a boxed Integer and Float, both 0 when no record exists;
     * callers cast each element accordingly.
     */
    public Object[] getEpubReadRecord(DbConnection2 dbConnection2, int bookId, int memberId) {

        int section = 0;
        float percent = 0;
        Cursor cursor = dbConnection2.query("epub_read_record",
                new String[]{"read_record_section_no", "read_record_percent"},
                "read_record_book_id =? AND read_record_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            section = cursor.getInt(cursor.getColumnIndex("read_record_section_no"));
            percent = cursor.getFloat(cursor.getColumnIndex("read_record_percent"));
        }
        dbConnection2.close(cursor);
        return new Object[]{section, percent};
    }

    public void deleteEpubReadRecord(DbConnection2 dbConnection2, int bookId, int memberId) {
        dbConnection2.delete(
                "epub_read_record",
                "read_record_book_id =? AND read_record_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}
        );
    }

    public void deleteBookMenu(DbConnection2 dbConnection2, int id) {
        dbConnection2.delete("book_menu",
                "menu_book_id =?",
                new String[]{String.valueOf(id)});
    }

    public void deleteBookLinkSettings(DbConnection2 dbConnection2, int bookId) {

        dbConnection2.delete("book_link_setting",
                "link_book_id =?",
                new String[]{String.valueOf(bookId)});
    }

    public void deleteBookLinks(DbConnection2 dbConnection2, int bookId) {
        dbConnection2.delete("book_link",
                "link_book_id =?",
                new String[]{String.valueOf(bookId)});
    }

    public void deleteMediaList(DbConnection2 dbConnection2, int bookId) {

        dbConnection2.delete("media_list",
                "media_book_id =?",
                new String[]{String.valueOf(bookId)});
    }

    /**
     * Sets media_file_state for one media of a book, whatever its media type.
     */
    public void updateMediaState(DbConnection2 dbConnection2, int status, int bookId, int mediaId) {

        ContentValues values = new ContentValues();
        values.put("media_file_state", status);
        dbConnection2.update("media_list", values,
                "media_book_id =? AND media_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(mediaId)});
    }

    /**
     * Only type 2 media are considered. It returns 0 both for a missing media and for a stored
     * state of 0.
     */
    public int getMediaFileState(DbConnection2 dbConnection2, int bookId, int mediaId) {
        int state = 0;
        Cursor cursor = dbConnection2.query("media_list", new String[]{"media_file_state"}
                , "media_type = 2 AND media_id =? AND media_book_id =?",
                new String[]{String.valueOf(mediaId), String.valueOf(bookId)},
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            state = cursor.getInt(cursor.getColumnIndex("media_file_state"));
        }
        dbConnection2.close(cursor);
        return state;
    }

    /**
     * Shortcut that sets book_update_status to 1 for every listed book.
     */
    public void markBooksUpdated(DbConnection2 dbConnection2, ArrayList<Integer> ids) {
        getInstance().updateBooksUpdateStatus(dbConnection2, ids, 1);
    }

    /**
     * The id condition is written into the text, not bound: ids [5, 8] update rows matching
     * '(book_id = 5 OR book_id = 8)'. An empty list produces an empty condition string.
     */
    public void updateBooksUpdateStatus(DbConnection2 dbConnection2, ArrayList<Integer> ids, int status) {
        String condition = buildIdCondition(ids, "book_id");
        ContentValues values = new ContentValues();
        values.put("book_update_status", status);
        dbConnection2.update("book_info", values, condition, null);
    }

    /**
     * Returns the page numbers of all page bookmarks for the book and member, in no requested
     * order.
     */
    public ArrayList<Integer> queryBookmarkPages(DbConnection2 dbConnection2, int bookId, int memberId) {
        ArrayList<Integer> pages = new ArrayList<>();
        Cursor cursor = dbConnection2.query("bookmark",
                new String[]{"bookmark_book_page"},
                "bookmark_book_id =? AND bookmark_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(memberId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("bookmark_book_page"));
                pages.add(page);
            }
        }
        dbConnection2.close(cursor);
        return pages;
    }

    /**
     * Resets book_update_time to 0 for the listed books, using the same inline condition.
     */
    public void updateBooksUpdateTime(DbConnection2 dbConnection2, ArrayList<Integer> ids) {
        String condition = buildIdCondition(ids, "book_id");
        ContentValues values = new ContentValues();
        values.put("book_update_time", 0);
        dbConnection2.update("book_info", values, condition, null);
    }

    /**
     * True only when the book has file rows and none of type 15 is still at status 0.
     */
    public boolean isType15Downloaded(DbConnection2 dbConnection2, int id) {
        if (countBookFiles(dbConnection2, id) == 0) {
            return false;
        }
        Cursor cursor = dbConnection2.query("file_info", new String[]{"file_page_no"},
                "file_book_id =? AND file_type = 15 AND file_download_status = 0",
                new String[]{String.valueOf(id)},
                null, null, null);
        // Starts at -1 so that a null cursor gives false, the same answer as a book with no rows.
        int size = -1;
        if (cursor != null) {
            size = cursor.getCount();
        }
        dbConnection2.close(cursor);
        return size == 0;
    }

    /**
     * Sums file_size for the id over types 4, 6, 7, 8, 21, 22, 26 and 27, whatever their status.
     * Types 5 (written with size 0) and 23 are not counted. The aggregate returns a single row,
     * which the loop reads.
     */
    public long getTotalFileSize(DbConnection2 dbConnection2, int bookId) {

        final String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = "
                + String.valueOf(6) + " OR file_type = "
                + String.valueOf(7) + " OR file_type = "
                + String.valueOf(8) + " OR file_type = "
                + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + " OR file_type = "
                + String.valueOf(26) + " OR file_type = "
                + String.valueOf(27) + ")";

        long total = 0;
        Cursor sumCursor = dbConnection2.rawQuery(sql, new String[]{String.valueOf(bookId)});
        if (sumCursor != null) {
            while (sumCursor.moveToNext()) {
                total = sumCursor.getLong(sumCursor.getColumnIndex("file_size"));
            }
        }
        dbConnection2.close(sumCursor);
        return total;
    }

    /**
     * Same sum, restricted to rows with file_download_status 1, the value updateFileDownloadStatus
     * sets. Together with getTotalFileSize it gives downloaded versus total bytes.
     */
    public long getDownloadedFileSize(DbConnection2 dbConnection2, int bookId) {

        final String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = "
                + String.valueOf(6) + " OR file_type = "
                + String.valueOf(7) + " OR file_type = "
                + String.valueOf(8) + " OR file_type = "
                + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + " OR file_type = "
                + String.valueOf(26) + " OR file_type = "
                + String.valueOf(27) + ")";

        long total = 0;
        Cursor sumCursor = dbConnection2.rawQuery(sql, new String[]{String.valueOf(bookId), String.valueOf(1)});
        if (sumCursor != null) {
            while (sumCursor.moveToNext()) {
                total = sumCursor.getLong(sumCursor.getColumnIndex("file_size"));
            }
        }
        dbConnection2.close(sumCursor);
        return total;
    }

    public void updateBookUpdateStatus(DbConnection2 dbConnection2, int bookId, int status) {
        String[] values = {String.valueOf(bookId)};
        ContentValues v = new ContentValues();
        v.put("book_update_status", status);
        dbConnection2.update("book_info", v, "book_id =?", values);
    }

    public void updateCourseStatus(DbConnection2 dbConnection2, int courseId, int status) {
        String[] values = {String.valueOf(courseId)};
        ContentValues v = new ContentValues();
        v.put("course_update_status", status);
        dbConnection2.update("course_info", v, "course_id =?", values);
    }

    /**
     * A download state other than 0 or 1 is treated as a course and sets course_update_status;
     * states 0 and 1 set book_update_status. Either way the value written is 1.
     */
    public void updateBookStatus(DbConnection2 dbConnection2, BookItem bookItem) {
        if (bookItem.downloadState != 0 && bookItem.downloadState != 1) {
            getInstance().updateCourseStatus(dbConnection2, bookItem.id, 1);
        } else {
            getInstance().updateBookUpdateStatus(dbConnection2, bookItem.id, 1);
        }
    }

    /**
     * Joins the book's auth timestamp with the parser value for one page. The inner join yields no
     * row when either side is missing, and the result is then {-1, 0}.
     */
    public Long[] getReadAuthAndParserValue(DbConnection2 dbConnection2, int bookId, int index) {

        final String sql = "SELECT book_info.read_auth_ts,parser_encrypt_info.parser_value" +
                " FROM book_info INNER JOIN parser_encrypt_info" +
                " ON book_info.book_id = parser_encrypt_info.parser_book_id" +
                " WHERE parser_book_id =? AND parser_page_no =?";

        long reauthTs = -1;
        long parserValue = 0;
        Cursor cursor = dbConnection2.rawQuery(sql,
                new String[]{String.valueOf(bookId), String.valueOf(index)}
        );
        if (cursor != null && cursor.moveToNext()) {
            reauthTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));
            // The parser value is read with getInt and widened to long.
            parserValue = cursor.getInt(cursor.getColumnIndex("parser_value"));
        }
        dbConnection2.close(cursor);
        return new Long[]{reauthTs, parserValue};
    }

    /**
     * Replaces the row by a delete followed by an insert, so columns that buildBookValues omits
     * are not carried over from the old row. A null info writes nothing.
     */
    public void saveBookInfo(DbConnection2 dbConnection2, BookInfo info) {
        if (info != null) {
            dbConnection2.delete("book_info", "book_id =?", new String[]{String.valueOf(info.bookId)});
            dbConnection2.insert("book_info", "book_id", buildBookValues(info));
        }
    }

    public void updateReadAuthTs(DbConnection2 dbConnection2, int bookId, long ts) {
        String[] values = {String.valueOf(bookId)};
        ContentValues v = new ContentValues();
        v.put("read_auth_ts", ts);
        dbConnection2.update("book_info", v, "book_id =?", values);
    }

    public void updateBookUpdateTime(DbConnection2 dbConnection2, int bookId, long updateTime) {
        String[] values = {String.valueOf(bookId)};
        ContentValues v = new ContentValues();
        v.put("book_update_time", updateTime);
        dbConnection2.update("book_info", v, "book_id =?", values);
    }

    /**
     * Marks every type 2 media of the book not in state 3 as state 4. queryBookFiles keeps the
     * type 8 and 23 rows only for media in state 4.
     */
    public void markMediaPending(DbConnection2 dbConnection2, int bookId) {
        ContentValues v = new ContentValues();
        v.put("media_file_state", 4);
        dbConnection2.update("media_list", v,
                "media_book_id =? AND media_type = 2 AND media_file_state <> 3",
                new String[]{String.valueOf(bookId)});
    }

    /**
     * Same selection as markMediaPending, moved to state 2 instead.
     */
    public void markMediaWaiting(DbConnection2 dbConnection2, int bookId) {
        ContentValues v = new ContentValues();
        v.put("media_file_state", 2);
        dbConnection2.update("media_list", v,
                "media_book_id =? AND media_type = 2 AND media_file_state <> 3",
                new String[]{String.valueOf(bookId)});
    }

    /**
     * Marks one file row as downloaded (status 1). A row changes only when book, type, page, size
     * and media id all equal the task's values.
     */
    public void updateFileDownloadStatus(DbConnection2 dbConnection2, PageTask task) {
        ContentValues v = new ContentValues();
        v.put("file_download_status", 1);
        dbConnection2.update("file_info", v,
                "file_book_id =? AND file_type =? AND file_page_no =? AND file_size =? AND file_media_id =?"
                , new String[]{String.valueOf(task.bookId), String.valueOf(task.type), String.valueOf(task.pageNo), String.valueOf(task.fileSize), String.valueOf(task.mediaId)});
    }

    /**
     * Sets every file of the given type back to status 0 for the book, which makes those files
     * match the status-0 queries again.
     */
    public void resetFileDownloadStatus(DbConnection2 dbConnection2, int bookId, int fileType) {
        ContentValues v = new ContentValues();
        v.put("file_download_status", 0);
        dbConnection2.update("file_info", v, "file_book_id =? AND file_type =?",
                new String[]{String.valueOf(bookId), String.valueOf(fileType)});
    }

    public void deleteCourseMenus(DbConnection2 dbConnection2, int courseId) {
        dbConnection2.delete("course_menu",
                "course_id =?",
                new String[]{String.valueOf(courseId)});
    }

    public void updateCourseUpdateTime(DbConnection2 dbConnection2, int courseId, long courseChangeTime) {
        String[] values = {String.valueOf(courseId)};
        ContentValues v = new ContentValues();
        v.put("course_update_time", courseChangeTime);
        dbConnection2.update("course_info", v,
                "course_id =?",
                values);
    }

    /**
     * Returns all file rows tied to one media, sorted by page and then type.
     */
    public ArrayList<PageTask> queryFilesByMedia(DbConnection2 dbConnection2, int bookId, int mediaId) {
        ArrayList<PageTask> fileInfoList = new ArrayList<>();
        Cursor cursor = dbConnection2.query("file_info",
                null,
                "file_book_id =? AND file_media_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(mediaId)},
                null, null, "file_page_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                fileInfoList.add(readFileInfo(dbConnection2, cursor, bookId, 0));
            }
        }
        dbConnection2.close(cursor);
        return fileInfoList;
    }

    /**
     * True when no type 13 page row of the book is still at status 0. There is no file-count check
     * here, unlike in isType15Downloaded, so a book with no rows also returns true. A null cursor
     * returns false.
     */
    public boolean isType13Downloaded(DbConnection2 dbConnection2, int bookId) {
        Cursor c = dbConnection2.query(
                "file_info",
                new String[]{"file_page_no"},
                "file_book_id =? AND file_type = 13 AND file_download_status = 0",
                new String[]{String.valueOf(bookId)},
                null, null, null);

        int count = -1;
        if (c != null) {
            count = c.getCount();
        }
        dbConnection2.close(c);

        return count == 0;
    }

    /**
     * True when the book has rows and none is left at status 0, leaving out types 13, -1, 24, 102
     * and 11. A null cursor gives false.
     */
    public boolean isAllFilesDownloaded(DbConnection2 dbConnection2, int bookId) {
        if (countBookFiles(dbConnection2, bookId) == 0) {
            return false;
        }

        Cursor c = dbConnection2.query(
                "file_info",
                new String[]{"file_page_no"},
                "file_book_id =? AND file_type <> 13 AND file_type <> -1 AND file_type <> 24 AND file_type <> 102 AND file_type <> 11 AND file_download_status = 0",
                new String[]{String.valueOf(bookId)},
                null, null, null);

        int count = -1;
        if (c != null) {
            count = c.getCount();
        }
        dbConnection2.close(c);

        return count == 0;
    }

    /**
     * Sums downloaded bytes (status 1) over the lesson main-file types 21, 22, 26 and 27 only.
     */
    public long getDownloadedMediaSize(DbConnection2 dbConnection2, int courseId) {

        final String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(21)
                + " OR file_type = " + String.valueOf(22)
                + " OR file_type = " + String.valueOf(26)
                + " OR file_type = " + String.valueOf(27) + ")";

        long total = 0;
        Cursor sumCursor = dbConnection2.rawQuery(sql, new String[]{String.valueOf(courseId), String.valueOf(1)});
        if (sumCursor != null) {
            while (sumCursor.moveToNext()) {
                total = sumCursor.getLong(sumCursor.getColumnIndex("file_size"));
            }
        }
        dbConnection2.close(sumCursor);
        return total;
    }

    /**
     * Sums total bytes over the same lesson types, regardless of status.
     */
    public long getMediaTotalSize(DbConnection2 dbConnection2, int courseId) {
        final String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(21)
                + " OR file_type = " + String.valueOf(22)
                + " OR file_type = " + String.valueOf(26)
                + " OR file_type = " + String.valueOf(27) + ")";

        long total = 0;
        Cursor sumCursor = dbConnection2.rawQuery(sql, new String[]{String.valueOf(courseId)});
        if (sumCursor != null) {
            while (sumCursor.moveToNext()) {
                total = sumCursor.getLong(sumCursor.getColumnIndex("file_size"));
            }
        }
        dbConnection2.close(sumCursor);
        return total;
    }

    /**
     * Inserts a new read record on every call. getLastReadLesson and getCourseReadProgress pick
     * the newest one by last_read_time.
     */
    public void updateCourseReadRecord(DbConnection2 dbConnection2, int courseId, int memberId, int sequence, int currentPosition, long currTime) {
        ContentValues values = new ContentValues();
        values.put("course_id", courseId);
        values.put("member_id", memberId);
        values.put("lesson_no", sequence);
        values.put("position", currentPosition);
        values.put("last_read_time", currTime);
        dbConnection2.insert("course_read_record", "course_id", values);
    }

    /**
     * Sets lesson_file_status for one lesson, addressed by course and lesson number.
     */
    public void updateLessonStatus(DbConnection2 dbConnection2, int state, int courseId, int lessonNo) {

        String[] values = {String.valueOf(courseId), String.valueOf(lessonNo)};

        ContentValues v = new ContentValues();
        v.put("lesson_file_status", state);
        dbConnection2.update("lesson_info", v,
                "lesson_course_id =? AND lesson_no =?",
                values);

    }

    /**
     * Across all courses, moves lessons in status 1 to status 4.
     */
    public void resetLessonDownloadStatus(DbConnection2 dbConnection2) {
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", 4);
        dbConnection2.update("lesson_info", v, "lesson_file_status =?", new String[]{String.valueOf(1)});
    }

    /**
     * Moves every lesson of the course that is not in status 3 to status 4.
     */
    public void updateLessonsUnfinished(DbConnection2 dbConnection2, int courseId) {
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", 4);
        dbConnection2.update("lesson_info", v,
                "lesson_course_id =? AND lesson_file_status <> 3",
                new String[]{String.valueOf(courseId)});
    }

    /**
     * Builds lesson models in lesson-number order.
     */
    private ArrayList<MediaInfo> queryLessons(DbConnection2 dbConnection2, int courseId) {
        SparseArray<Integer> clArray;
        ArrayList<MediaInfo> lessons = new ArrayList<>();
        // Saved playback positions are looked up by lesson number. Without a user the map stays
        // empty, so every position is 0.
        if (VVPApplication.instance.user != null) {
            clArray = getInstance().getReadPositions(dbConnection2, courseId, VVPApplication.instance.user.id);
        } else {
            clArray = new SparseArray<>();
        }
        Cursor lessonCursor = dbConnection2.query("lesson_info",
                new String[]{
                        "lesson_id",
                        "lesson_course_type",
                        "lesson_no",
                        "lesson_name",
                        "lesson_file_url",
                        "lesson_subtitle_url",
                        "lesson_has_subtitle",
                        "lesson_duration",
                        "lesson_size",
                        "lesson_width",
                        "lesson_height",
                        "lesson_file_download_progress",
                        "lesson_file_status",
                        "lesson_e_video_id",
                        "lesson_e_video_service_id",
                        "lesson_video_image_url"
                },
                "lesson_course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null,
                "lesson_no"
        );

        if (lessonCursor != null) {
            while (lessonCursor.moveToNext()) {
                int lessonId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_id"));
                int lessonType = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_course_type"));
                int lessonNo = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_no"));
                String lessonName = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_name"));
                // A name is decoded only when StringUtil.shouldDecode accepts it; otherwise it is
                // used as stored.
                if (StringUtil.shouldDecode(lessonName)) {
                    lessonName = StringUtil.decode(lessonName);
                }
                String url = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_file_url"));
                String subtitleUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_subtitle_url"));
                int hasSubtitle = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_has_subtitle"));
                int duration = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_duration"));
                long fileSize = lessonCursor.getLong(lessonCursor.getColumnIndex("lesson_size"));
                int fileDownloadprogress = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_file_download_progress"));
                int fileState = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_file_status"));
                int width = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_width"));
                int height = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_height"));
                int staticServiceId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_e_video_service_id"));
                String eVideoId = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_e_video_id"));
                String videoImageUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_video_image_url"));

                Integer ol = clArray.get(lessonNo);
                int position = ol == null ? 0 : ol.intValue();

                // The lesson's video tracks are loaded every time. When there is a first track,
                // its width and bitrate select the matching VideoSource; otherwise the source
                // stays null.
                ArrayList<VideoTrack> videoTrackList = VideoTrackDao.getInstance().queryVideoTracks(dbConnection2, courseId, staticServiceId, eVideoId);
                VideoTrack video = VideoTrack.first((List) videoTrackList);
                VideoSource videoSource = null;
                if (video != null) {
                    videoSource = VideoSourceDao.getInstance().find(dbConnection2, courseId, eVideoId, video.width, video.bitrate);
                }

                MediaInfo li = new MediaInfo(lessonId, courseId, lessonType, lessonNo, lessonName,
                        url, subtitleUrl, hasSubtitle, duration, fileSize,
                        fileDownloadprogress, fileState, position, 0,
                        width, height, staticServiceId, eVideoId, videoTrackList, videoSource,
                        videoImageUrl);

                lessons.add(li);
            }

        }
        dbConnection2.close(lessonCursor);
        return lessons;
    }

    public void deleteLessons(DbConnection2 dbConnection2, int courseId) {
        dbConnection2.delete("lesson_info",
                "lesson_course_id =?",
                new String[]{String.valueOf(courseId)});
    }

    /**
     * Moves lessons of the course from status cond to state.
     */
    public void updateStatusRelationLessons(DbConnection2 dbConnection2, int state, int courseId, int cond) {

        String[] values = {String.valueOf(courseId), String.valueOf(cond)};
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", state);
        dbConnection2.update("lesson_info", v, "lesson_course_id =? AND lesson_file_status =?",
                values);
    }

    /**
     * AND binds tighter than OR, so the condition reads: type 2 lessons not in status 3, or type 3
     * lessons in status 1. Both groups move to status 4.
     */
    public void updateLessonsMixedStatus(DbConnection2 dbConnection2, int courseId) {
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", 4);
        dbConnection2.update("lesson_info", v,
                "lesson_course_id =? AND (lesson_course_type = 2 AND lesson_file_status <> 3 OR lesson_course_type = 3 AND lesson_file_status = 1)",
                new String[]{String.valueOf(courseId)});
    }

    /**
     * Two updates on disjoint lesson types, so their order does not matter. Type 2 lessons in
     * status 1 move to 4, then type 3 lessons in status 1 or 4 move to 2. The shared ContentValues
     * is cleared between the two.
     */
    public void updateLessonsStatusByType(DbConnection2 dbConnection2, int courseId) {
        String[] values = {String.valueOf(courseId)};
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", 4);
        dbConnection2.update("lesson_info", v, "lesson_course_id =? AND lesson_course_type = 2 AND lesson_file_status = 1", values);
        v.clear();
        v.put("lesson_file_status", 2);
        dbConnection2.update("lesson_info", v,
                "lesson_course_id =? AND lesson_course_type = 3 AND (lesson_file_status = 1 OR lesson_file_status = 4)",
                values);
    }

    /**
     * Empties the same 21 tables that deleteBookData trims for one id, for every book, course and
     * member.
     */
    public void clearBookData(DbConnection2 dbConnection2) {

        String[] table = {
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "lesson_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info",
                "question",
                "check_status",
                "answer",
                "member_answer",
                "epubx_compute_record"
        };

        clearTables(dbConnection2, table);
    }

    /**
     * Updates only the columns in buildBookUpdateValues; when no row exists for the id, nothing is
     * written.
     */
    public void saveBook(DbConnection2 dbConnection2, BookInfo info) {
        if (info != null) {
            String[] values = {String.valueOf(info.bookId)};
            dbConnection2.update("book_info", buildBookUpdateValues(info), "book_id =?", values);
        }
    }

    /**
     * ViewerLocation fields are stored under menu column names: sortIndex as node_level, pageIndex
     * as node_order, partId as node_type, typeId as lesson_id and groupId as lesson_no.
     * queryCourseMenus passes these columns back into the constructor in the same order.
     */
    public void saveCourseMenus(DbConnection2 dbConnection2, ArrayList<ViewerLocation> list) {
        if (list != null && !list.isEmpty()) {
            ContentValues v = new ContentValues();
            for (int i = 0, len = list.size(); i < len; i++) {
                ViewerLocation vl = list.get(i);
                v.clear();
                v.put("course_id", vl.bookId);
                v.put("parent_node_id", vl.parentId);
                v.put("node_id", vl.id);
                v.put("menu_node_name", vl.name);
                v.put("node_level", vl.sortIndex);
                v.put("node_order", vl.pageIndex);
                v.put("node_type", vl.partId);
                v.put("lesson_id", vl.typeId);
                v.put("lesson_no", vl.groupId);
                dbConnection2.insert("course_menu", "course_id", v);
            }
        }
    }

    /**
     * Reads the course's menu nodes ordered by node_order.
     */
    private ArrayList<ViewerLocation> queryCourseMenus(DbConnection2 dbConnection2, int courseId) {
        ArrayList<ViewerLocation> list = new ArrayList<>();
        Cursor cursor = dbConnection2.query("course_menu",
                new String[]{"course_id", "parent_node_id", "node_id", "menu_node_name", "node_level", "node_order", "node_type", "lesson_id", "lesson_no"},
                "course_id =?",
                new String[]{String.valueOf(courseId)},
                null, null,
                "node_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int parentId = cursor.getInt(cursor.getColumnIndex("parent_node_id"));
                int nodeId = cursor.getInt(cursor.getColumnIndex("node_id"));
                String title = cursor.getString(cursor.getColumnIndex("menu_node_name"));
                int level = cursor.getInt(cursor.getColumnIndex("node_level"));
                int order = cursor.getInt(cursor.getColumnIndex("node_order"));
                int type = cursor.getInt(cursor.getColumnIndex("node_type"));
                int lessonId = cursor.getInt(cursor.getColumnIndex("lesson_id"));
                int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                ViewerLocation vl = new ViewerLocation(courseId, parentId, nodeId, title, level, order, type, lessonId, lessonNo);
                list.add(vl);
            }
        }
        dbConnection2.close(cursor);
        // The flat list is passed to TreeUtil.linkTree only after the cursor is closed and every
        // row has been read.
        TreeUtil.linkTree(list);
        return list;
    }

    /**
     * Replaces the course row by a delete followed by an insert. course_update_time and
     * course_update_status are not written here, so they are not carried over from the old row.
     */
    public void saveCourse(DbConnection2 dbConnection2, BookCatalog catalog) {
        if (catalog != null) {
            dbConnection2.delete("course_info", "course_id =?", new String[]{String.valueOf(catalog.id)});
            ContentValues values = new ContentValues();
            values.put("course_id", catalog.id);
            values.put("course_type", catalog.type);
            values.put("course_name", catalog.name);
            values.put("course_author", catalog.author);
            values.put("course_cover_url", catalog.coverUrl);
            values.put("course_media_url", catalog.mediaUrl);
            values.put("course_size", catalog.size);
            values.put("course_trial", catalog.trial);
            values.put("course_lesson_count", catalog.lessonCount);

            dbConnection2.insert("course_info", "course_id", values);
        }
    }

    /**
     * Stores lessons with each MediaInfo field mapped to the lesson column shown; download
     * progress always starts at 0. Nothing is deleted first; deleteLessons clears old rows.
     */
    public void saveLessons(DbConnection2 dbConnection2, ArrayList<MediaInfo> lessons) {
        if (lessons != null && !lessons.isEmpty()) {
            ContentValues values = new ContentValues();
            for (int i = 0, len = lessons.size(); i < len; i++) {
                MediaInfo mediaInfo = lessons.get(i);
                values.clear();
                values.put("lesson_id", mediaInfo.bookId);
                values.put("lesson_course_id", mediaInfo.trackIndex);
                values.put("lesson_course_type", mediaInfo.rowIndex);
                values.put("lesson_no", mediaInfo.colIndex);
                values.put("lesson_name", mediaInfo.title);
                values.put("lesson_file_url", mediaInfo.cover);
                values.put("lesson_subtitle_url", mediaInfo.description);
                values.put("lesson_has_subtitle", mediaInfo.status);
                values.put("lesson_duration", mediaInfo.type);
                values.put("lesson_size", mediaInfo.duration);
                values.put("lesson_file_download_progress", 0);
                values.put("lesson_file_status", mediaInfo.height);
                values.put("lesson_width", mediaInfo.startPage);
                values.put("lesson_height", mediaInfo.endPage);
                values.put("lesson_e_video_id", mediaInfo.extra);
                values.put("lesson_e_video_service_id", mediaInfo.pageNo);
                values.put("lesson_video_image_url", mediaInfo.resourcePath);

                dbConnection2.insert("lesson_info", "lesson_id", values);
            }
        }
    }

    /**
     * Moves lessons of the course in status 1 or 4 to status 2.
     */
    public void updateLessonStatusPending(DbConnection2 dbConnection2, int courseId) {
        ContentValues v = new ContentValues();
        v.put("lesson_file_status", 2);
        dbConnection2.update("lesson_info", v,
                "lesson_course_id =? AND (lesson_file_status = 1 OR lesson_file_status = 4)",
                new String[]{String.valueOf(courseId)});
    }

    /**
     * Returns the lesson number of the newest read record for the course and member, or 1 when
     * there is none.
     */
    private int getLastReadLesson(DbConnection2 dbConnection2, int courseId, int memberId) {
        Cursor cursor = dbConnection2.query("course_read_record", new String[]{"lesson_no"},
                "course_id =? AND member_id =?",
                new String[]{String.valueOf(courseId), String.valueOf(memberId)},
                null, null, "last_read_time DESC ");
        int lessonNo = cursor != null && cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("lesson_no")) : 1;
        dbConnection2.close(cursor);
        return lessonNo;
    }

    /**
     * 课时序号 -> 播放位置
     */
    private SparseArray<Integer> getReadPositions(DbConnection2 dbConnection2, int courseId, int memberId) {
        // Maps lesson number to saved playback position, from read records read newest first.
        SparseArray<Integer> positions = new SparseArray<>();
        Cursor cursor = dbConnection2.query("course_read_record", new String[]{"lesson_no", "position"},
                "course_id =? AND member_id =?",
                new String[]{String.valueOf(courseId), String.valueOf(memberId)},
                null, null, "last_read_time DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                positions.put(cursor.getInt(cursor.getColumnIndex("lesson_no")),
                        cursor.getInt(cursor.getColumnIndex("position")));
            }
        }
        dbConnection2.close(cursor);
        return positions;
    }

    /**
     * 获取课程的阅读进度
     *
     * @return Object[]{lesson_no, 进度}
     */
    Object[] getCourseReadProgress(DbConnection2 dbConnection2, int courseId, int memberId) {
        // Takes the newest read record that has a matching lesson row and returns {lesson number,
        // position / duration}. With no record the lesson number is 0.
        int lessonNo;
        float per = 0;
        final String sql = "SELECT course_read_record.lesson_no,position,lesson_duration" +
                " FROM lesson_info INNER JOIN course_read_record" +
                " ON lesson_info.lesson_course_id = course_read_record.course_id" +
                " AND lesson_info.lesson_no = course_read_record.lesson_no" +
                " WHERE course_id =? AND member_id =? ORDER BY last_read_time DESC ";
        Cursor cursor = dbConnection2.rawQuery(sql, new String[]{String.valueOf(courseId), String.valueOf(memberId)});
        if (cursor != null && cursor.moveToNext()) {
            lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
            int position = cursor.getInt(cursor.getColumnIndex("position"));
            int lessonDuration = cursor.getInt(cursor.getColumnIndex("lesson_duration"));
            // A duration of 0 leaves the ratio at 0 instead of dividing by zero. For example,
            // position 30 in a lesson of duration 120 gives 0.25.
            if (lessonDuration > 0) {
                per = position / (float) lessonDuration;
            }
        } else {
            lessonNo = 0;
        }
        dbConnection2.close(cursor);
        return new Object[]{lessonNo, per};
    }

    /**
     * Stores a lesson's download progress value as given.
     */
    public void updateLessonProgress(DbConnection2 dbConnection2, int courseId, int index, int progress) {

        String[] values = {String.valueOf(courseId), String.valueOf(index)};

        ContentValues v = new ContentValues();
        v.put("lesson_file_download_progress", progress);
        dbConnection2.update("lesson_info", v,
                "lesson_course_id =? AND lesson_no =?",
                values);

    }

    /**
     * Deletes the read records for one lesson of the course and member; deleteCourseReadRecord
     * removes the records for every lesson.
     */
    public void deleteReadRecord(DbConnection2 dbConnection2, int courseId, int memberId, int lessonNo) {

        final String whereClause = "course_id =? AND member_id =? AND lesson_no =?";
        final String[] whereArgs = {String.valueOf(courseId), String.valueOf(memberId), String.valueOf(lessonNo)};
        dbConnection2.delete("course_read_record", whereClause, whereArgs);

    }

    public void deleteCourseReadRecord(DbConnection2 dbConnection2, int courseId, int memberId) {

        final String whereClause = "course_id =? AND member_id =?";
        final String[] whereArgs = {String.valueOf(courseId), String.valueOf(memberId)};
        dbConnection2.delete("course_read_record", whereClause, whereArgs);
    }

    /**
     * Returns the ids of all stored books whose book_type equals type.
     */
    public ArrayList<Integer> queryBookIdsByType(DbConnection2 dbConnection2, int type) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = dbConnection2.query("book_info",
                new String[]{"book_id"},
                "book_type =?",
                new String[]{String.valueOf(type)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("book_id"));
                ids.add(id);
            }
        }
        dbConnection2.close(cursor);
        return ids;
    }
}
