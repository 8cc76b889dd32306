/*
 * Runs the page search. A lazily created singleton queries the t_content table through a
 * SearchDbAccess and turns each matching row into a PageSearchResult with its row ranges parsed.
 */
package com.bravano.vvportal.search.db;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

import com.bravano.vvportal.search.PageSearchResult;
import com.bravano.vvportal.search.PdfSearchHelper;

public class SearchDao {
    private static volatile SearchDao instance = null;

    private SearchDao(){}

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static SearchDao getInstance(){
        if(instance == null){
            synchronized (SearchDao.class){
                if(instance == null){
                    instance = new SearchDao();
                }
            }
        }
        return instance;
    }

    public List<PageSearchResult> searchPages(SearchDbAccess db, String keyword, int pageno){
        List<PageSearchResult> results = new ArrayList<>();
        String sql = "SELECT pageno,rowRange,content FROM t_content WHERE pageno <=? AND content LIKE ?";
        // For pageno 5 and keyword "cat" the arguments are "5" and "%cat%", matching rows up to
        // page 5 whose content contains cat.
        Cursor cursor = db.query(sql,new String[]{String.valueOf(pageno), "%" + keyword + "%"});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int pageNo = cursor.getInt(cursor.getColumnIndex("pageno"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String rowRanges = cursor.getString(cursor.getColumnIndex("rowRange"));
                PageSearchResult searchResult = new PageSearchResult();
                searchResult.pageNo = pageNo;
                searchResult.text = content;
                searchResult.keyword = keyword;
                searchResult.ranges = PdfSearchHelper.parseRowRanges(rowRanges);
                results.add(searchResult);
            }
        }
        // Runs even when the query returned null, since closeCursor ignores null.
        db.closeCursor(cursor);

        return results;
    }
}
