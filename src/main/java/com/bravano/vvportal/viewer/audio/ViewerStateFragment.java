/*
 * Holds viewer objects that must outlive a recreated activity: onCreate calls
 * setRetainInstance(true), so this instance and its fields (EPUB and page load tasks, progress
 * save task, search view and results, per-page highlight data, video controller and download task)
 * survive a configuration change. Callers store and fetch them through plain setters and getters.
 * clear and clearAll empty only the search results and highlights, leaving the tasks, controllers
 * and views in place.
 */
package com.bravano.vvportal.viewer.audio;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Pair;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.download3.DownloadTask;
import com.bravano.vvportal.search.PageSearchResult;
import com.bravano.vvportal.search.model.SearchResult;
import com.bravano.vvportal.search.view.SearchView;
import com.bravano.vvportal.viewer.epub.EpubLoadTask;
import com.bravano.vvportal.viewer.epub.ProgressSaveTask;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.video.VideoController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewerStateFragment extends BaseFragment {

    private EpubLoadTask epubLoadTask;
    private PageLoadTask pageLoadTask;
    private ProgressSaveTask progressSaveTask;

    //搜索
    private SearchView searchView;
    /**
     * First holds the list of search results, second a map from Integer keys to per-page results;
     * both are emptied in place by clearAll.
     */
    private Pair<List<SearchResult>, Map<Integer, PageSearchResult>> searchResults;
    /**
     * Keyed by page index; created lazily on the first putPageHighlight, so it stays null until
     * then and is set back to null by clearAll.
     */
    private Map<Integer, Pair<RectF, HashMap<Integer, RectF>>> pageHighlights;

    private VideoController videoController;

    //下载
    private DownloadTask downloadTask;

    @Override
    protected void onAttachContext(Context context) {
    }

    public PageLoadTask getPageLoadTask() {
        return pageLoadTask;
    }

    public ProgressSaveTask getProgressSaveTask() {
        return progressSaveTask;
    }

    public EpubLoadTask getEpubLoadTask() {
        return epubLoadTask;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void setPageLoadTask(PageLoadTask pageLoadTask) {
        this.pageLoadTask = pageLoadTask;
    }

    public void setProgressSaveTask(ProgressSaveTask progressSaveTask) {
        this.progressSaveTask = progressSaveTask;
    }

    public void setEpubLoadTask(EpubLoadTask epubLoadTask) {
        this.epubLoadTask = epubLoadTask;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    public void setVideoController(VideoController videoController) {
        this.videoController = videoController;
    }

    public void setSearchResults(Pair<List<SearchResult>, Map<Integer, PageSearchResult>> searchResults) {
        this.searchResults = searchResults;
    }

    public Pair<List<SearchResult>, Map<Integer, PageSearchResult>> getSearchResults() {
        return searchResults;
    }

    /**
     * Replaces any earlier highlight stored for the same page index.
     */
    public void putPageHighlight(Pair<RectF, HashMap<Integer, RectF>> data, int pageIndex) {
        if (pageHighlights == null) pageHighlights = new HashMap<>();

        pageHighlights.put(pageIndex, data);
    }

    /**
     * Returns null both when nothing was stored for this page and when no highlight has been
     * stored at all yet.
     */
    public Pair<RectF, HashMap<Integer, RectF>> getPageHighlight(int pageIndex) {
        return pageHighlights != null ? pageHighlights.get(pageIndex) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance is what keeps the running tasks and cached results alive across
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void clear() {
        clearAll();
    }

    /**
     * Empties the collections themselves before dropping the references, so any caller still
     * holding the same list or map sees it empty too.
     */
    public void clearAll() {
        if (searchResults != null) {
            if (searchResults.first != null) searchResults.first.clear();
            if (searchResults.second != null) searchResults.second.clear();
            searchResults = null;
        }

        if (pageHighlights != null) {
            pageHighlights.clear();
            pageHighlights = null;
        }
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }
}
