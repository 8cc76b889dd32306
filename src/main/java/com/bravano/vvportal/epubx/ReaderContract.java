/*
 * Declares the contract between the EPUB reader's presenter and its view as two nested interfaces.
 * The presenter side covers setup, chapter and page lookups, WebView resource and image loading,
 * position changes and teardown. The view side hands two page counts back to the presenter. The
 * view is tied to this presenter type through BaseView's type parameter.
 */
package com.bravano.vvportal.epubx;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bravano.vvportal.epubx.activity.page.ReaderCallback;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.epub.model.ChapterTitle;

import java.util.ArrayList;

public interface ReaderContract {
    interface ReaderPresenter extends com.bravano.vvportal.BasePresenter {

        void initialize(int i, int i2);

        void appendToc(int i, ArrayList<ChapterTitle> arrayList);

        void setBookKey(String str);

        void setStyleSheet(String str, String str2, String str3, String str4);

        /**
         * Callers pass all fourteen arguments by position. Several share a type, so two swapped
         * arguments of the same type still compile.
         */
        void renderPage(String str, String str2, boolean z, boolean z2, WebView webView, int i, int i2, float f, String str3, boolean z3, int i3, boolean z4, int i4, int i5);

        void setLocked(boolean z);

        WebResourceResponse loadResource(String str, String str2, int pageType);

        String getPageText(int currentPage);

        String getChapterUrl(int readDirection);

        String getChapterFile(int readDirection);

        String getChapterName(int font);

        String getChapterHref(int readDirection);

        /**
         * The two buildPageUrl overloads differ only by the extra String after the page number. In
         * ReaderPresenterImpl, that String selects building from a named section file instead of
         * by index.
         */
        String buildPageUrl(int page, String imgSrc, boolean show, String sn, ReaderCallback ini);

        String buildPageUrl(int digest, boolean show, String sn, ReaderCallback ini);

        Bitmap getImage(String file);

        ChapterInfo findPage(int page);

        ChapterInfo getPageRange(int page);

        ChapterInfo getPageLocation(int page, float tri);

        int getCurrentChapter();

        int getCurrentPageIndex();

        int getPageCountBefore(int font);

        int getChapterPageCount(int readDirection);

        int getChapterCount();

        int getTotalPages();

        boolean isPaged();

        boolean hasResource(String key);

        boolean canGoNext();

        boolean canGoPrevious();

        int calcPageIndex(int font, int fontSize, float lineHeight, String face, boolean pageUp, int pageType);

        void moveToPosition(int orientation, float spacing);

        void moveToAnchor(String filePath);

        void seekToPage(int page, float lineheight);

        void destroy();

        void clearCache();
    }

    /**
     * ReaderPresenterImpl forwards its own getChapterPageCount and getTotalPages calls to these
     * two methods.
     */
    interface ReaderView extends com.bravano.vvportal.BaseView<ReaderPresenter> {
        int getChapterPageCount(int font);

        int getTotalPages();
    }
}
