/*
 * Builds and queries a per-page text search index for PDF pages. buildContentIndex parses a page's
 * JSON (MediaBox plus a Content array of text runs and their keyed rects). It caches the media box
 * and rects as compact JSON and stores the joined text with each run's offset and length in a
 * search database. At search time, findAllMatches runs literal, case-insensitive matches over each
 * page's text, widens each hit to the text rows it touches, and builds highlighted snippets.
 * loadHighlightedPage later maps the highlighted characters to rects read back from the cached
 * JSON and draws them on a background thread, caching the computed rects in the viewer state.
 */
package com.bravano.vvportal.search;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Pair;
import android.widget.ImageView;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.database.LocalDataRepository;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.search.db.SearchDatabase;
import com.bravano.vvportal.search.db.SearchDbAccess;
import com.bravano.vvportal.search.model.SearchResult;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.CloseUtil;
import com.bravano.vvportal.util2.NumberUtil;
import com.bravano.vvportal.util2.StringUtil;
import com.bravano.vvportal.viewer.audio.ViewerStateFragment;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfSearchHelper {

    /**
     * 根据Range索引，找到Range区间终点
     */
    private static int findRangeEnd(int startIndex, int size, List<PageSearchResult.Range> ranges, int start) {
        // The start argument is a match's exclusive end, so a row qualifies once its inclusive end
        // plus one reaches it. With rows 0..9 and 10..19 and an end of 15, the second row is
        // chosen and 19 is returned.
        for (int i = startIndex; i < size; i++) {
            PageSearchResult.Range range = ranges.get(i);
            if (start <= (range.end + 1)) {
                return range.end;
            }
        }
        // 0 when no row from startIndex onward reaches the given offset.
        return 0;
    }

    /**
     * Returns 0 once both the page JSON and the database row are written, and -1 when the parsed
     * page is reported invalid or any step throws; failures are logged, not rethrown.
     */
    public static int buildContentIndex(String jsonContent, File cacheJsonFile, File cacheSearchDb, int pageNo, int bookId, String masterBookId) {
        //解析json数据
        JsonReader reader0 = null;
        JsonWriter writer0 = null;
        try {
            //初始化解析json数据
            reader0 = new JsonReader(new BufferedReader(new StringReader(jsonContent)));
            //解析
            BookContent bookContent = parseBookContent(reader0, pageNo);
            // Nothing is written to either file for an invalid page.
            if (!bookContent.isValid()) return -1;
            //写json到本地
            writer0 = new JsonWriter(new BufferedWriter(new FileWriter(cacheJsonFile)));
            writeBookJson(writer0, bookContent);
            //写数据库到本地
            writeSearchDb(cacheSearchDb, bookContent, bookId, masterBookId);
            return 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return -1;
        } finally {
            CloseUtil.close(reader0);
            CloseUtil.close(writer0);
        }
    }

    /**
     * Finds the row whose inclusive range holds the match start and returns the text from that
     * row's start to the end of the row holding the exclusive match end, with both offsets. Rows
     * 0..9 and 10..19 with a match from 8 to 12: 12 is past 10, so the end comes from the next row
     * and the snippet covers 0..19.
     */
    private static Pair<String, int[]> findMatchRange(int start, int end, PageSearchResult searchPage) {
        int size = searchPage.ranges.size();
        for (int i = 0; i < size; i++) {
            PageSearchResult.Range range = searchPage.ranges.get(i);
            int rangeStart, rangeEnd;
            if (start >= range.start && start <= range.end) {
                rangeStart = range.start;
                //如果关键字在同一区间内，取该区间终点
                if (end <= (range.end + 1)) {
                    rangeEnd = range.end;
                } else {
                    //关键字跨区间，查找结束位置所在区间的终点
                    rangeEnd = findRangeEnd((i + 1), size, searchPage.ranges, end);
                }
                //取范围文本内容
                String rangeText = searchPage.text.substring(rangeStart, rangeEnd + 1);
                return new Pair<>(rangeText, new int[]{rangeStart, rangeEnd});
            }
        }
        // Null when the start falls inside no row; the caller then produces no result.
        return null;
    }

    /**
     * Pairs the snippet result with the raw range; the result is null when no snippet was found or
     * its text is empty. The snippet start is stored in range and its end in rank. Highlights are
     * found again inside the snippet, so their offsets are snippet-relative and every occurrence
     * of the key in the snippet is marked, not only the one that triggered it.
     */
    private static Pair<SearchResult, Pair<String, int[]>> buildMatchResult(String key, int color, PageSearchResult searchPage, int start, int end) {
        Pair<String, int[]> matchRange = findMatchRange(start, end, searchPage);
        SearchResult result = null;
        if (matchRange != null && !TextUtils.isEmpty(matchRange.first)) {
            result = new SearchResult();
            result.range = matchRange.second[0];
            result.rank = matchRange.second[1];
            SpannableStringBuilder span = new SpannableStringBuilder(matchRange.first);
            //添加匹配关键字的高亮标记
            Matcher span_matcher = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE).matcher(matchRange.first);
            while (span_matcher.find()) {
                int span_start = span_matcher.start();
                int span_end = span_matcher.end();
                ForegroundColorSpan span_highlight = new ForegroundColorSpan(color);
                span.setSpan(span_highlight, span_start, span_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.highlights.add(new Pair<>(span_start, span_end));
            }
            result.pageNo = searchPage.pageNo;
            result.content = span;
        }
        return new Pair<>(result, matchRange);
    }

    private static BookContent parseBookContent(JsonReader reader, int pageNo) throws IOException {
        reader.beginObject();
        BookContent result = new BookContent();
        // The page number comes from the caller, not from the JSON, and is kept as a string for
        // the cached JSON.
        result.pageNo = String.valueOf(pageNo);
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("MediaBox")) {
                result.mediaBox = reader.nextString();
            } else if (name.equals("Content") && reader.peek() != JsonToken.NULL) {
                parseTextArray(reader, result);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Collects the page-text index of every highlighted character in this page's results as
     * snippet start plus offset in snippet plus one. A snippet starting at 40 with a highlight
     * spanning 3..5 gives 44 and 45. It then keeps each rect from the page's map whose integer key
     * is in that list.
     */
    private static HashMap<Integer, RectF> buildHighlightRects(PageSearchResult searchPage, List<SearchResult> results) {
        HashMap<Integer, RectF> highRects = new HashMap<>();
        ArrayList<Integer> indexes = new ArrayList<>();

        for (SearchResult result : results) {
            // Results for other pages are ignored, so the whole result list can be passed in.
            if (result.pageNo != searchPage.pageNo) continue;

            for (Pair<Integer, Integer> pair : result.highlights) {
                for (int k = pair.first; k < pair.second; k++) {
                    indexes.add(result.range + k + 1);
                }
            }
        }

        int pointer = 0;
        int size = indexes.size();

        for (Map.Entry<String, String> entry : searchPage.rectMap.entrySet()) {
            //index
            final String keyStr = entry.getKey();
            //rect
            final String value = entry.getValue();
            final int key;
            if (NumberUtil.isIntegerString(keyStr)) {
                key = Integer.parseInt(keyStr);
            } else {
                // Non-integer keys become 0, and the check below never stores key 0.
                key = 0;
            }
            if (indexes.contains(key)) {
                RectF rectF = parseRectF(value);
                if (key != 0) {
                    highRects.put(key, rectF);
                    pointer++;
                }
            }

            // Stops scanning once as many rects have been stored as indexes were collected.
            if (size == pointer) {
                break;
            }
        }
        return highRects;
    }

    /**
     * Expects at least four comma-separated parts in left, top, right, bottom order; a part that
     * is not an integer becomes 0.
     */
    private static RectF parseRectF(String line) {
        RectF rect = new RectF();
        String[] values = line.split(",");
        rect.left = NumberUtil.isIntegerString(values[0]) ? Integer.parseInt(values[0]) : 0;
        rect.top = NumberUtil.isIntegerString(values[1]) ? Integer.parseInt(values[1]) : 0;
        rect.right = NumberUtil.isIntegerString(values[2]) ? Integer.parseInt(values[2]) : 0;
        rect.bottom = NumberUtil.isIntegerString(values[3]) ? Integer.parseInt(values[3]) : 0;
        return rect;
    }

    /**
     * Each array element is one text run: its normalized "t" text is appended in order and its "c"
     * rects are added to the page's single rect list. Both lists are replaced on each call.
     */
    private static void parseTextArray(JsonReader reader, BookContent bookContent) throws IOException {
        reader.beginArray();
        bookContent.texts = new LinkedList<>();
        bookContent.rects = new LinkedList<>();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("t")) {
                    String text = reader.nextString();
                    text = StringUtil.normalize(text);
                    bookContent.texts.add(text);
                } else if (name.equals("c") && reader.peek() != JsonToken.NULL) {
                    parseRects(reader, bookContent);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Each rect object carries its rect string under "r" and its key under "s"; entries missing
     * either one are dropped. Rects of all runs land in one list, in document order.
     */
    private static void parseRects(JsonReader reader, BookContent bookContent) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            String value = "";
            String key = "";

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "r":
                        value = reader.nextString();
                        break;
                    case "s":
                        key = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
                bookContent.rects.add(new BookContent.RectEntry(key, value));
            }
        }
        reader.endArray();
    }

    /**
     * Writes {"m": mediaBox, "n": pageNo, "r": {key: rect, ...}}, the shape readPageInfo reads
     * back. A key repeated in the list is written twice, and when it is read back the later value
     * wins.
     */
    private static void writeBookJson(JsonWriter writer, BookContent bookContent) throws IOException {
        writer.beginObject();
        writer.name("m").value(bookContent.mediaBox);
        writer.name("n").value(bookContent.pageNo);
        writer.name("r");
        writer.beginObject();
        for (BookContent.RectEntry item : bookContent.rects) {
            writer.name(item.key).value(item.value);
        }
        writer.endObject();
        writer.endObject();
        writer.flush();
    }

    /**
     * Reads [{"p": start, "l": len}] into ranges of a row's first and last offset; entries missing
     * either field are dropped. A number that does not parse is not caught and ends the call with
     * an exception.
     */
    public static List<PageSearchResult.Range> parseRowRanges(String rowRange) {
        JsonReader reader3 = null;
        List<PageSearchResult.Range> ranges = new ArrayList<>();
        try {
            reader3 = new JsonReader(new BufferedReader(new StringReader(rowRange)));
            reader3.beginArray();
            while (reader3.hasNext()) {
                reader3.beginObject();

                int start = -1;
                int end = -1;
                while (reader3.hasNext()) {
                    switch (reader3.nextName()) {
                        case "p":
                            start = Integer.parseInt(reader3.nextString());
                            break;
                        case "l":
                            end = Integer.parseInt(reader3.nextString());
                            break;
                        default:
                            reader3.skipValue();
                            break;
                    }
                }

                if (start != -1 && end != -1) {
                    // "l" is a length, so the end is inclusive: p=10, l=5 gives 10..14.
                    ranges.add(new PageSearchResult.Range(start, start + end - 1));
                }

                reader3.endObject();
            }
            reader3.endArray();
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            CloseUtil.close(reader3);
        }
        return ranges;
    }

    /**
     * Searches each page's text for the key taken literally and ignoring case, turning hits into
     * row-wide snippet results in page order. The last accepted snippet's bounds are reset per
     * page, and hits already covered by it are merged or skipped so overlapping snippets are not
     * repeated.
     */
    public static List<SearchResult> findAllMatches(List<PageSearchResult> pages, final String key, final int color) {
        List<SearchResult> matchResults = new ArrayList<>();
        //遍历页内容
        for (PageSearchResult searchPage : pages) {
            if (!TextUtils.isEmpty(searchPage.text)) {
                //匹配关键字
                Matcher matcher = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE).matcher(searchPage.text);

                int tempStart = 0, tempEnd = 0;
                int matchStart = 0;
                int matchEnd;
                while (matcher.find()) {
                    matchStart = matcher.start();
                    matchEnd = matcher.end();
                    //与上一条结果所在区间重叠时，跳过或合并为一条结果
                    if (tempStart != 0 || tempEnd != 0) {
                        // A match ending within the last snippet (or right after its end) is
                        // already shown there, so it is skipped.
                        if (matchEnd <= tempEnd + 1) continue;
                        // A match that starts inside the last snippet but runs past it replaces
                        // that result. With a last snippet of 0..19 and a match from 18 to 22, the
                        // old result is removed and rebuilt from 0, reaching the end of the row
                        // holding 22.
                        if (matchStart >= tempStart && matchStart <= tempEnd && matchEnd > tempEnd + 1) {
                            matchResults.remove(matchResults.size() - 1);
                            matchStart = tempStart;
                        }
                    }
                    final Pair<SearchResult, Pair<String, int[]>> pair = buildMatchResult(key, color, searchPage, matchStart, matchEnd);
                    final Pair<String, int[]> matchRange = pair.second;
                    final SearchResult result = pair.first;
                    // Only non-empty snippets are kept, and only they move the bounds used for
                    // overlap checks.
                    if (result != null && matchRange != null && matchRange.second != null && matchRange.second.length > 1) {
                        matchResults.add(result);
                        tempStart = matchRange.second[0];
                        tempEnd = matchRange.second[1];
                    }
                }
            }
        }
        return matchResults;
    }

    /**
     * Regenerates the search cache for every page of a book, from 0 to pageTotal - 1, by asking
     * the page renderer to cache each page's search data. It uses the page's merged file and the
     * book's hashed font file, both located from the book info. Exceptions are printed rather than
     * thrown, and both database connections are closed in every case.
     */
    public static void buildIndexFiles(int bookId, int pageTotal) {
        DbConnection dbConnection1 = DbConnectionManager.getInstance().openDatabase();
        DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();

        try {
            //parse text index file
            final PdfPageRenderer pdfPageRenderer = new PdfPageRenderer();
            BookInfo bookInfo = BookDao2.getInstance().getBookInfo(dbConnection2, bookId);
            for (int i = 0; i < pageTotal; i++) {
                final String path = FileCacheUtil.getMergedFile(bookId, i, bookInfo.bigPdfUrl).getAbsolutePath();
                final String schemePath = FileCacheUtil.getHashedBookFile(bookId, bookInfo.fontUrl).getAbsolutePath();
                BookItem bookState = LocalDataRepository.getInstance().loadBookOnly(dbConnection1, dbConnection2, bookId);
                pdfPageRenderer.cachePageSearch(dbConnection1, dbConnection2, bookState, bookId, i, path, schemePath, bookInfo.fontUrl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //关闭连接
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Joins all text runs into one content string and records each run's start offset and length
     * as row-range JSON. For example, runs "ab" and "cde" give "abcde" with
     * [{"p":0,"l":"2"},{"p":2,"l":"3"}]. One row of page number, content and row ranges goes into
     * t_content. Any failure is rethrown as a RuntimeException.
     */
    private static void writeSearchDb(File cacheFile, BookContent bookContent, int bookId, String userName) {
        //database
        SearchDatabase database = new SearchDatabase(cacheFile.getAbsolutePath());
        SearchDbAccess dbAccess = database.openDb(DemoTool.getSearchData(bookId, userName));

        StringWriter writer_row_range_stringer = null;
        JsonWriter writer_row_range = null;
        try {
            ContentValues cv = new ContentValues();
            StringBuilder content_stringer = new StringBuilder();
            writer_row_range_stringer = new StringWriter();
            writer_row_range = new JsonWriter(new BufferedWriter(writer_row_range_stringer));
            writer_row_range.beginArray();
            int row_index = 0;
            for (String content_row : bookContent.texts) {
                int row_len = content_row.length();
                content_stringer.append(content_row);
                //row_range 数据
                writer_row_range.beginObject();
                writer_row_range.name("p").value(row_index);
                // Length is written as a string while the offset is a number; parseRowRanges reads
                // both with nextString, which JsonReader accepts for numbers.
                writer_row_range.name("l").value(String.valueOf(row_len));
                writer_row_range.endObject();
                row_index += row_len;
            }
            writer_row_range.endArray();
            writer_row_range.flush();
            // Closing flushes the buffered writer so the StringWriter holds the whole array before
            // it is read below.
            writer_row_range.close();
            String content = content_stringer.toString();
            String row_range = writer_row_range_stringer.toString();
            //db operation
            cv.put("pageno", bookContent.pageNo);
            cv.put("content", content);
            cv.put("rowRange", row_range);
            dbAccess.insert("t_content", null, cv);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            database.close();
            CloseUtil.close(writer_row_range);
        }
    }

    public static void deleteFilesOnExit(File cacheFile, File tempSearchDb) {
        // Both files are removed only when the JVM exits normally, not at this call.
        cacheFile.deleteOnExit();
        tempSearchDb.deleteOnExit();
    }

    /**
     * Runs on an io thread and delivers a bitmap to the consumer on the main thread. It reuses the
     * page's highlight rects cached in the viewer state. Otherwise it computes them from the
     * current search results and caches them. Then it draws them onto the image view's bitmap, or
     * onto a new bitmap when the view has none. When any required piece is missing, nothing is
     * emitted.
     */
    @SuppressLint("CheckResult")
    public static void loadHighlightedPage(final ImageView iv, final int pageNo, final boolean dual, final ViewerStateFragment viewerState, final BookItem bookState, final Consumer<Bitmap> consumer) {
        Observable.create((ObservableOnSubscribe<Bitmap>) e -> {
            Bitmap bitmap = null;
            Pair<RectF, HashMap<Integer, RectF>> data = viewerState.getPageHighlight(pageNo);
            if (data == null) {
                Pair<List<SearchResult>, Map<Integer, PageSearchResult>> result = viewerState.getSearchResults();
                // Returning without e.onNext emits nothing, so the consumer is not called.
                if (iv == null || result == null || result.second == null) {
                    return;
                }
                PageSearchResult searchPage = result.second.get(pageNo);
                if (searchPage == null) {
                    return;
                }

                // Media box and rects are loaded lazily from the page's cached JSON the first time
                // the page is highlighted.
                if (searchPage.mediaBox == null || searchPage.rectMap == null) {
                    //read page json
                    File jsonFile = FileCacheUtil.getSearchJsonFile(bookState.id, pageNo);
                    if (!jsonFile.exists()) {
                        // A missing page file triggers rebuilding the cache for the whole book,
                        // synchronously on this io thread, before the read.
                        PdfSearchHelper.buildIndexFiles(bookState.id, bookState.pageTotal);
                    }
                    PdfSearchHelper.readPageInfo(jsonFile, searchPage);
                    if (searchPage.mediaBox == null || searchPage.rectMap == null) {
                        return;
                    }
                }
                //计算高亮区域
                RectF mediaBox = parseRectF(searchPage.mediaBox);
                HashMap<Integer, RectF> rectMap = buildHighlightRects(searchPage, result.first);
                data = new Pair<>(mediaBox, rectMap);
                // Cached even when no rect matched, so later calls skip the computation and emit
                // nothing.
                viewerState.putPageHighlight(data, pageNo);
            }
            if (iv == null) {
                return;
            }
            RectF mediaBox = data.first;
            HashMap<Integer, RectF> rectMap = data.second;
            if (mediaBox != null && rectMap != null && !rectMap.isEmpty()) {
                BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
                Bitmap targetBitmap;
                if (drawable != null && drawable.getBitmap() != null) {
                    targetBitmap = drawable.getBitmap();
                } else {
                    // The fallback size is taken from the book state's serial and seq, with the
                    // width halved in dual-page mode.
                    targetBitmap = Bitmap.createBitmap(dual ? bookState.serial / 2 : bookState.serial, bookState.seq, Bitmap.Config.ARGB_4444);
                }
                // Cleared to fully transparent so the bitmap carries only the new highlights; a
                // reused view bitmap is overwritten in place.
                targetBitmap.eraseColor(Color.argb(0, 0, 0, 0));
                //draw highlight onto bitmap
                bitmap = ReadingTaskManager.getInstance().drawHighlights(targetBitmap, mediaBox, rectMap, null);
            }
            if (bitmap != null) {
                e.onNext(bitmap);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
    }

    /**
     * Fills the page's rect map from the "r" object and its media box from "m", skipping other
     * keys. The map is created on the first entry, so an empty "r" object leaves it null. Errors
     * are logged, and whatever was read before the error is kept.
     */
    private static void readPageInfo(File jsonFile, PageSearchResult searchPage) {
        //parse json
        JsonReader jsonReader2 = null;
        try {
            jsonReader2 = new JsonReader(new BufferedReader(new FileReader(jsonFile)));
            jsonReader2.beginObject();
            while (jsonReader2.hasNext()) {
                String name = jsonReader2.nextName();
                switch (name) {
                    case "r":
                        jsonReader2.beginObject();
                        while (jsonReader2.hasNext()) {
                            String key = jsonReader2.nextName();
                            String value = jsonReader2.nextString();
                            if (searchPage.rectMap == null) {
                                searchPage.rectMap = new HashMap<>();
                            }
                            searchPage.rectMap.put(key, value);
                        }
                        jsonReader2.endObject();
                        break;
                    case "m":
                        searchPage.mediaBox = jsonReader2.nextString();
                        break;
                    default:
                        jsonReader2.skipValue();
                        break;
                }
            }
            jsonReader2.endObject();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            CloseUtil.close(jsonReader2);
        }
    }

    /**
     * 根据页，对匹配结果排序
     * 1、当前页及之后的页排在前面，按页码升序排列
     * 2、当前页之前的页排在后面，按页码升序排列
     */
    public static void sortByPage(List<PageSearchResult> list, final int target_page_no) {
        // With target page 5, pages 2, 5, 7, 3 sort as 5, 7, 2, 3.
        Collections.sort(list, (p1, p2) -> {
            if (p1.pageNo >= target_page_no) {
                if (p2.pageNo >= target_page_no) return p1.pageNo - p2.pageNo;
                else return -1;
            } else {
                if (p2.pageNo >= target_page_no) return 1;
                else return p1.pageNo - p2.pageNo;
            }
        });
    }
}
