/*
 * Tests the app's local SQLite storage under Robolectric by writing through the repository and DAO
 * singletons and reading back through their own query methods. Every test gets both connections
 * opened in open() and released in close(), so each DAO call receives the connection it takes: c
 * for shelf and read data, c2 for book info, page files, bookmarks and download rows, and both
 * when a book is saved. The book() and info() helpers give fixed field values that the assertions
 * refer back to, while count() checks row numbers directly in c2's tables. The two search tests
 * instead write a page index to files and read it through a separately opened SearchDatabase.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.db.DownloadInfoDao;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.search.PageSearchResult;
import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.search.db.SearchDao;
import com.bravano.vvportal.search.db.SearchDatabase;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The local-database jobs through the app's DAOs: each saves as the app saves and reads back as
 * the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    /**
     * Id of the signed-in member and owner of most rows; MEMBER + 1 and the guest id 0 serve as
     * other owners to show rows stay apart.
     */
    private static final int MEMBER = 9;

    private DbConnection c;
    private DbConnection2 c2;

    /**
     * Runs before each test, so no test opens a connection of its own except the search helper's
     * separate database.
     */
    @Before
    public void open() {
        c = DbConnectionManager.getInstance().openDatabase();
        c2 = DbConnectionManager2.getInstance().openDatabase();
    }

    @After
    public void close() {
        // Released in the reverse of the order open() took them.
        DbConnectionManager2.getInstance().closeDatabase();
        DbConnectionManager.getInstance().closeDatabase();
    }

    private static void signIn() {
        // Puts a member with id MEMBER into the application's global user, which loadDownloadInfo
        // reads since it is given no member id.
        VVPApplication.instance.user = new AppInfo(MEMBER, 1, 1, 0L, 0, "u9", "tok", "Ann", "ann", "", "", "", 1, 1, 1L);
    }

    // A book as ResponseParser builds it: identifier in name, title in itemTitle, update time in date.
    private static BookItem book(int id, String title, String intro, long date) {
        // The positional arguments come back, as bookIsSavedAndReadBack checks, with 3 as rank,
        // the cover string as tag, the intro as url, 10 as pageTotal and date as date; for id 7
        // the identifier is "ident7".
        return new BookItem(id, "ident" + id, 3, "co3", title, "Author", "(c)", 0, "cover" + id + ".png",
                1.5, 2.0, intro, 10, 0, 0, 0, date, 0L, 0L, 0.0, 2, 0, 0f, 0, null, false, "short");
    }

    private int count(String table, String column, int id) {
        // Table and column are joined into the SQL text, so only the fixed names of this class are
        // passed; the id is bound as a parameter. COUNT(*) always yields exactly one row, so
        // moveToFirst never lands on nothing, and a missing id gives 0.
        Cursor cursor = c2.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " =?",
                new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void bookIsSavedAndReadBack() {
        LocalDataRepository.getInstance().saveBook(c, c2, book(7, "Moon", "About the moon", 100));

        BookItem b = LocalDataRepository.getInstance().loadBookOnly(c, c2, 7);
        assertEquals("Moon", b.itemTitle);
        assertEquals("ident7", b.name);
        assertEquals(3, b.rank);
        assertEquals("cover7.png", b.tag);
        assertEquals("About the moon", b.url);
        assertEquals(10, b.pageTotal);
        assertEquals(100, b.date);
        // Id 8 was never saved, so the load returns null rather than an empty item.
        assertNull(LocalDataRepository.getInstance().loadBookOnly(c, c2, 8));
    }

    @Test
    public void anOlderCopyOfABookNeverReplacesTheStoredOneAndAnEmptyIntroKeepsTheStoredIntro() {
        LocalDataRepository repo = LocalDataRepository.getInstance();
        repo.saveBook(c, c2, book(7, "Moon", "About the moon", 200));
        // Update time 100 is older than the stored 200, so this save is dropped and the title
        // stays "Moon".
        repo.saveBook(c, c2, book(7, "Old moon", "Old intro", 100));
        assertEquals("Moon", repo.loadBookOnly(c, c2, 7).itemTitle);

        // Time 300 is newer and replaces the title, but its empty intro leaves the stored intro in
        // url.
        repo.saveBook(c, c2, book(7, "New moon", "", 300));
        BookItem b = repo.loadBookOnly(c, c2, 7);
        assertEquals("New moon", b.itemTitle);
        assertEquals("About the moon", b.url);
    }

    private static BookInfo info(int bookId, int pages) {
        // Page count is the second argument; 600 and 800 come back as width and height, "big.pdf"
        // as bigPdfUrl.
        return new BookInfo(bookId, pages, 1, 0L, 600, 800, 0, "", "", 0, 0, 0, 0, "font.ttf", "books/" + bookId,
                0, 0L, "big.zip", "big.pdf", "first.pdf", "pdf.map", "auth.key", "auth.map", 0, 0, 0, 0, 0, 0L, 0);
    }

    @Test
    public void bookInfoAndItsPageFilesAreSavedAndQueuedPerPage() {
        BookDao2 dao = BookDao2.getInstance();
        dao.saveBookInfo(c2, info(7, 3));
        // As PageLoader.saveProgress does: the stored info gives the file rows.
        BookInfo stored = dao.getBookInfo(c2, 7);
        assertEquals(3, stored.pageCount);
        assertEquals(600, stored.width);
        assertEquals("big.pdf", stored.bigPdfUrl);
        // The request's second argument, 0 here, is the format; the EPUB test passes 1 and gets
        // another file set.
        dao.saveBookFiles(c2, new BookRequest(7, 0, MEMBER, 0, 0, 0, 0, false, false, "", "", 0), stored);

        // As PageCache queues a PDF book: one page file per page, after the book-level files.
        ArrayList<PageTask> files = dao.queryBookFiles(c2, 7, 3, false, false);
        List<Integer> types = new ArrayList<>();
        for (PageTask t : files) types.add(t.type);
        // Four book-level rows come first, then one type-13 row per page, so 3 pages give 4 + 3 =
        // 7 rows.
        assertEquals(Arrays.asList(11, 15, 1, 12, 13, 13, 13), types);
        for (int i = 0; i < 3; i++) {
            // Rows 4 to 6 carry pages 1 to 3 in order, each pointing into the single big PDF.
            assertEquals(i + 1, files.get(4 + i).pageNo);
            assertEquals("big.pdf", files.get(4 + i).fileName);
        }
    }

    @Test
    public void resavingAnEpubsFilesReplacesThemWithItsThreeSpecialFiles() {
        BookDao2 dao = BookDao2.getInstance();
        dao.saveBookInfo(c2, info(7, 3));
        BookInfo stored = dao.getBookInfo(c2, 7);
        dao.saveBookFiles(c2, new BookRequest(7, 0, MEMBER, 0, 0, 0, 0, false, false, "", "", 0), stored);
        // The second save uses format 1 on the same book, replacing the seven rows the format-0
        // save wrote.
        dao.saveBookFiles(c2, new BookRequest(7, 1, MEMBER, 0, 0, 0, 0, false, false, "", "", 0), stored);

        ArrayList<PageTask> files = dao.queryFilesFiltered(c2, 7, false);
        List<Integer> types = new ArrayList<>();
        for (PageTask t : files) types.add(t.type);
        // The reader of format 1 (EPUB) skips 102 unless it asks for chapters only.
        assertEquals(Arrays.asList(101, 103), types);
        // Three rows stay in the table even though the filtered query hides one, so none of the
        // first save's rows remain.
        assertEquals(3, count("file_info", "file_book_id", 7));
    }

    @Test
    public void shelfIsReadNewestFirstWithTheReadBooksOnIt() {
        signIn();
        // All three books share update time 1, so only the shelf add times below decide the order.
        LocalDataRepository.getInstance().saveBooks(c, c2,
                new ArrayList<>(Arrays.asList(book(1, "One", "", 1), book(2, "Two", "", 1), book(3, "Three", "", 1))));
        BookShelfDao shelf = BookShelfDao.getInstance();
        ContentValues cv = new ContentValues();
        // Add times 100, 300 and 200 for books 1 to 3; the shelf is expected back in descending
        // add time.
        shelf.insertShelfItem(c, cv, MEMBER, 1, 1, 100, 0, 0);
        shelf.insertShelfItem(c, cv, MEMBER, 2, 1, 300, 0, 0);
        shelf.insertShelfItem(c, cv, MEMBER, 3, 1, 200, 0, 0);
        // Another member's row with the highest time, which must not reach this member's shelf.
        shelf.insertShelfItem(c, cv, MEMBER + 1, 1, 1, 999, 0, 0);
        // Read record for book 3, whose second value comes back as sortOrder.
        LocalDataRepository.getInstance().saveReadRecord(c, 3, 4);

        HashMap<String, ArrayList> data = ShelfLoader.getInstance().loadShelfAndRecords(c, c2, MEMBER);
        List<Integer> ids = new ArrayList<>();
        for (Object o : data.get("shelf")) ids.add(((Progress) o).progressItem.id);
        // Times 300, 200, 100 give books 2, 3, 1; the 999 row is absent.
        assertEquals(Arrays.asList(2, 3, 1), ids);

        ArrayList records = data.get("record");
        assertEquals(1, records.size());
        BookItem read = (BookItem) records.get(0);
        assertEquals(3, read.id);
        assertEquals(4, read.sortOrder);
    }

    @Test
    public void signingInTakesOverTheGuestShelfWithoutDoublingItemsTheMemberHas() {
        BookShelfDao shelf = BookShelfDao.getInstance();
        ContentValues cv = new ContentValues();
        // Member id 0 is the guest; the guest shelf holds books 1 and 2, and the member already
        // has book 2.
        shelf.insertShelfItem(c, cv, 0, 1, 1, 100, 0, 0);
        shelf.insertShelfItem(c, cv, 0, 2, 1, 200, 0, 0);
        shelf.insertShelfItem(c, cv, MEMBER, 2, 1, 300, 0, 0);

        // Signing in moves guest rows to the member: book 1 moves with its add time 100, while the
        // guest's copy of book 2 is dropped so the member's 300 is kept.
        BookDao.getInstance().onUserLogin(c, MEMBER);

        assertEquals(1, shelf.existsOnShelf(c, 1, 1, MEMBER));
        // Ordering by row id lists the surviving rows in insertion order: the moved book-1 row,
        // then the member's own book-2 row.
        Cursor cursor = c.rawQuery("SELECT add_time FROM book_shelf WHERE member_id =? ORDER BY id",
                new String[]{String.valueOf(MEMBER)});
        List<Long> times = new ArrayList<>();
        while (cursor.moveToNext()) times.add(cursor.getLong(0));
        cursor.close();
        assertEquals(Arrays.asList(100L, 300L), times);
    }

    @Test
    public void bookmarksAreKeptPerBookAndMember() {
        BookDao2 dao = BookDao2.getInstance();
        dao.saveBookmark(c2, 7, 3, MEMBER);
        dao.saveBookmark(c2, 7, 5, MEMBER);
        dao.saveBookmark(c2, 7, 4, MEMBER + 1);
        dao.saveBookmark(c2, 8, 6, MEMBER);

        // Pages come back in ascending order, leaving out the other member's page 4 and book 8's
        // page 6.
        assertEquals(Arrays.asList(3, 5), dao.queryBookmarkPages(c2, 7, MEMBER));
        dao.deleteBookmark(c2, 7, 3, MEMBER);
        assertEquals(Arrays.asList(5), dao.queryBookmarkPages(c2, 7, MEMBER));
    }

    @Test
    public void downloadInfoIsCreatedForTheMemberAndReadBack() {
        signIn();
        LocalDataRepository.getInstance().saveBook(c, c2, book(7, "Moon", "", 100));

        // No row exists yet, so one is made; the member id comes from the signed-in user and
        // bookName from the saved book's identifier.
        BookRequest made = DownloadInfoDao.getInstance().loadDownloadInfo(c2, c, 7, 0, true, true);
        assertEquals(MEMBER, made.memberId);
        assertEquals("ident7", made.bookName);

        BookRequest read = DownloadInfoDao.getInstance().queryInfo(c2, 7, MEMBER);
        assertEquals(7, read.bookId);
        assertTrue(read.isOffline);
        assertEquals(0, read.pdfStatus);
        // Rows are keyed by member as well as book, so another member gets null.
        assertNull(DownloadInfoDao.getInstance().queryInfo(c2, 7, MEMBER + 1));
    }

    @Test
    public void loadingDownloadInfoAgainReusesTheRowAndNeverClearsTheOfflineFlag() {
        signIn();
        LocalDataRepository.getInstance().saveBook(c, c2, book(7, "Moon", "", 100));
        DownloadInfoDao dao = DownloadInfoDao.getInstance();
        dao.loadDownloadInfo(c2, c, 7, 0, true, true);
        // Progress written between the loads shows whether the second load reads the existing row
        // or makes a new one.
        BookDao2.getInstance().updatePdfProgress(c2, 7, MEMBER, 40);

        // Both flags false this time; the offline flag stays set while selected follows this call.
        BookRequest again = dao.loadDownloadInfo(c2, c, 7, 0, false, false);
        assertTrue(again.isOffline);
        assertFalse(again.selected);
        assertEquals(40, again.pdfProgress);
        // Still one row for the book after two loads.
        assertEquals(1, count("download_info", "download_book_id", 7));
    }

    /**
     * A page with a MediaBox and two text items; only the first lists character boxes, the second
     * has c null.
     */
    private static final String PAGE_JSON = "{\"MediaBox\":\"0,0,600,800\",\"Content\":["
            + "{\"t\":\"Once upon\",\"c\":[{\"r\":\"1,1,9,9\",\"s\":\"1\"}]},{\"t\":\"a moonlit night\",\"c\":null}]}";

    private static int index(String json, int page) {
        // Indexes one page of book 7 into its JSON file and search database; returns 0 on success
        // and -1 for a page without a MediaBox.
        return PdfSearchHelper.buildContentIndex(json, FileCacheUtil.getSearchJsonFile(7, page),
                FileCacheUtil.getSearchContentDb(7), page, 7, "Moon");
    }

    // As BookToolbarFragment.search reads the book's search database.
    private static List<PageSearchResult> search(String word, int pageCount) {
        SearchDatabase database = new SearchDatabase(FileCacheUtil.getSearchContentDb(7).getAbsolutePath());
        try {
            // The database is closed in finally, so a failing search still releases it before the
            // next test opens it again.
            return SearchDao.getInstance().searchPages(database.openDb(DemoTool.getSearchData(7, "Moon")), word, pageCount);
        } finally {
            database.close();
        }
    }

    @Test
    public void anIndexedPageIsFoundByAWordOnIt() {
        // Storage is set mounted before indexing, since the index files are placed through
        // FileCacheUtil.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(0, index(PAGE_JSON, 2));

        List<PageSearchResult> found = search("moonlit", 3);
        assertEquals(1, found.size());
        PageSearchResult page = found.get(0);
        assertEquals(2, page.pageNo);
        // The page's text items are joined with no separator.
        assertEquals("Once upona moonlit night", page.text);
        // Range 1 covers the second item: it starts at 9, where the 9-character "Once upon" ends,
        // and ends at 23, the last index of the 24-character text, so the end is inclusive.
        assertEquals(9, page.ranges.get(1).start);
        assertEquals(23, page.ranges.get(1).end);
        assertTrue(search("sunlit", 3).isEmpty());
    }

    @Test
    public void searchStopsAtTheGivenPageAndAPageWithoutMediaBoxIsNotIndexed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a MediaBox the page is refused and no search database file is created at all.
        assertEquals(-1, index("{\"Content\":[{\"t\":\"moonlit\"}]}", 1));
        assertFalse(FileCacheUtil.getSearchContentDb(7).exists());

        assertEquals(0, index(PAGE_JSON, 5));
        // Page 5 is beyond a page count of 4 and so is not searched; with 5 it is found, so the
        // bound includes its last page.
        assertTrue(search("moonlit", 4).isEmpty());
        assertEquals(1, search("moonlit", 5).size());
    }

    // Each table deleteBookData names, with the column that holds the book id.
    private static final String[][] BOOK_TABLES = {
            {"download_info", "download_book_id"}, {"file_info", "file_book_id"}, {"book_link", "link_book_id"},
            {"book_link_setting", "link_book_id"}, {"book_menu", "menu_book_id"}, {"book_page_bgm", "bgm_book_id"},
            {"book_info", "book_id"}, {"media_list", "media_book_id"}, {"bookmark", "bookmark_book_id"},
            {"epub_bookmark", "bookmark_book_id"}, {"epub_read_record", "read_record_book_id"},
            {"course_info", "course_id"}, {"lesson_info", "lesson_course_id"}, {"course_menu", "course_id"},
            {"course_read_record", "course_id"}, {"parser_encrypt_info", "parser_book_id"}, {"question", "book_id"},
            {"check_status", "book_id"}, {"answer", "book_id"}, {"member_answer", "book_id"},
            {"epubx_compute_record", "compute_record_book_id"}};

    @Test
    public void deletingABooksDataEmptiesEveryTableOfItAndLeavesOtherBooks() {
        BookDao2 dao = BookDao2.getInstance();
        dao.saveBookInfo(c2, info(7, 2));
        dao.saveBookInfo(c2, info(8, 2));
        dao.saveBookFiles(c2, new BookRequest(7, 0, MEMBER, 0, 0, 0, 0, false, false, "", "", 0), dao.getBookInfo(c2, 7));
        dao.saveBookmark(c2, 7, 1, MEMBER);
        // Book 7's rows in several tables come from the DAOs themselves, the rest from the loop
        // below.
        dao.insertComputeRecord(c2, 7, 16, 1.5f, 0, false, "layout", 1L);
        ContentValues cv = new ContentValues();
        for (String[] t : BOOK_TABLES) {
            for (int id : new int[]{7, 8}) {
                // A bare row holding only the book id is added wherever the DAOs wrote none, so
                // every table ends up with exactly one row for book 8.
                if (count(t[0], t[1], id) == 0) {
                    cv.clear();
                    cv.put(t[1], id);
                    // The table name is the assertion message, so a failing insert names its
                    // table.
                    assertNotEquals(t[0], -1, c2.insert(t[0], t[1], cv));
                }
            }
        }

        dao.deleteBookData(c2, 7);

        for (String[] t : BOOK_TABLES) {
            assertEquals(t[0], 0, count(t[0], t[1], 7));
            // Book 8's single row in each table must survive book 7's delete.
            assertEquals(t[0], 1, count(t[0], t[1], 8));
        }
    }
}
