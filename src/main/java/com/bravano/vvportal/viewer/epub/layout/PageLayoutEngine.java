/*
 * Paginates an EPUB through the native library's static calls and maps between global page numbers
 * and (section, page-in-section) ranges; sections are numbered from 1. Per-section page counts are
 * computed lazily for the current page size and cached, and applySettings pushes font and spacing,
 * drops every cache and recomputes minRange and maxRange, the first and last pages of the first
 * and last sections that have pages. layoutAt shifts a position back and forward by a page delta,
 * and layoutSections rebuilds sectionInfos as a window of consecutive sections numbered from page
 * 1, which getPageIndex and rangeForPage use to translate. Rendering and text methods reparse in
 * native code only when another section is current. openBook must succeed first, and setPageSize
 * and setReaderSettings must come before applySettings.
 */
package com.bravano.vvportal.viewer.epub.layout;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.RequestFactory;
import com.bravano.vvportal.util2.BitmapRecycler;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.PageInfo;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;
import com.stsepub.Abbreviation;
import com.stsepub.EPUBNativeClass;
import com.stsepub.EpubToc;
import com.stsepub.ImageValue;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class PageLayoutEngine {

    // page count cache: sectionIndex -> pageCount
    private SparseArray<Integer> pageCounts = new SparseArray<>();

    // accumulated page ranges: sectionIndex -> PageInfo(startPage, endPage)
    public SparseArray<PageInfo> sectionInfos = new SparseArray<>();

    // total page count
    private int totalPageCount;

    // last page number of the laid-out sections
    private int lastPage;

    // bounds
    private ChapterInfo minRange;
    private ChapterInfo maxRange;
    /**
     * Upper bound for every section loop and for getPageCount; openBook sets it from the native
     * section sum and setSectionSum may lower it.
     */
    private int sectionCount;

    // reader settings
    private int pageHeight;
    private int pageWidth;
    private int fontSize;
    private int borderWidth;
    private int borderHeight;
    private int charSpace;
    private int lineSpace;
    private int paragraphSpace;
    private String fontFilePath;
    /**
     * The default of 0 gives red, green, blue and alpha all 0 if applyColors runs before
     * setFontColor.
     */
    private int fontColor = 0;
    private int backColor;

    // ---- Range shifting ----

    private ChapterInfo shiftRange(ChapterInfo range, int pageOffset) {
        // Consumes the offset first with the pages left in the start section, then with whole
        // section counts, skipping sections with no pages; if the offset runs past the bound, the
        // result stays at maxRange or minRange. Forward example: start (3, 5, 10) with +8 uses 5
        // pages, leaving 3, and section 4 with 12 pages gives (4, 3, 12). Backward example: -6
        // from (3, 5, 10) uses 4 pages, and section 2 with 10 pages gives (2, 9, 10).
        ChapterInfo result = new ChapterInfo();

        if (pageOffset > 0) {
            // shift forward
            result.set(maxRange);
            for (int s = range.section; s <= maxRange.section; s++) {
                if (s == range.section) {
                    if (pageOffset <= range.endPage - range.startPage) {
                        result.set(range.section, range.startPage + pageOffset, range.endPage);
                        break;
                    }
                    pageOffset -= (range.endPage - range.startPage);
                } else {
                    int pageCount = getPageCount(s);
                    if (pageCount > 0) {
                        if (pageOffset <= pageCount) {
                            result.set(s, pageOffset, pageCount);
                            break;
                        }
                        pageOffset -= pageCount;
                    }
                }
            }
        } else {
            // shift backward
            pageOffset = pageOffset * -1;
            result.set(minRange);
            for (int s = range.section; s >= minRange.section; s--) {
                if (s == range.section) {
                    if (pageOffset <= range.startPage - 1) {
                        result.set(range.section, range.startPage - pageOffset, range.endPage);
                        break;
                    }
                    pageOffset -= (range.startPage - 1);
                } else {
                    int pageCount = getPageCount(s);
                    if (pageCount > 0) {
                        if (pageOffset <= pageCount) {
                            result.set(s, pageCount - pageOffset + 1, pageCount);
                            break;
                        }
                        pageOffset -= pageCount;
                    }
                }
            }
        }

        return result;
    }

    // ---- Layout ----

    private synchronized boolean layoutSections(int fromSection, int toSection,
                                                 PageInfo fromPage, PageInfo toPage,
                                                 EpubBookState settings) {
        boolean reversed = false;
        boolean fullLayout = false;
        int prevLastPage = lastPage;

        // With both ends unknown, the whole from..to span is laid out. With only one end known,
        // the window is extended and keeps its existing first section (forward) or last section
        // (backward).
        if (fromPage == null && toPage == null) {
            fullLayout = true;
        } else if (fromPage != null && toPage == null) {
            // SparseArray keeps keys sorted, so index 0 holds the lowest laid-out section and the
            // last index the highest.
            fromSection = sectionInfos.valueAt(0).section;
        } else if (fromPage == null && toPage != null) {
            reversed = true;
            toSection = sectionInfos.valueAt(sectionInfos.size() - 1).section;
        } else {
            toSection = 0;
            fromSection = 0;
        }

        // The window is rebuilt from scratch and renumbered from page 1 at fromSection. Sections
        // of 5, 0 and 7 pages for sections 2 to 4 give 2:(1..5), 3:(0..0) and 4:(6..12), so
        // lastPage becomes 12.
        lastPage = 0;
        sectionInfos.clear();

        int pageCounter = 0;
        for (int s = fromSection; s <= toSection; s++) {
            PageInfo pageInfo;
            int pageCount = getPageCount(s);
            if (pageCount > 0) {
                int startPage = pageCounter + 1;
                pageInfo = new PageInfo(s, startPage, startPage + pageCount - 1, pageCount);
                pageCounter += pageCount;
            } else {
                pageInfo = new PageInfo(s, 0, 0, 0);
            }
            sectionInfos.put(s, pageInfo);
        }

        int size = sectionInfos.size();
        if (size > 0) {
            PageInfo lastInfo = sectionInfos.valueAt(size - 1);
            if (lastInfo != null) {
                lastPage = lastInfo.endPage;
            }
        }

        // A full layout resynchronises the reversed flag. A backward extension flips it only when
        // the page total grew by a positive odd amount, such as 12 to 19; Java's % gives -1 for
        // negative odd differences, so a shrink never toggles.
        if (fullLayout) {
            settings.syncReversed();
        } else if (reversed) {
            if ((lastPage - prevLastPage) % 2 == 1) {
                settings.toggleReversed();
            }
        }

        return true;
    }

    private boolean layoutRange(ChapterInfo from, ChapterInfo to, EpubBookState settings) {
        // Returns true only when a layout ran. When both ends and every section strictly between
        // them already have window entries, nothing changes and the result is false.
        PageInfo fromPage = sectionInfos.get(from.section);
        PageInfo toPage = sectionInfos.get(to.section);

        // check if range is fully covered
        if (fromPage == null || toPage == null) {
            return layoutSections(from.section, to.section, fromPage, toPage, settings);
        } else {
            boolean needsLayout = false;
            for (int s = from.section + 1; s < to.section; s++) {
                PageInfo info = sectionInfos.get(s);
                if (info == null) {
                    needsLayout = true;
                    break;
                }
            }
            if (needsLayout) {
                return layoutSections(from.section, to.section, null, null, settings);
            }
        }

        return false;
    }

    // ---- Page count computation ----

    private synchronized int computePages(int sectionIndex) {
        // When the page size is smaller than the font size, 0 is returned and not cached, so a
        // later call tries again.
        int pageSum = 0;
        if (isReady()) {
            pageSum = EPUBNativeClass.computeEpubPage(pageWidth, pageHeight, sectionIndex);
            pageCounts.put(sectionIndex, pageSum);
        }
        return pageSum;
    }

    private boolean isReady() {
        return pageWidth >= fontSize && pageHeight >= fontSize;
    }

    // ---- Page text ----

    private String readPageString(int pageIndex) {
        String content = "";
        Abbreviation abbreviation = new Abbreviation();
        // Each int in wordlist is cast to one char. A failed native call leaves the result as an
        // empty string.
        if (EPUBNativeClass.getEpubPageString(pageIndex, 30, abbreviation)) {
            StringBuilder sb = new StringBuilder();
            for (int code : abbreviation.wordlist) {
                sb.append((char) code);
            }
            content = sb.toString();
        }
        return content;
    }

    // ---- Public interface ----

    public int getSectionCount() {
        return sectionCount;
    }

    public int clampPage(int page) {
        // The bounds compared here are section numbers, so the argument is clamped to
        // minRange.section..maxRange.section.
        if (page < minRange.section) {
            page = minRange.section;
        } else if (page > maxRange.section) {
            page = maxRange.section;
        }
        return page;
    }

    public int getPageIndex(ChapterInfo info) {
        PageInfo pageInfo = sectionInfos.get(info.section);
        // Window start plus in-section page minus one: section 4 starting at window page 6, page
        // 3, gives 8. A section outside the window gives 0.
        return pageInfo != null ? pageInfo.startPage + info.startPage - 1 : 0;
    }

    public synchronized Bitmap renderImage(int sectionIndex, int pageIndex,
                                            int width, int height, int instance) {
        Bitmap bitmap = null;
        int pageSum = getPageCount(sectionIndex);
        // The page is checked against the cached count, so a page beyond the section's end yields
        // null.
        if (pageSum > 0 && pageIndex <= pageSum) {
            // If the native side already has this section parsed, the page is fetched only when it
            // differs from the current one. Then the image at the given index is drawn into a new
            // ARGB_8888 bitmap of the requested size.
            if (EPUBNativeClass.getEpubSectionNum() == sectionIndex
                    && EPUBNativeClass.getEpubPageSum() > 0) {
                if (EPUBNativeClass.getEpubPageNum() != pageIndex) {
                    EPUBNativeClass.getEpubBitmap(pageIndex, 0, 0);
                }
                ImageValue imageValue = new ImageValue();
                EPUBNativeClass.getEpubImage(imageValue);
                ImageValue.EpubImage epubImage = imageValue.imglist.get(instance);
                if (epubImage != null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    EPUBNativeClass.renderEpubImage(epubImage.imgkey, bitmap);
                }
            } else if (isReady()) {
                parseSection(sectionIndex);
                EPUBNativeClass.getEpubBitmap(pageIndex, 0, 0);
                ImageValue imageValue = new ImageValue();
                EPUBNativeClass.getEpubImage(imageValue);
                ImageValue.EpubImage epubImage = imageValue.imglist.get(instance);
                if (epubImage != null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    EPUBNativeClass.renderEpubImage(epubImage.imgkey, bitmap);
                }
            }
        }

        return bitmap;
    }

    public synchronized Bitmap renderPageWithLinks(int sectionIndex, int pageIndex,
                                                    ArrayList<LinkValue> links,
                                                    ImageValue imageValue) {
        Bitmap bitmap = null;
        ArrayList<LinkValue> linkList = null;

        int pageSum = getPageCount(sectionIndex);
        if (pageSum > 0 && pageIndex <= pageSum) {
            if (EPUBNativeClass.getEpubSectionNum() == sectionIndex
                    && EPUBNativeClass.getEpubPageSum() > 0) {
                // Unlike renderImage, the bitmap comes straight from the native page. Links are
                // appended to the caller's list, and the caller's ImageValue is filled in place.
                bitmap = EPUBNativeClass.getEpubBitmap(pageIndex, 0, 0);
                linkList = EPUBNativeClass.getEpubLinkList();
                EPUBNativeClass.getEpubImage(imageValue);
            } else if (isReady()) {
                parseSection(sectionIndex);
                bitmap = EPUBNativeClass.getEpubBitmap(pageIndex, 0, 0);
                linkList = EPUBNativeClass.getEpubLinkList();
                EPUBNativeClass.getEpubImage(imageValue);
            }
        }

        if (linkList != null && !linkList.isEmpty()) {
            links.addAll(linkList);
        }

        return bitmap;
    }

    public ChapterInfo rangeForSection(int sectionIndex, float progress) {
        ChapterInfo info = new ChapterInfo();
        int pageCount = getPageCount(sectionIndex);
        if (pageCount > 0) {
            // Progress is a fraction of the section, rounded and clamped to 1..pageCount: 20 pages
            // at 0.33 gives round(6.6) = 7, and 0 gives page 1. A section with no pages returns
            // minRange.
            int targetPage = Math.round(pageCount * progress);
            if (targetPage < 1) {
                targetPage = 1;
            }
            if (targetPage > pageCount) {
                targetPage = pageCount;
            }
            info.set(sectionIndex, targetPage, pageCount);
        } else {
            info.set(minRange);
        }
        return info;
    }

    public synchronized String getPageText(int sectionIndex, int pageIndex) {
        String content = "";
        int pageSum = getPageCount(sectionIndex);
        if (pageSum > 0 && pageIndex <= pageSum) {
            // Same section-reuse rule as renderImage; the text of an out-of-range page is an empty
            // string.
            if (EPUBNativeClass.getEpubSectionNum() == sectionIndex
                    && EPUBNativeClass.getEpubPageSum() > 0) {
                content = readPageString(pageIndex);
            } else if (isReady()) {
                parseSection(sectionIndex);
                content = readPageString(pageIndex);
            }
        }
        return content;
    }

    public void setPageSize(int width, int height, int borderW, int borderH) {
        pageWidth = width;
        pageHeight = height;
        borderWidth = borderW;
        borderHeight = borderH;
    }

    public void setReaderSettings(EpubBookState settings) {
        // These values reach the native side only at applySettings. Example: lineSpacing 16 gives
        // charSpace 3, lineSpace 13 and paragraphSpace 16/7 + 31 = 33.
        int lineSpacing = settings.lineSpacing;
        fontSize = BitmapRecycler.scaleFontSize(lineSpacing, settings.fontSize);
        charSpace = lineSpacing / 8 + 1;
        lineSpace = lineSpacing / 8 + 11;
        paragraphSpace = lineSpacing / 7 + 31;
    }

    public void setFontFilePath(String path) {
        fontFilePath = path;
    }

    public void setSectionSum(boolean allowPartialLoad, int selectedIndex) {
        // With partial loading, sections are limited to 1..selectedIndex only when that is below
        // the current count; otherwise the full native section sum is restored.
        if (allowPartialLoad && selectedIndex < sectionCount) {
            sectionCount = selectedIndex;
        } else {
            sectionCount = EPUBNativeClass.getEpubSectionSum();
        }
    }

    public synchronized void reload(boolean allowPartialLoad, int selectedIndex,
                                     ChapterInfo position, int pageDelta,
                                     EpubBookState settings) {
        // Order matters: the count bounds computeBounds, which keeps minRange but recomputes
        // maxRange, and layoutAt then shifts within those bounds.
        setSectionSum(allowPartialLoad, selectedIndex);
        computeBounds();
        layoutAt(position, pageDelta, settings);
    }

    public boolean layoutAt(ChapterInfo position, int pageDelta, EpubBookState settings) {
        // The window spans pageDelta pages on each side of the position; for example, delta 2
        // covers two pages back to two pages ahead, across section borders.
        ChapterInfo from = shiftRange(position, -pageDelta);
        ChapterInfo to = shiftRange(position, pageDelta);
        return layoutRange(from, to, settings);
    }

    public boolean openBook(String path, int loadMode, String bookKey, long fileTime) {
        boolean opened = false;
        // The native document must exist and receive its file info before openEpubFile is called.
        EPUBNativeClass.CreateStsEpubDocInstance();

        String authToken;
        String deviceIdentifier;
        // In mode 2 the passed key is replaced by a signature of fileTime and the current user's
        // device key is used. In any other mode the passed key doubles as the device identifier.
        if (loadMode == 2) {
            authToken = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0});
            deviceIdentifier = VVPApplication.instance.user.deviceKey;
            bookKey = RequestFactory.buildSignature(String.valueOf(fileTime));
        } else {
            authToken = DemoTool.socialEIrelia(new int[]{0, 0, 0, 0, 0, 0, 0});
            deviceIdentifier = bookKey;
        }

        EPUBNativeClass.setSafetyFileInfo(authToken, deviceIdentifier, bookKey);

        if (EPUBNativeClass.openEpubFile(path)) {
            sectionCount = EPUBNativeClass.getEpubSectionSum();
            opened = true;
        } else {
            // A failed open still frees any native state created above.
            closeBook();
        }

        return opened;
    }

    public int getPageOffset(ChapterInfo to) {
        // Gives the 1-based book position of the range: with minRange at section 1 and counts 5
        // and 7, (3, 2) gives 5 + 7 + 2 = 14. If a section before it is not yet counted, the
        // partial sum so far is returned instead.
        int pageOffset = 0;
        for (int s = minRange.section; s < to.section; s++) {
            Integer pageCount = pageCounts.get(s);
            if (pageCount == null) {
                return pageOffset;
            }
            pageOffset += pageCount;
        }
        pageOffset += to.startPage;
        return pageOffset;
    }

    public synchronized void applySettings() {
        // Settings are pushed, and then the native page and section are freed so the next render
        // or count reparses with them.
        EPUBNativeClass.setFontFilePath(fontFilePath);
        EPUBNativeClass.setEpubFontSize(fontSize);
        EPUBNativeClass.setEpubCharSpace(charSpace);
        EPUBNativeClass.setEpubLineSpace(lineSpace);
        EPUBNativeClass.setEpubParagraphSpace(paragraphSpace);
        EPUBNativeClass.setEpubBorder(borderWidth, borderHeight);
        EPUBNativeClass.setEpubParseLink(true);
        EPUBNativeClass.setEpubLinkColor(32, 89, 255, 255);
        EPUBNativeClass.freeEpubPage();
        EPUBNativeClass.clearSection();

        // Every cached count depends on size and font, so all caches are dropped. Clearing
        // minRange forces computeBounds to search for it again.
        pageCounts.clear();
        sectionInfos.clear();
        lastPage = 0;
        totalPageCount = 0;
        minRange = null;

        computeBounds();
    }

    private void computeBounds() {
        // minRange is kept across reloads until applySettings drops it, while maxRange is
        // recomputed every time.
        if (minRange == null) {
            // Scans upward from section 1 for the first section with pages; each getPageCount call
            // may parse that section. If no section has pages, the bounds are left unset.
            ChapterInfo minInfo = new ChapterInfo();
            for (int s = 1; s <= sectionCount; s++) {
                int pageCount = getPageCount(s);
                if (pageCount > 0) {
                    minInfo.set(s, 1, pageCount);
                    break;
                }
            }
            minRange = minInfo;
        }

        // maxRange points at the last page of the last section with pages, which isLastRange and
        // getLastPageIndex rely on.
        ChapterInfo maxInfo = new ChapterInfo();
        for (int s = sectionCount; s > 0; s--) {
            int pageCount = getPageCount(s);
            if (pageCount > 0) {
                maxInfo.set(s, pageCount, pageCount);
                break;
            }
        }
        maxRange = maxInfo;
    }

    public boolean isValidSection(int index) {
        return index >= minRange.section && index <= maxRange.section;
    }

    public void applyColors() {
        // The packed ARGB int is split into components and passed in red, green, blue, alpha
        // order.
        EPUBNativeClass.setEpubFontColor(
                Color.red(fontColor), Color.green(fontColor),
                Color.blue(fontColor), Color.alpha(fontColor));
        EPUBNativeClass.setEpubBackColor(
                Color.red(backColor), Color.green(backColor),
                Color.blue(backColor), Color.alpha(backColor));
    }

    public void setFontColor(int color) {
        fontColor = color;
    }

    public boolean isLastRange(ChapterInfo range) {
        return range != null && range.section == maxRange.section
                && range.startPage == maxRange.startPage;
    }

    public ArrayList<EpubToc> getToc() {
        return EPUBNativeClass.getEpubTocList();
    }

    public void setBackColor(int color) {
        backColor = color;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int getPageCount(int sectionIndex) {
        int pageCount = 0;
        // Sections at or below 0 or above sectionCount return 0 without touching native code.
        if (sectionIndex > 0 && sectionIndex <= sectionCount) {
            Integer countObj = pageCounts.get(sectionIndex);
            if (countObj != null) {
                pageCount = countObj;
            } else {
                pageCount = computePages(sectionIndex);
            }
        }
        return pageCount;
    }

    public int getLastPageIndex() {
        // Returns 0 when the last section is outside the current window.
        return getPageIndex(maxRange);
    }

    public ChapterInfo rangeForPage(int pageIndex) {
        // Searches the window; with window 4:(6..12), page 8 gives (4, 3, 7). A page not in the
        // window returns an unset ChapterInfo.
        ChapterInfo range = new ChapterInfo();
        int size = sectionInfos.size();
        for (int i = 0; i < size; i++) {
            PageInfo info = sectionInfos.valueAt(i);
            if (info != null && info.startPage <= pageIndex && pageIndex <= info.endPage) {
                range.set(info.section, pageIndex - info.startPage + 1, info.pageCount);
                break;
            }
        }
        return range;
    }

    public int computeTotalPages() {
        // Counts every cached section, not just the window, so the total grows as more sections
        // get counted.
        totalPageCount = 0;
        for (int i = 0; i < pageCounts.size(); i++) {
            totalPageCount += pageCounts.valueAt(i);
        }
        return totalPageCount;
    }

    public ChapterInfo rangePageForPosition(int position) {
        // Inverse of getPageOffset: position 14 with counts 5, 7 and 9 gives (3, 2, 9). The scan
        // stops at the first uncounted section, leaving the range unset.
        ChapterInfo range = new ChapterInfo();
        int totalPages = 0;
        for (int s = minRange.section; s <= maxRange.section; s++) {
            Integer pageCount = pageCounts.get(s);
            if (pageCount == null) {
                break;
            }
            if (position <= totalPages + pageCount) {
                range.set(s, position - totalPages, pageCount);
                break;
            }
            totalPages += pageCount;
        }
        return range;
    }

    public synchronized int parseSection(int sectionIndex) {
        // Selects the section and parses it at the current page size; the returned count is not
        // stored in pageCounts.
        EPUBNativeClass.setEpubSectionNum(sectionIndex);
        EPUBNativeClass.parseEpubPage(pageWidth, pageHeight);
        return EPUBNativeClass.getEpubPageSum();
    }

    public synchronized void closeBook() {
        EPUBNativeClass.preClearKeepedEpubPage();
        EPUBNativeClass.freeTextInfo();
        EPUBNativeClass.freeEpub();
    }

    public ChapterInfo prevRange(int sectionIndex) {
        ChapterInfo range = new ChapterInfo();

        // At or before the first bound returns minRange, past the last bound returns maxRange, and
        // otherwise the first page of the nearest earlier section with pages.
        if (sectionIndex <= minRange.section) {
            range.set(minRange);
        } else if (maxRange.section >= sectionIndex) {
            for (int s = sectionIndex - 1; s > 0; s--) {
                int pageCount = getPageCount(s);
                if (pageCount > 0) {
                    range.set(s, 1, pageCount);
                    break;
                }
            }
        } else {
            range.set(maxRange);
        }

        return range;
    }

    public ChapterInfo nextRange(int sectionIndex) {
        ChapterInfo range = new ChapterInfo();

        // At or past the last bound returns maxRange, before the first bound returns minRange, and
        // otherwise the first page of the next section with pages.
        if (sectionIndex >= maxRange.section) {
            range.set(maxRange);
        } else if (sectionIndex >= minRange.section) {
            int to = maxRange.section;
            for (int s = sectionIndex + 1; s <= to; s++) {
                int pageCount = getPageCount(s);
                if (pageCount > 0) {
                    range.set(s, 1, pageCount);
                    break;
                }
            }
        } else {
            range.set(minRange);
        }

        return range;
    }

    public ChapterInfo rangeForSectionStart(int sectionIndex) {
        ChapterInfo info = new ChapterInfo();
        // A section with no pages, or one out of range, leaves the returned ChapterInfo unset.
        int pageCount = getPageCount(sectionIndex);
        if (pageCount > 0) {
            info.set(sectionIndex, 1, pageCount);
        }
        return info;
    }
}
