package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * A book's row in book_info: page counts, background music, display settings and the keys of
 * its files. The URLs are keys of the book's files; each is hashed into the book's folder when
 * stored.
 */
public class BookInfo implements Serializable {
    public int bookId;
    public int pageCount;
    // Pages readable without a purchase.
    public int freePage;
    /**
     * A long, so sizes beyond the int range fit.
     */
    public long size;
    public int width;
    public int height;
    // 0 when the book has no background music.
    public int bgmMediaId;
    /**
     * Kept as text; nothing here parses or checks them.
     */
    public String bgmStart;
    public String bgmEnd;
    public int bgmLoop;
    public int pageBgmLoop;
    public int display;
    public int menuVisible;
    public String fontUrl;
    // The book's folder on the server; the other file names are relative to it.
    public String fileUrl;
    public int type;
    public long updateTime;
    /**
     * Like fontUrl, these are keys, not local paths; each names a file only once it is hashed into
     * the book's folder.
     */
    public String bigZipUrl;
    public String bigPdfUrl;
    public String firstPdfUrl;
    public String bigPdfMapUrl;
    public String bigAuthUrl;
    public String bigAuthMapUrl;
    public int orientation;
    public int typeSetting;
    public int pageShowType;
    public int pptPageShowType;
    public int bgmPlayState;
    public long readAuthTs;
    public int questionTextSize;

    /**
     * Thirty arguments taken in this order. Many neighbouring ints and Strings would swap without
     * a compile error, so match each argument by name.
     */
    public BookInfo(int bookId, int pageCount, int freePage, long size, int width, int height,
                    int bgmMediaId, String bgmStart, String bgmEnd, int bgmLoop, int pageBgmLoop,
                    int display, int menuVisible, String fontUrl, String fileUrl, int type,
                    long updateTime, String bigZipUrl, String bigPdfUrl, String firstPdfUrl,
                    String bigPdfMapUrl, String bigAuthUrl, String bigAuthMapUrl, int orientation,
                    int typeSetting, int pageShowType, int pptPageShowType, int bgmPlayState,
                    long readAuthTs, int questionTextSize) {
        this.bookId = bookId;
        this.pageCount = pageCount;
        this.freePage = freePage;
        this.size = size;
        this.width = width;
        this.height = height;
        this.bgmMediaId = bgmMediaId;
        this.bgmStart = bgmStart;
        this.bgmEnd = bgmEnd;
        this.bgmLoop = bgmLoop;
        this.pageBgmLoop = pageBgmLoop;
        this.display = display;
        this.menuVisible = menuVisible;
        this.fontUrl = fontUrl;
        this.fileUrl = fileUrl;
        this.type = type;
        this.updateTime = updateTime;
        this.bigZipUrl = bigZipUrl;
        this.bigPdfUrl = bigPdfUrl;
        this.firstPdfUrl = firstPdfUrl;
        this.bigPdfMapUrl = bigPdfMapUrl;
        this.bigAuthUrl = bigAuthUrl;
        this.bigAuthMapUrl = bigAuthMapUrl;
        this.orientation = orientation;
        this.typeSetting = typeSetting;
        this.pageShowType = pageShowType;
        this.pptPageShowType = pptPageShowType;
        this.bgmPlayState = bgmPlayState;
        this.readAuthTs = readAuthTs;
        this.questionTextSize = questionTextSize;
    }
}
