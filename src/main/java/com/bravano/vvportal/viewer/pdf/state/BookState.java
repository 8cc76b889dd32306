package com.bravano.vvportal.viewer.pdf.state;

import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state of the PDF book open in the viewer: its data, the pages shown, the page area on the
 * screen and the zoom. Pages count from 1; in a landscape spread page 0 is the empty slot left of
 * the cover.
 */
public class BookState implements Serializable {
    public int bookId;
    public int bookType;
    // The member the bookmarks are saved for.
    public int companyId;
    public Book book = new Book();
    public int pageCount;

    // Files: the key of the merged page bodies, the key of the book's font, and the path format
    // (one %d for the page) of the rendered page images.
    public String key;
    public String fingerprint;
    public String pageImagePathFormat;

    // Pages: the page a spread is shown for, its two halves, and the page asked for at start.
    public int displayPage;
    public int currentPage;
    public int pairedPage;
    public int startPageMode;
    // One page at a time, also in landscape.
    public boolean singlePageMode;
    // Spreads start with the cover alone on the right.
    public boolean layoutMode;
    // The last page is not shown (a trial reader).
    public boolean lastPageHidden;

    // The page size in the book and the page area on the screen (both halves of a spread).
    public int rawWidth;
    public int rawHeight;
    /**
     * In a spread, pageLeft and pageWidth cover both halves, and PdfPageFragment gives each half
     * pageWidth / 2.
     */
    public float pageLeft;
    public float pageTop;
    public float pageWidth;
    public float pageHeight;

    // Zoom: 1 any, 1 pads only, 2 never, 3 unless the viewer restricts it, 4 also needs
    // homeZoomAllowed.
    public int zoomStrategy;
    public boolean homeZoomAllowed;
    public boolean autoZoom;
    /**
     * While this is true, ViewerBookPager takes no touches. ZoomFragment sends its zoom end only
     * while it is set.
     */
    public boolean zooming;
    public boolean turning;
    /**
     * Both scales start at 1, the page at its own size. ZoomFragment treats a maxZoomScale below 1
     * as 1.
     */
    public float zoomScale = 1;
    public float maxZoomScale = 1;
    // Links keep scale 1 in landscape.
    public boolean fixedScale;

    public ArrayList<Integer> bookmarks = new ArrayList<>();

    // Media and question links of the book.
    public HashMap<Integer, LinkStyle> linkStyleMap = new HashMap<>();
    public HashMap<String, ArrayList<Object>> pageMap = new HashMap<>();
    public HashMap<String, QuestionBankData> questionMap = new HashMap<>();
    // Done state of each page's questions, and whether a page shows its answers.
    public HashMap<Integer, Boolean> questionStates = new HashMap<>();
    public HashMap<Integer, Boolean> answerShownMap = new HashMap<>();
    // The text size of the book's questions (book_info.question_text_size).
    public int questionBankData;
    // The page a question link was enlarged from, and the page shown enlarged.
    public int originalPage;
    public int enlargedPage;
    public int currentMediaId;
    public boolean linkClickDisabled;
    public boolean offlineRead;
    public boolean isCache;
    // The read record's finished flag, saved when media is loaded.
    public int deleteItems;

    // Takes the fitted page rectangles of PageLayoutUtil.computeFitRect: single page at 0..3,
    // spread at 4..7. The spread is used in landscape unless the book is shown one page at a time.
    public void setPageSize(float[] fit) {
        // fit must hold at least 8 values when the spread is used, and 4 otherwise. Example: in
        // landscape with singlePageMode false, fit[4..7] is read; in every other case fit[0..3] is
        // read.
        int from = DisplayUtil.isLandscape() && !singlePageMode ? 4 : 0;
        pageLeft = fit[from];
        pageTop = fit[from + 1];
        pageWidth = fit[from + 2];
        pageHeight = fit[from + 3];
    }

    // What the statistics record of the book.
    public static class Book implements Serializable {
        // The book's version.
        public String bookIdentifier;
        public int seriesId;
        public int companyId;
    }
}
