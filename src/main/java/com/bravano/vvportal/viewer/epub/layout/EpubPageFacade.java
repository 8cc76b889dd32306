/*
 * Provides one process-wide entry point for EPUB page layout and rendering, passing nearly every
 * call to the single PageLayoutEngine it creates. It holds the current EpubBookState, which must
 * be supplied through setSettings before open, layout, reload, layoutAt, applyColorScheme or
 * loadToc, since each of these reads it. renderPage, renderPageWithLinks and getPageText first
 * turn a global page number into a section and an in-section page through the engine's laid-out
 * window. release closes the book and drops the singleton, so the next getInstance builds a fresh
 * engine.
 */
package com.bravano.vvportal.viewer.epub.layout;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravano.vvportal.bookops.EpubSettings;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.state.EpubBookState;
import com.stsepub.EpubToc;
import com.stsepub.ImageValue;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubPageFacade {

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a
     * reference to a partly constructed facade.
     */
    private volatile static EpubPageFacade instance = null;

    private EpubBookState settings;

    private PageLayoutEngine engine;

    private EpubPageFacade() {
        engine = new PageLayoutEngine();
    }

    public static EpubPageFacade getInstance() {
        if (instance == null) {
            synchronized (EpubPageFacade.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an engine.
                if (instance == null) {
                    instance = new EpubPageFacade();
                }
            }
        }
        return instance;
    }

    public int parseSection(int sectionIndex) {
        return engine.parseSection(sectionIndex);
    }

    public int getPageIndex(ChapterInfo info) {
        return engine.getPageIndex(info);
    }

    /**
     * The int parameter shadows the static field; the engine uses it as an index into the native
     * image list of the page.
     */
    public Bitmap renderPage(int pageIndex, int width, int height, int instance) {
        // A page outside the sections last laid out by layoutAt yields a ChapterInfo on which set
        // was never called.
        ChapterInfo info = rangeForPageIndex(pageIndex);
        return engine.renderImage(info.section, info.startPage, width, height, instance);
    }

    public Bitmap renderPageWithLinks(int pageIndex, ArrayList<LinkValue> links, ImageValue imageValue) {
        ChapterInfo info = rangeForPageIndex(pageIndex);
        return engine.renderPageWithLinks(info.section, info.startPage, links, imageValue);
    }

    public ChapterInfo rangeForSection(int sectionIndex, float progress) {
        return engine.rangeForSection(sectionIndex, progress);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string. The background comes
     * from the argument, and the text color always comes from settings. Both are only stored until
     * applyColors pushes them to the native side.
     */
    public void applyColorScheme(String bgColor) {
        engine.setBackColor(Color.parseColor(bgColor));
        engine.setFontColor(Color.parseColor(settings.textColor));
        engine.applyColors();
    }

    public void reload(boolean allowPartialLoad, int selectedIndex, ChapterInfo position, int pageDelta) {
        engine.reload(allowPartialLoad, selectedIndex, position, pageDelta, settings);
    }

    public boolean layoutAt(ChapterInfo position, int pageDelta) {
        return engine.layoutAt(position, pageDelta, settings);
    }

    public void setSettings(EpubBookState settings) {
        this.settings = settings;
    }

    public EpubBookState getSettings() {
        return settings;
    }

    public int clampPage(int pageIndex) {
        return engine.clampPage(pageIndex);
    }

    public int getPageOffset(ChapterInfo info) {
        return engine.getPageOffset(info);
    }

    public boolean open() {
        boolean isOpened = false;

        try {
            // In load mode 2 the engine ignores the key passed here and signs fileTime instead; in
            // mode 1 the key is also used as the device identifier.
            int loadMode = settings.sectionLimited ? 1 : 2;
            String bookKey = settings.bookInfo != null ? settings.bookInfo.key : "";
            long fileTime = settings.fileTime;

            isOpened = engine.openBook(settings.bookUrl, loadMode, bookKey, fileTime);

            if (isOpened) {
                engine.setSectionSum(settings.sectionLimited, settings.selectedIndex);
                // Night mode overrides the stored background with black, but the text color is
                // still taken from settings.
                applyColorScheme(EpubSettings.isNightMode() ? "#000000" : settings.backgroundColor);
                layout();
            }
        } catch (Exception e) {
            isOpened = false;
            e.printStackTrace();
        }

        return isOpened;
    }

    public boolean isValidSection(int sectionIndex) {
        return engine.isValidSection(sectionIndex);
    }

    public boolean isLastRange(ChapterInfo range) {
        return engine.isLastRange(range);
    }

    public void layout() {
        // Integer division halves the value in night mode, for example 7 becomes 3. The four
        // values become the engine's page width, page height, horizontal border and vertical
        // border, in that order.
        int columnCount = settings.nightMode ? settings.columnCount / 2 : settings.columnCount;

        engine.setPageSize(columnCount, settings.highlightIndex, settings.noteCount, settings.scrollY);
        engine.setFontFilePath(settings.bookPath);
        // setReaderSettings must run before applySettings, because applySettings pushes the
        // derived font size and spacing and then drops all cached page counts and bounds.
        engine.setReaderSettings(settings);
        engine.applySettings();
    }

    public ChapterInfo rangeForPage(int pageIndex) {
        // Delegates to prevRange, so the result is the first page of the nearest earlier section
        // with pages, clamped to the book's bounds.
        return engine.prevRange(pageIndex);
    }

    public int getLastPage() {
        return engine.getLastPageIndex();
    }

    public ChapterInfo nextRange(int sectionIndex) {
        return engine.nextRange(sectionIndex);
    }

    public void loadToc() {
        ArrayList<EpubToc> tocs = engine.getToc();
        // Entries are appended without clearing settings.notes, so a second call adds every entry
        // again.
        for (int i = 0; i < tocs.size(); i++) {
            EpubToc toc = tocs.get(i);
            settings.notes.add(new ChapterTitle(settings.bookId, toc.m_nPlayOrder, toc.m_nChapter, toc.m_szText, toc.m_szAnchor, toc.m_nLevel));
        }
    }

    public ChapterInfo rangeForPageSlot(int pageSlot) {
        return engine.rangeForSectionStart(pageSlot);
    }

    public int getTotalPages() {
        // Returns the engine's section count, not a page total.
        return engine.getSectionCount();
    }

    public void refreshPageCount(int sectionIndex) {
        // The count is discarded; the call only fills the engine's page-count cache for that
        // section.
        engine.getPageCount(sectionIndex);
    }

    public int getCurrentPage() {
        return engine.getLastPage();
    }

    public String getPageText(int pageIndex) {
        ChapterInfo info = rangeForPageIndex(pageIndex);
        return engine.getPageText(info.section, info.startPage);
    }

    public int getTotalPageCount() {
        // Sums only the sections whose page counts are already cached.
        return engine.computeTotalPages();
    }

    public ChapterInfo rangeForPageIndex(int totalPageNumber) {
        return engine.rangeForPage(totalPageNumber);
    }

    public ChapterInfo rangeForPosition(int positionIndex) {
        return engine.rangePageForPosition(positionIndex);
    }

    public void release() {
        engine.closeBook();
        instance = null;
    }
}
