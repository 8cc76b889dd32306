/*
 * Implements the reader presenter by delegating to two helpers that initialize creates together.
 * EpubResourceLoader answers book, section, table-of-contents, image and WebView resource queries,
 * while EpubPageCalculator lays out pages and maps page numbers onto sections. Each method first
 * checks for its helper and otherwise returns a default (null, an empty string, 0, false, or 1 for
 * the current chapter), so calls made before initialize do nothing. renderPage gives the
 * calculator the loader and a cached list of section paths, and the page lookups then read the
 * calculator's section table. Two page counts are answered by the view instead.
 */
package com.bravano.vvportal.epubx;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bravano.vvportal.epubx.activity.page.ReaderCallback;
import com.bravano.vvportal.epubx.resource.EpubPageCalculator;
import com.bravano.vvportal.epubx.resource.EpubResourceLoader;
import com.bravano.vvportal.util2.StringUtil;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;
import com.bravano.vvportal.viewer.epub.model.PageInfo;
import com.stsepub.EpubToc;

import java.util.ArrayList;

public class ReaderPresenterImpl implements ReaderContract.ReaderPresenter {

    public static final String TAG = ReaderPresenterImpl.class.getSimpleName();
    private final ReaderContract.ReaderView view;
    /**
     * Created together with engine in initialize and not replaced by any method shown.
     */
    private EpubResourceLoader reader = null;
    private EpubPageCalculator engine = null;

    /**
     * Section paths handed to the calculator; built on the first renderPage and reused by every
     * later call.
     */
    private ArrayList<String> chapterList = null;
    private String basePath = "";

    /**
     * Registers itself as the view's presenter during construction, so the view can call back
     * right away.
     */
    public ReaderPresenterImpl(ReaderContract.ReaderView view) {
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unsubscribe() {

    }

    /**
     * Creates each helper only if it is absent, so a second call with a new width and height keeps
     * the first loader and its size.
     */
    @Override
    public void initialize(int w, int h) {
        if (reader == null)
            reader = new EpubResourceLoader(w, h);
        if (engine == null)
            engine = new EpubPageCalculator();
    }

    /**
     * Returns null when there is no loader; otherwise it returns the loader's intercepted response
     * unchanged.
     */
    @Override
    public WebResourceResponse loadResource(String source, String packageaName, int StudiId) {
        WebResourceResponse rsp = null;
        if (reader != null) {
            rsp = reader.interceptResource(source, packageaName, StudiId);
        }
        return rsp;
    }

    /**
     * Returns 0 until initialize has created the calculator.
     */
    @Override
    public int calcPageIndex(int lockId, int w, float h, String idx, boolean plus, int offset) {
        int pageIndex = 0;
        if (engine != null) {
            pageIndex = engine.computePageSum(lockId, w, h, idx, plus, offset);
        }
        return pageIndex;
    }

    /**
     * Turns a fraction of a section into a page inside it; page is 1-based and reads section
     * page-1. Example: 10 pages and 0.34 give round(3.4) = 3, while 0.0 rounds to 0 and is raised
     * to 1, and 1.2 gives 12 and is capped at 10. A section with no pages yields null.
     */
    @Override
    public ChapterInfo getPageLocation(int page, float detector) {
        ChapterInfo pageRange = null;
        if (engine != null) {
            int epub = engine.getSectionPages(page - 1);
            if (epub > 0) {
                int pageLocation = Math.round(epub * detector);
                if (pageLocation < 1) {
                    pageLocation = 1;
                }
                if (pageLocation > epub) {
                    pageLocation = epub;
                }
                pageRange = new ChapterInfo(page, pageLocation, epub);
            }
        }
        return pageRange;
    }

    @Override
    public String getPageText(int currentPage) {
        if (reader != null) {
            return reader.getChapterTitle(currentPage);
        }
        return "";
    }

    /**
     * Joins the loader's book base path with the section's base directory; a null or empty
     * directory leaves the base path alone. basePath here is a local variable, so the field does
     * not change.
     */
    @Override
    public String getChapterUrl(int chapterIndex) {
        String basePath = "";

        if (reader != null) {
            String src = reader.getSectionBaseDir(chapterIndex);
            if (src == null || src.isEmpty()) {
                basePath = reader.getBookBasePath();
            } else {
                basePath = reader.getBookBasePath() + src;
            }
        }
        return basePath;
    }

    @Override
    public String getChapterFile(int chapterIndex) {
        return reader != null ? reader.selectSection(chapterIndex) : "";
    }

    @Override
    public String getChapterName(int chapterIndex) {
        String backUrl = "";
        if (reader != null) {
            backUrl = reader.getSectionHtml(chapterIndex);
        }
        return backUrl;
    }

    /**
     * Same joining rule as getChapterUrl, but built on the resource base path.
     */
    @Override
    public String getChapterHref(int chapterIndex) {
        String basePath = "";
        if (reader != null) {
            String src = reader.getSectionBaseDir(chapterIndex);
            if (src == null || src.isEmpty()) {
                basePath = reader.getResourceBasePath();
            } else {
                basePath = reader.getResourceBasePath() + src;
            }
        }
        return basePath;
    }

    /**
     * Builds page HTML by index; the fourth loader argument is false here, as in the other
     * overload.
     */
    @Override
    public String buildPageUrl(int pageIndex, boolean goFirst, String sizes, ReaderCallback callback) {
        String baseUrl = "";
        if (reader != null) {
            baseUrl = reader.buildPageHtml(pageIndex, goFirst, false, sizes, callback);
        }
        return baseUrl;
    }

    @Override
    public String buildPageUrl(int page, String section, boolean goFirst, String name, ReaderCallback callback) {
        String baseUrl = "";
        if (reader != null) {
            baseUrl = reader.buildChapterHtmlFromFile(page, section, goFirst, false, name, callback);
        }
        return baseUrl;
    }

    @Override
    public Bitmap getImage(String file) {
        Bitmap bmp = null;
        if (reader != null) {
            bmp = reader.decodeImage(file);
        }
        return bmp;
    }

    @Override
    public ChapterInfo findPage(int page) {
        // Returns an empty ChapterInfo, never null, when no section contains the page. The scan
        // stops at the first null section.
        ChapterInfo pageRange = new ChapterInfo();
        if (engine != null) {
            int sectionCount = engine.getTotalSections();
            // Walks the sections in order and takes the first whose start and end pages enclose
            // page, both bounds inclusive. Example: a section with index 2 spanning pages 11 to 20
            // turns page 15 into (3, 5, its page count). The section number becomes 1-based and
            // the page becomes its 1-based offset within that section.
            for (int m = 0; m < sectionCount; m++) {
                PageInfo pageInfo = engine.getSection(m);
                if (pageInfo != null) {
                    if (page >= pageInfo.startPage && page <= pageInfo.endPage) {
                        //此番获取的页面属于什么章节
                        pageRange.set(pageInfo.section + 1, page - pageInfo.startPage + 1, pageInfo.pageCount);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return pageRange;
    }

    /**
     * Reads section page-1 and returns the requested number with that section's start and end
     * pages, or null when the section is absent.
     */
    @Override
    public ChapterInfo getPageRange(int page) {
        ChapterInfo pageRange = null;
        if (engine != null) {
            PageInfo pageInfo = engine.getSection(page - 1);
            if (pageInfo != null) {
                pageRange = new ChapterInfo(page, pageInfo.startPage, pageInfo.endPage);
            }
        }
        return pageRange;
    }

    @Override
    public void moveToPosition(int pageIndex, float tri) {
        if (engine != null) {
            engine.setFontSize2(true, pageIndex, tri);
        }
    }

    @Override
    public void moveToAnchor(String file) {
        if (engine != null) {
            engine.setFontFamily(true, -1, file);
        }
    }

    /**
     * Defaults to 1, not 0, when there is no loader.
     */
    @Override
    public int getCurrentChapter() {
        return reader != null ? reader.getReadDirection() : 1;
    }

    @Override
    public int getCurrentPageIndex() {
        return reader != null ? reader.getSectionTotal() : 0;
    }

    @Override
    public void clearCache() {
        if (engine != null) {
            engine.stopAndFlush();
        }
    }

    /**
     * Returns the page count of section font-1, the same lookup getPageLocation uses; returns 0
     * without a calculator.
     */
    @Override
    public int getPageCountBefore(int font) {
        int pageCount = 0;
        if (engine != null) {
            pageCount = engine.getSectionPages(font - 1);
        }
        return pageCount;
    }

    /**
     * Answered by the view rather than the calculator, and so is getTotalPages.
     */
    @Override
    public int getChapterPageCount(int readDirection) {
        return view.getChapterPageCount(readDirection);
    }

    @Override
    public int getTotalPages() {
        return view.getTotalPages();
    }

    @Override
    public boolean isPaged() {
        return reader != null && reader.isFixedLayout();
    }

    @Override
    public int getChapterCount() {
        return reader != null ? reader.getSectionCount() : 0;
    }

    @Override
    public boolean hasResource(String originalUrl) {
        return reader != null && reader.containsSection(originalUrl);
    }

    @Override
    public boolean canGoNext() {
        return reader != null && reader.hasAudio();
    }

    @Override
    public boolean canGoPrevious() {
        return reader != null && reader.hasVideo();
    }

    /**
     * Appends one ChapterTitle per table-of-contents entry without clearing titleList, and tags
     * each with sectionIndex. Text is trimmed in place on the loader's own EpubToc objects, so
     * later readers of that list see the change. A null text becomes a label built from the
     * 1-based position, e.g. the third entry gets 第3章.
     */
    @Override
    public void appendToc(int sectionIndex, ArrayList<ChapterTitle> titleList) {
        if (reader != null) {
            ArrayList<EpubToc> tocList = reader.getTocList();
            if (tocList != null) {
                for (int i = 0; i < tocList.size(); i++) {
                    EpubToc point = tocList.get(i);

                    if (point.m_szText != null) {
                        point.m_szText = reader.trimSpaces(point.m_szText);
                        point.m_szText = StringUtil.trim(point.m_szText);
                    } else {
                        point.m_szText = "第" + (i + 1) + "章";
                    }
                    titleList.add(new ChapterTitle(sectionIndex, point.m_nPlayOrder
                            , point.m_nChapter, point.m_szText, point.m_szAnchor, point.m_nLevel));
                }
            }
        }
    }

    @Override
    public void destroy() {
        if (reader != null) {
            reader.close();
        }
        if (engine != null) {
            engine.release();
        }
    }

    @Override
    public void seekToPage(int pageIndex, float tri) {
        if (engine != null) {
            engine.setFontSizeLayout(true, false, pageIndex, tri);
        }
    }

    /**
     * Selects the loader's current section by path; does nothing before initialize.
     */
    @Override
    public void setBookKey(String bookKey) {
        if (reader != null) {
            reader.setSectionByPath(bookKey);
        }
    }

    /**
     * Forwards all four strings, in the same order, to the loader's openBook.
     */
    @Override
    public void setStyleSheet(String str, String str2, String str3, String str4) {
        if (reader != null) {
            reader.openBook(str, str2, str3, str4);
        }
    }

    /**
     * Requires initialize first. A non-null reader means engine was created by that same call,
     * which is why engine has no separate null check here.
     */
    @Override
    public void renderPage(String idx, String bookKey, boolean plus, boolean cssIndex, WebView webview, int lockId, int w, float h, String idx2, boolean cursor, int orientation, boolean flag, int resource, int frontIndex) {
        if (reader != null) {
            // Built only once, so later calls ignore changes to cursor and orientation.
            if (chapterList == null) {
                chapterList = new ArrayList<>();
                ArrayList<String> locations = reader.getSectionPaths2();

                // keep only the first "orientation" paths when limited
                if (cursor && locations != null && orientation < locations.size()) {
                    for (int i = 0; i < locations.size(); i++) {
                        if (i < orientation) {
                            String sectionPath = locations.get(i);
                            chapterList.add(sectionPath);
                        } else {
                            break;
                        }
                    }
                } else {
                    // Otherwise the loader's own list is shared as is and may be null. Example:
                    // with 10 paths, a limit of 3 copies paths 0 to 2 above, while a limit of 10
                    // or more ends up here.
                    chapterList = locations;
                }
            }

            basePath = bookKey;

            int set = reader.getReadDirection();

            // Attaches the loader, along with flag, as the calculator's chapter source before init
            // receives the path list.
            engine.setChapterSource(flag, reader);
            engine.init(webview, lockId, chapterList
                    , set, plus, cssIndex, w, h
                    , idx2, resource, frontIndex, idx);
        }
    }

    @Override
    public void setLocked(boolean lock) {
        if (engine != null) {
            engine.refreshPage(lock);
        }
    }

}
