/*
 * Works out how many pages each section of an EPUB book takes for a given font size, scale, family
 * and orientation. It loads the sections into a WebView one at a time and asks page script for
 * each section's content width or height. init prepares the WebView and its client, and
 * computePageSum replays any stored record from the database and sets where measuring resumes.
 * refreshPage then loads the current section, and each onPageFinished runs measureContent, which
 * calls recordSection to store a PageInfo and a JSON fragment before loading the next section.
 * After the last section, flushRecords saves the record through ComputeRecordTask and a
 * PageSumComputedEvent carrying the total is posted. The counters currentSection and pageCount and
 * the string recordJson are shared across these callbacks, which arrive on the main looper.
 */
package com.bravano.vvportal.epubx.resource;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.epubx.activity.page.ReaderCallback;
import com.bravano.vvportal.epubx.event.PageSumComputedEvent;
import com.bravano.vvportal.font.FontManager;
import com.bravano.vvportal.viewer.epub.model.PageInfo;

import java.io.ByteArrayInputStream;
import android.database.SQLException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class EpubPageCalculator {
    private float fontScale;
    // Set when a stored record covered only some sections, passed to ComputeRecordTask as its save
    // flag, and cleared after each flush.
    private boolean pendingCompute = false;
    private int bookId;
    private ReaderCallback renderConfig;
    private EpubResourceLoader chapterSource;
    private WebView webView;
    // Comma-joined section fragments collected since the last flush; flushRecords wraps them as
    // {computeRecord:[...]}.
    private String recordJson;
    private String bookPath;
    private boolean isLandscape = false;
    private boolean isFacing = false;
    // Value 2 measures pages by content height; any other value measures by content width.
    private int renderMode = 1;
    private ArrayList<String> imageUrls = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    final int sdkVersion = Build.VERSION.SDK_INT;
    // Page ranges keyed by section index; SparseArray keeps keys sorted, so position and key match
    // when sections 0..n-1 are all present.
    private SparseArray<PageInfo> sectionRecords;
    // Running total of pages over the sections recorded so far, which is also the end page of the
    // last one.
    private int pageCount;
    // Zero-based index of the section being measured; loadSection and recordSection both read it.
    private int currentSection;
    // When true, recordSection loads the next section on its own; stopAndFlush clears it to end
    // the chain.
    private boolean autoAdvance;
    private boolean computeDone;
    private int totalSections;
    private int fontSize;
    private boolean useUrlLoading;
    private boolean loadFinished = false;
    // Main-looper handler, so delayed measurements run on the UI thread that owns the WebView.
    private Handler handler;

    public EpubPageCalculator() {
        webView = null;
        chapterSource = null;
        bookId = 0;
        useUrlLoading = false;

        currentSection = 0;
        totalSections = 0;
        pageCount = 0;

        autoAdvance = true;
        computeDone = false;

        recordJson = "";
        sectionRecords = new SparseArray<>();

        handler = new Handler(Looper.getMainLooper());
    }

    // Each finished page load triggers a measurement, and resource requests are served from the
    // book through chapterSource.
    private void bindWebViewClient() {
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Fixed-layout pages are scaled to 1 in single portrait view and to 0.8 in
                    // landscape or facing view before they are measured.
                    if (chapterSource != null && chapterSource.isFixedLayout()) {
                        if (!(isLandscape || isFacing)) {
                            view.loadUrl("javascript:adjustRenditionLayout(1)");
                        } else {
                            view.loadUrl("javascript:adjustRenditionLayout(0.8)");
                        }
                    }

                    measureContent();
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        String url = request.getUrl().toString();
                        boolean isAV = url.contains(".mp3") || url.contains(".mp4") || url.contains(".ogg");
                        if (isAV) {
                            // Media is replaced by a one-byte stub; it is not needed for measuring pages
                            ByteArrayInputStream bis = new ByteArrayInputStream(new byte[]{1});
                            return new WebResourceResponse("text/plain", "UTF-8", bis);
                        }
                        if (chapterSource != null) {
                            // A null response from chapterSource falls back to the WebView's
                            // default loading.
                            WebResourceResponse ret = chapterSource.interceptResource(bookPath, url, 0);
                            return ret == null ? super.shouldInterceptRequest(view, request) : ret;
                        }
                        return super.shouldInterceptRequest(view, request);
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (Build.VERSION.SDK_INT < 21) {
                        if (chapterSource != null) {
                            WebResourceResponse ret = chapterSource.interceptResource(bookPath, url, 0);
                            return ret == null ? super.shouldInterceptRequest(view, url) : ret;
                        }
                        return super.shouldInterceptRequest(view, url);
                    }
                    return super.shouldInterceptRequest(view, url);
                }
            });
        }
    }

    // Two loading paths exist: with URL loading and a URL list, the section's file is loaded by
    // URL; otherwise the chapter HTML is built and loaded with a base URL so relative resources
    // resolve.
    private void loadSection(int sectionIndex) {
        if (chapterSource != null) {
            if (useUrlLoading && imageUrls != null) {
                // imageUrls and the URL path's section base dir are indexed from zero here, so the
                // list needs an entry for every section index.
                String chapterResPath = imageUrls.get(sectionIndex);
                String sectionDir = chapterSource.getSectionBaseDir(sectionIndex);
                String fullPath = chapterSource.getBookBasePath() + sectionDir + chapterResPath;
                if (isLandscape) {
                    // The query flag lets the loaded page know it is shown in landscape.
                    fullPath = fullPath + "?isLand=" + "1";
                }

                webView.loadUrl(fullPath);
            } else {
                // buildPageHtml and the HTML path's base dir take a one-based section number,
                // hence sectionIndex + 1.
                String chapterHtml = chapterSource.buildPageHtml(sectionIndex + 1, isLandscape, true, "", renderConfig);
                String baseUrl = chapterSource.getResourceBasePath() + chapterSource.getSectionBaseDir(sectionIndex + 1);
                webView.loadDataWithBaseURL(baseUrl, chapterHtml, "text/html", "utf-8", null);
            }
        }
    }

    // Stores the page range of currentSection and, while auto-advancing, loads the next section or
    // finishes the run after the last one.
    private void recordSection(int pages) {
        // Once a run is complete, a section that already has a range starting at a nonzero page is
        // not recorded again.
        if (computeDone) {
            PageInfo record = sectionRecords.get(currentSection);
            if (record != null && record.startPage != 0) {
                return;
            }
        }

        // Landscape shows two pages at once, so an odd count is padded to even: 3 pages become 4.
        if (pages % 2 == 1 && isLandscape) {
            pages += 1;
        }
        // Example: pageCount 10 and pages 4 give startPageNum 11 and endPageNum 14, and pageCount
        // becomes 14.
        int startPageNum = pageCount + 1;
        int endPageNum = pageCount + pages;

        PageInfo item = new PageInfo(currentSection, startPageNum, pageCount + pages, pages);
        sectionRecords.put(currentSection, item);

        StringBuilder sBuffer = new StringBuilder();
        // Keys are written without quotes; org.json's lenient parser in computePageSum reads them
        // back.
        sBuffer.append("{").append("sectionNum:").append(currentSection).append(",");
        sBuffer.append("startPageNum:").append(startPageNum).append(",");
        sBuffer.append("endPageNum:").append(endPageNum).append(",");
        sBuffer.append("pageSum:").append(pages).append("}");

        recordJson = recordJson + sBuffer.toString();
        // No comma follows the last section, so a full run needs no trimming at flush.
        if (currentSection < totalSections - 1) {
            recordJson = recordJson + ",";
        }

        pageCount += pages;

        if (autoAdvance) {
            currentSection += 1;
            if (currentSection < totalSections) {
                loadSection(currentSection);
            } else if (!computeDone && pageCount != 0) {
                if (bookId > 0) {
                    currentSection -= 1;
                    computeDone = true;
                    flushRecords();
                    EventBus.getDefault().post(new PageSumComputedEvent(pageCount));
                }
            }
        }
    }

    // Saves the fragments collected since the last flush in the background, then empties
    // recordJson so later fragments start a new batch.
    private void flushRecords() {
        if (!recordJson.isEmpty() && bookId > 0) {
            // A partial run ends with a comma, because recordSection adds one after every non-last
            // section; it is removed here so the JSON array stays valid.
            String str = recordJson.substring(recordJson.length() - 1, recordJson.length());
            if (str.equals(",")) {
                recordJson = recordJson.substring(0, recordJson.length() - 1);
            }

            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("{").append("computeRecord:[").append(recordJson).append("]}");

            // The stored record is keyed by the font code of the current family as well as size,
            // scale and orientation, matching the lookup in queryComputeRecord.
            new ComputeRecordTask(bookId, fontSize, fontScale, FontManager.getFontCode(renderConfig.getFontFamily()), isLandscape, sBuilder.toString(), pendingCompute).executeOnExecutor(VVPApplication.instance.executor);
            pendingCompute = false;

            recordJson = "";
        }
    }

    // Waits 300 ms after the page finishes, asks page script for the content size, and turns it
    // into a page count for recordSection.
    private void measureContent() {
        if (renderMode == 2) {
            handler.postDelayed(() -> {
                if (webView != null) {
                    // The vertical path uses viewHeight less 20 as the page height, halved in
                    // landscape. Example: viewHeight 1920 in landscape gives 950, and content 3000
                    // gives ceil(3.16) = 4 pages.
                    webView.evaluateJavascript("javascript:getPageHeight()", value -> {
                        int pages = 1;

                        // A "null" reply records nothing, so no next section is loaded from this
                        // callback.
                        if (!value.equals("null")) {
                            int contentHeight, pageHeight;
                            // If the view size is unknown (zero), the section is recorded as a
                            // single page.
                            if (viewHeight > 0) {
                                contentHeight = Integer.parseInt(value);
                                pageHeight = viewHeight - 20;
                                if (isLandscape) {
                                    pageHeight /= 2;
                                }
                                pages = (int) Math.ceil(contentHeight / (float) pageHeight);

                                if (pages % 2 == 1 && isLandscape) {
                                    pages += 1;
                                }

                                reportLayout(renderConfig.getFontSize(), renderConfig.getFontScale(), renderConfig.getFontFamily(), currentSection, contentHeight, pageHeight, pages);
                            }
                            recordSection(pages);
                        }
                    });
                }
            }, 300);
        } else {
            handler.postDelayed(() -> {
                if (webView != null) {
                    // The horizontal path uses viewWidth as the page width, halved in landscape.
                    // Example: 1080 wide in landscape gives 540, and content 2000 gives ceil(3.70)
                    // = 4 pages; in portrait it gives ceil(1.85) = 2.
                    webView.evaluateJavascript("javascript:getPageWidth()", value -> {
                        int pages = 1;

                        if (!value.equals("null")) {
                            int contentWidth, pageWidth;
                            if (viewWidth > 0) {
                                contentWidth = Integer.parseInt(value);
                                pageWidth = viewWidth;
                                if (isLandscape) {
                                    pageWidth /= 2;
                                }
                                pages = (int) Math.ceil(contentWidth / (float) pageWidth);

                                if (pages % 2 == 1 && isLandscape) {
                                    pages += 1;
                                }
                                reportLayout(renderConfig.getFontSize(), renderConfig.getFontScale(), renderConfig.getFontFamily(), currentSection, contentWidth, pageWidth, pages);
                            }
                            recordSection(pages);
                        }
                    });
                }
            }, 300);
        }
    }

    private void reportLayout(int fontSize, float fontScale, String fontFamily, int currentSection, int contentWidth, int viewWidth, int pages) {

    }

    // Reads the stored record for this book and layout key, closing the connection in every case;
    // returns an empty string on SQLException.
    private String queryComputeRecord(int bookId, int fontSize, float fontScale, String fontFamily, boolean isLand) {
        String recordJson = "";

        DbConnection2 mDbConn2 = DbConnectionManager2.getInstance().openDatabase();
        try {
            int fontCode = FontManager.getFontCode(fontFamily);
            recordJson = BookDao2.getInstance().queryComputeResult(mDbConn2, bookId, fontSize, fontScale, fontCode, isLand);
            return recordJson;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
        }
        return recordJson;
    }

    // Clears the counters, ranges and pending JSON so that a new computation starts from section
    // 0.
    public void resetRecords() {
        currentSection = 0;
        pageCount = 0;

        if (sectionRecords.size() != 0) {
            sectionRecords.clear();
        }

        if (!recordJson.isEmpty()) {
            recordJson = "";
        }

        computeDone = false;
        pendingCompute = false;
    }


    // Same reset as resetRecords, plus clearing the WebView cache and history so sections reload
    // fresh.
    private void resetState() {
        currentSection = 0;
        pageCount = 0;

        if (sectionRecords != null && sectionRecords.size() != 0) {
            sectionRecords.clear();
        }

        if (!recordJson.isEmpty()) {
            recordJson = "";
        }

        computeDone = false;
        pendingCompute = false;

        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }
    }

    // Replays a stored record and returns the total page count only if it covers every section;
    // otherwise returns 0, and currentSection marks where measuring should resume.
    public int computePageSum(int bookId, int fontSize, float fontScale, String fontFamily, boolean isLand, int sectionCount) {
        this.totalSections = sectionCount;

        if (bookId > 0) {
            resetRecords();

            String recordJson = queryComputeRecord(bookId, fontSize, fontScale, fontFamily, isLand);
            // With no stored record, computeDone stays false from resetRecords and the method
            // returns 0 with currentSection at 0.
            if (!recordJson.isEmpty()) {
                try {
                    JSONArray jsonArray = new JSONObject(recordJson).getJSONArray("computeRecord");
                    // Only as many entries as there are sections are replayed, so a longer stored
                    // record is cut to sectionCount.
                    int count = sectionCount <= jsonArray.length() ? sectionCount : jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        if (item == null) {
                            break;
                        }

                        int sectionNum = item.getInt("sectionNum");
                        int startPage = item.getInt("startPageNum");
                        int endPage = item.getInt("endPageNum");
                        int pages = item.getInt("pageSum");

                        pageCount += pages;
                        currentSection = sectionNum;

                        // The replayed entries are kept in recordJson so that a later flush saves
                        // them together with the newly measured sections.
                        this.recordJson = this.recordJson + item.toString();
                        if (currentSection < totalSections - 1) {
                            this.recordJson = this.recordJson + ",";
                        }

                        PageInfo mBookReadRecord = new PageInfo(sectionNum, startPage, endPage, pages);
                        sectionRecords.put(sectionNum, mBookReadRecord);
                    }
                } catch (JSONException e) {
                    Log.i("getBookPageSum", e.toString());
                } finally {
                    // Runs after a JSONException too. Example: 5 sections with 3 stored entries
                    // leaves currentSection at 2; it moves to 3 and pendingCompute is set so the
                    // next save is a modify.
                    if (currentSection == sectionCount - 1) {
                        computeDone = true;
                    } else {
                        currentSection += 1;
                        computeDone = false;
                        pendingCompute = true;
                    }
                }
            }
        }

        return computeDone ? pageCount : 0;
    }

    // Looks up by position in the sorted array, not by key, and returns 0 for an index out of
    // range.
    public int getSectionPages(int sectionIndex) {
        if (sectionRecords.size() == 0 || sectionIndex < 0 || sectionIndex >= sectionRecords.size()) {
            return 0;
        }

        return sectionRecords.valueAt(sectionIndex).pageCount;
    }

    public int getTotalSections() {
        return totalSections;
    }

    public PageInfo getSection(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sectionRecords.size()) {
            return null;
        }

        return sectionRecords.valueAt(sectionIndex);
    }

    // Ends auto-advancing and saves whatever sections have been measured so far.
    public void stopAndFlush() {
        autoAdvance = false;
        flushRecords();
    }

    // Does nothing when webView is null. chapterSource is read here, so wide viewport for fixed
    // layout applies only if setChapterSource ran before init.
    public void init(WebView webView, int bookId, ArrayList<String> imageUrls, int renderMode,
                     boolean isLandscape, boolean isFacing, int fontSize, float fontScale, String fontFamily,
                     int viewWidth, int viewHeight, String bookPath) {
        if (webView != null) {
            this.webView = webView;
            this.bookId = bookId;
            this.renderMode = renderMode;
            this.isLandscape = isLandscape;
            this.isFacing = isFacing;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.bookPath = bookPath;

            renderConfig = new ReaderCallback(fontSize, fontScale, fontFamily, false, 0f, 1);
            // firstLoad is true, so the spacing is stored in renderConfig without any script
            // calls, since no page is loaded yet.
            setFontSizeLayout(false, true, fontSize, fontScale);

            WebSettings settings = this.webView.getSettings();
            if (chapterSource != null && chapterSource.isFixedLayout()) {
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }

            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            if (imageUrls != null) {
                this.imageUrls = imageUrls;
            }

            bindWebViewClient();
            // Page script reaches ScriptBridge under the name "imagelistner".
            this.webView.addJavascriptInterface(new ScriptBridge(), "imagelistner");
        }
    }

    // With false, loads the current section if auto-advancing, using at least section 1 when
    // resuming a partial record. With true, it clears the WebView cache and history, then does the
    // same.
    public void refreshPage(boolean resetRecords) {
        if (!resetRecords) {
            if (autoAdvance) {
                // Each load ends in onPageFinished, which starts the measure-and-advance chain.
                loadSection(pendingCompute ? (currentSection >= 1 ? currentSection : 1) : currentSection);
            }
        } else {
            autoAdvance = false;
            webView.clearCache(true);
            webView.clearHistory();

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            autoAdvance = true;
            refreshPage(false);
        }
    }

    // webView is only set by init, which also creates renderConfig, so the null check guards both.
    // type picks which WebView font family slot is set; other values only update renderConfig.
    public void setFontFamily(boolean resetRecords, int type, String fontFamily) {
        if (this.webView != null) {
            if (resetRecords) {
                resetState();
            }

            renderConfig.setFontFamily(fontFamily);

            if (type == 1) {
                this.webView.getSettings().setStandardFontFamily(fontFamily);
            } else if (type == 2) {
                this.webView.getSettings().setFantasyFontFamily(fontFamily);
            } else if (type == 3) {
                this.webView.getSettings().setFixedFontFamily(fontFamily);
            } else if (type == 5) {
                this.webView.getSettings().setCursiveFontFamily(fontFamily);
            } else if (type == 6) {
                this.webView.getSettings().setSerifFontFamily(fontFamily);
            } else if (type == 7) {
                this.webView.getSettings().setSerifFontFamily(fontFamily);
            }
        }
    }

    // Same spacing calculation as setFontSizeLayout, but it always pushes line and paragraph
    // spacing to the page and never the font size itself.
    public void setFontSize2(boolean resetRecords, int px, float fontScale) {
        if (this.webView != null) {
            if (resetRecords) {
                this.resetState();
            }

            int standardFontSize = 14;
            int difPx = (px - standardFontSize) / 2;

            float lineSpacing;
            float paragraphSpacing;

            if (fontScale == 1.5f) {
                lineSpacing = (float) (5 + difPx * 0.67) + px;
                paragraphSpacing = (float) (10 + difPx * 0.92);
            } else if (fontScale == 2f) {
                lineSpacing = (float) (11 + difPx * 1.33) + px;
                paragraphSpacing = (float) (10 + difPx * 0.92);
            } else if (fontScale == 2.5f) {
                lineSpacing = (float) (11 + difPx * 1.33) + px;
                paragraphSpacing = (float) (19 + difPx * 2.5);
            } else {
                lineSpacing = (float) (8 + difPx) + px;
                paragraphSpacing = (float) (10 + difPx * 0.92);
            }

            this.fontSize = px;
            this.fontScale = fontScale;

            renderConfig.setFontSize(px);
            renderConfig.setLineHeight(lineSpacing);
            renderConfig.setParagraphSpacing(paragraphSpacing);

            this.webView.loadUrl("javascript:setFontLineHeight('" + lineSpacing + "')");
            this.webView.loadUrl("javascript:setParagraphHeight('" + paragraphSpacing + "')");
        }
    }

    // Only the first non-null source is kept, while useUrlLoading is replaced on every call.
    public void setChapterSource(boolean useUrlLoading, EpubResourceLoader chapterSource) {
        this.useUrlLoading = useUrlLoading;
        if (this.chapterSource == null) {
            this.chapterSource = chapterSource;
        }
    }

    // Derives line and paragraph spacing from the pixel size and scale. Example: px 18 at scale 1
    // gives difPx 2, line spacing 28 and paragraph spacing 11.84.
    public void setFontSizeLayout(boolean resetRecords, boolean firstLoad, int px, float fontScale) {
        if (webView != null) {
            if (resetRecords) {
                this.resetState();
            }

            int standardFontSize = 14;
            // Integer division truncates toward zero, so px 13 gives difPx 0 and px 11 gives -1.
            int difPx = (px - standardFontSize) / 2;

            float lineSpacing;
            float paragraphSpacing;

            // fontScale is matched exactly against 1.5, 2 and 2.5; any other value takes the last
            // branch.
            if (fontScale == 1.5f) {
                lineSpacing = (float) (5 + difPx * 0.67) + px;
                paragraphSpacing = (float) (10 + difPx * 0.92);
            } else if (fontScale == 2f) {
                lineSpacing = (float) (11 + difPx * 1.33) + px;
                paragraphSpacing = (float) (10 + difPx * 0.92);
            } else if (fontScale == 2.5f) {
                lineSpacing = (float) (11 + difPx * 1.33) + px;
                paragraphSpacing = (float) (19 + difPx * 2.5);
            } else {
                lineSpacing = (float) (8 + difPx) + px;
                paragraphSpacing = (float) (10 + difPx * 0.92);
            }

            this.fontSize = px;
            this.fontScale = fontScale;

            renderConfig.setFontSize(px);
            renderConfig.setLineHeight(lineSpacing);
            renderConfig.setParagraphSpacing(paragraphSpacing);

            // On later changes the new values are also pushed into the loaded page through script.
            if (!firstLoad) {
                webView.loadUrl("javascript:setFontLineHeight('" + lineSpacing + "')");
                webView.loadUrl("javascript:setParagraphHeight('" + paragraphSpacing + "')");
                webView.loadUrl("javascript:setFontSize('" + px + "')");
            }
        }
    }

    // Registered with the WebView in init; page script reports through loadFinished whether its
    // load succeeded.
    public class ScriptBridge {
        ScriptBridge() {
        }

        @JavascriptInterface
        public void loadFinished(boolean success) {
            loadFinished = success;
        }
    }

    // Tears down the calculator and its WebView. It assumes init has run, because renderConfig is
    // reset unconditionally.
    public void release() {
        EpubPageCalculator instance = this;
        if (instance != null) {
            // Pending delayed measurements are dropped first, so none run against the destroyed
            // WebView.
            handler.removeCallbacksAndMessages(null);

            bookId = 0;
            isLandscape = false;

            totalSections = 0;

            renderMode = 1;

            viewWidth = 0;
            viewHeight = 0;

            if (imageUrls != null && !imageUrls.isEmpty()) {
                imageUrls.clear();
            }

            resetState();
            renderConfig.reset();
            autoAdvance = true;
            useUrlLoading = false;

            if (chapterSource != null) {
                chapterSource = null;
            }

            if (webView != null) {
                // The client is detached before the blank load, so that load does not trigger a
                // measurement.
                webView.setWebViewClient(null);

                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(false);
                webView.clearCache(true);

                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();

                // The view is removed from its parent before destroy, as WebView requires
                // detaching before it is destroyed.
                ViewGroup parentView = (ViewGroup) webView.getParent();
                if (parentView != null) {
                    parentView.removeView(webView);
                }

                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        }
    }
}
