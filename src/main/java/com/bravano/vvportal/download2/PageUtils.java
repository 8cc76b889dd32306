/*
 * Static helpers that choose a page limit by the fromCache flag, slice a list of page entries, and
 * derive that flag from a book's stored checked and sellStatus values.
 */
package com.bravano.vvportal.download2;

import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.util2.ReadModeUtil;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageEntry;

import java.util.ArrayList;

/**
 * 分页加载辅助方法
 */
public class PageUtils {
    public static int pickPage(int cached, int normal, boolean fromCache) {
        // pickPage(3, 10, true) returns 10; with false it returns 3.
        return fromCache ? normal : cached;
    }

    public static int pageFromInfo(boolean fromCache, BookInfo entry) {
        // entry must not be null.
        return fromCache ? entry.freePage : entry.pageCount;
    }

    public static ArrayList<PageEntry> subPages(ArrayList<PageEntry> list, int index, int count) {
        ArrayList<PageEntry> page = new ArrayList<>();
        // Returns entries from index up to count, exclusive; when the two are equal it returns the
        // single entry at index. (list, 2, 5) gives entries 2, 3 and 4, and (list, 3, 3) gives
        // entry 3.
        if (index == count) {
            PageEntry item = list.get(index);
            page.add(item);
        } else {
            for (int i = index; i < count; i++) {
                PageEntry item = list.get(i);
                page.add(item);
            }
        }
        return page;
    }

    public static boolean isPageReady(DbConnection dbConn, DbConnection2 dbConn2, BookRequest request) {
        // The flag comes from the stored book's checked and sellStatus values.
        BookItem item = LocalDataRepository.getInstance().loadBookWithAll(dbConn, dbConn2, request.bookId);
        return ReadModeUtil.shouldUseSpecialMode(item.checked, item.sellStatus);
    }
}
