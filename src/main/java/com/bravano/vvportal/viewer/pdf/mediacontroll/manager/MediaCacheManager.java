/*
 * Caches media groups per page id for a paged book viewer, loads missing pages on a background
 * AsyncTask and announces each finished update with a broadcast. updatePages is the main entry
 * point: it drops cached pages outside the requested set, works out pendingPages, stores the
 * ordered current page ids, then either starts a MediaLoadTask or broadcasts at once. The task
 * reads each page's links and background-music item, merges the new groups into cacheMap under the
 * manager's lock, and broadcasts. Readers turn page positions into page ids through currentPageIds
 * and pick one list from a group by a numeric type code.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.manager;

import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.PageLayoutUtil;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.PdfLinkView;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaGroup;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.questionbank.data.entity.QuestionBankData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class MediaCacheManager {

    // 媒体数据加载缓存
    public HashMap<Integer, MediaGroup> cacheMap = new HashMap<>();
    /**
     * Ordered page ids of the current view; getMediaList, findNextMedia, getAllMediaOfType and
     * hasMediaData index or iterate it by position, and setPageIds replaces the reference rather
     * than copying it.
     */
    public ArrayList<Integer> currentPageIds = new ArrayList<>();
    /**
     * Book-level media, built by the load task only while it is null.
     */
    public ArrayList<MediaItem> mediaList;
    public HashSet<Integer> pendingPages;    // 待加载的页面
    private BookState pdfConfig;
    private MediaLoadTask loadTask;

    /**
     * A null map yields null instead of throwing; a level missing from the map also yields null.
     */
    private static LinkStyle getCacheById(int level, HashMap<Integer, LinkStyle> cacheMap) {
        if (cacheMap != null) {
            return cacheMap.get(level);
        }
        return null;
    }

    public static LinkStyle getCacheByItem(MediaItem item, HashMap<Integer, LinkStyle> cacheMap) {
        // Maps mediaType 1 to level 1, 2 to 2 and 4 to 3; any other type falls through with level
        // 0, so for example mediaType 3 looks up key 0.
        int level = 0;
        switch (item.mediaType) {
            case 1:
                level = 1;
                break;
            case 2:
                level = 2;
                break;
            case 4:
                level = 3;
                break;
        }
        return getCacheById(level, cacheMap);
    }

    /**
     * Several type codes share one list (1, 3, 7 and 8 all read mediaList); an unlisted code
     * returns null, which every caller in this class turns into an empty result or a skipped page.
     */
    private ArrayList<MediaItem> selectList(int type, MediaGroup mediaGroup) {
        if (mediaGroup == null) {
            return null;
        }
        ArrayList<MediaItem> list = null;
        switch (type) {
            case 1:
            case 3:
            case 7:
            case 8:
                list = mediaGroup.mediaList;
                break;
            case 2:
                list = mediaGroup.linkList;
                break;
            case 5:
            case 10:
                list = mediaGroup.bgmList;
                break;
            case 6:
            case 11:
                list = mediaGroup.inlineList;
                break;
        }
        return list;
    }

    /**
     * Runs on the load task's background thread; being synchronized keeps the putAll from
     * interleaving with readers and with updatePages releasing entries.
     */
    private synchronized void mergeAndNotify(HashMap<Integer, MediaGroup> newMap, boolean firstChange, boolean firstCreateView, boolean loopChange) {
        // An empty map still triggers the broadcast, so listeners hear about a load that found
        // nothing or failed early.
        if (!newMap.isEmpty()) {
            cacheMap.putAll(newMap);
        }
        sendLoadComplete(firstChange, firstCreateView, loopChange);
    }

    private void sendLoadComplete(boolean firstChange, boolean firstCreateView, boolean loopChange) {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.data.load.complete");
        intent.putExtra("KEY_MEDIA_FIRST_CHANGE", firstChange);
        intent.putExtra("KEY_MEDIA_FIRST_CREATE_VIEW", firstCreateView);
        intent.putExtra("KEY_MEDIA_LOOP_CHANGE", loopChange);
        BroadcastSender.sendBroadcast(intent);
    }

    /**
     * pagePosition is an index into currentPageIds, not a page id, and must be non-negative; a
     * position past the end gives an empty list.
     */
    public synchronized ArrayList<MediaItem> getMediaList(int pagePosition, int type) {
        if (pagePosition < currentPageIds.size()) {
            return getMediaByType(currentPageIds.get(pagePosition), type);
        }
        return new ArrayList<>();
    }

    public void cancelLoad() {
        // cancel(true) lets the running task stop at its next isCancelled check; clearing the
        // reference lets startLoad keep at most one task referenced at a time.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public void setPdfConfig(BookState pdfConfig) {
        this.pdfConfig = pdfConfig;
    }

    /**
     * Only releases cached pages outside the filtered set; it loads nothing, leaves currentPageIds
     * alone and sends no broadcast. pdfConfig must already be set because its pageCount is read.
     */
    public synchronized void loadPages(HashSet<Integer> pageSet) {
        if (pageSet != null) {
            HashSet<Integer> workingPageSet = PageLayoutUtil.filterPageSet(pageSet, pdfConfig.pageCount);
            HashSet<Integer> loadedPageSet = new HashSet<>();
            // Copies the key set so releasePages can remove entries from cacheMap while walking
            // the set.
            loadedPageSet.addAll(cacheMap.keySet());
            releasePages(loadedPageSet, workingPageSet);
        }
    }

    public synchronized void updatePages(HashSet<Integer> pageSet, ArrayList<Integer> currentPageIds, String keepFileName, boolean firstCreateView, boolean firstChange) {
        if (pageSet != null && currentPageIds != null) {
            HashSet<Integer> workingPageSet = PageLayoutUtil.filterPageSet(pageSet, pdfConfig.pageCount);
            ArrayList<Integer> workingCurrentPageIds = PageLayoutUtil.filterPageList(currentPageIds, pdfConfig.pageCount);

            HashSet<Integer> loadedPageSet = new HashSet<>();
            loadedPageSet.addAll(cacheMap.keySet());

            // Releasing first frees groups before any new load starts.
            releasePages(loadedPageSet, workingPageSet);

            // Uses the snapshot taken before releasing, so pendingPages is compared against what
            // was cached on entry.
            pendingPages = PageLayoutUtil.subtractPageSet(workingPageSet, loadedPageSet);

            // loopChange is true only when the filtered id list differs from the stored one; it
            // travels to listeners in the broadcast.
            boolean loopChange = setPageIds(workingCurrentPageIds);

            if (!pendingPages.isEmpty()) {
                startLoad(pendingPages, keepFileName, firstChange, firstCreateView, loopChange);
            } else {
                // Nothing to load, so listeners are told at once with the same three flags a
                // finished load would carry.
                sendLoadComplete(firstChange, firstCreateView, loopChange);
            }
        }
    }

    /**
     * release cache include pages which not contains in view set exclude pages
     *
     * @param loadedPages  cache owner
     * @param visiblePages exclude
     */
    private synchronized void releasePages(HashSet<Integer> loadedPages, HashSet<Integer> visiblePages) {
        // A null visible set means every loaded page is released, which is how releaseAllPages
        // empties the cache.
        if (visiblePages != null) {
            loadedPages = PageLayoutUtil.subtractPageSet(loadedPages, visiblePages);
        }
        if (!loadedPages.isEmpty()) {
            for (Integer page : loadedPages) {
                MediaGroup mediaGroup = cacheMap.get(page);
                if (mediaGroup != null) {
                    // Each group is released before removal; pages with no cache entry are
                    // skipped.
                    mediaGroup.release();
                    cacheMap.remove(page);
                }
            }
        }
    }

    private void startLoad(HashSet<Integer> pages, String keepFileName, boolean firstChange, boolean firstCreateView, boolean loopChange) {
        // Any earlier load is cancelled first; a cancelled task returns before merging, so its
        // partial results and broadcast are dropped.
        cancelLoad();
        // With no pdfConfig no task runs and no broadcast is sent for this update.
        if (pdfConfig != null) {
            loadTask = new MediaLoadTask(pdfConfig.bookId,
                    pdfConfig.isCache,
                    pdfConfig.pageCount, keepFileName, firstChange, firstCreateView, loopChange, pages);
            // Runs on the application's shared executor rather than AsyncTask's default serial
            // one.
            loadTask.executeOnExecutor(VVPApplication.instance.executor);
        }
    }

    public synchronized boolean containsPage(int pageId) {
        return currentPageIds.contains(pageId);
    }

    public synchronized boolean isSamePageIds(ArrayList<Integer> newPageIds) {
        return currentPageIds.equals(newPageIds);
    }

    /**
     * Returns whether the ids changed; an equal list leaves the old reference in place.
     */
    public synchronized boolean setPageIds(ArrayList<Integer> newPageIds) {
        if (!currentPageIds.equals(newPageIds)) {
            currentPageIds = newPageIds;
            return true;
        }
        return false;
    }

    /**
     * Concatenates the page's levelList then bgmList into a new list, so callers may modify the
     * result without touching the cache.
     */
    public synchronized ArrayList<MediaItem> getMediaByChapter(int pageId) {
        ArrayList<MediaItem> list = new ArrayList<>();
        MediaGroup group = cacheMap.get(pageId);
        if (group != null) {
            ArrayList<MediaItem> levelList = group.levelList;
            ArrayList<MediaItem> bgmList = group.bgmList;
            if (levelList != null && !levelList.isEmpty()) {
                list.addAll(levelList);
            }
            if (bgmList != null && !bgmList.isEmpty()) {
                list.addAll(bgmList);
            }
        }
        return list;
    }

    /**
     * Returns a copy; an unknown page or an unmapped type gives an empty list.
     */
    public synchronized ArrayList<MediaItem> getMediaByType(int pageId, int type) {
        ArrayList<MediaItem> list = new ArrayList<>();
        MediaGroup group = cacheMap.get(pageId);
        if (group != null) {
            ArrayList<MediaItem> tempList = selectList(type, group);
            if (tempList != null && !tempList.isEmpty()) {
                list.addAll(tempList);
            }
        }
        return list;
    }

    /**
     * Not synchronized; pendingPages is null until updatePages has run once, and is then left
     * untouched.
     */
    public void clearAll() {
        // Cancels before releasing so a running task cannot be stopped only after the cache was
        // emptied, though a task already past its last cancel check can still merge afterwards.
        cancelLoad();
        releaseAllPages();
        currentPageIds.clear();
        if (pendingPages != null) {
            pendingPages.clear();
        }
        if (mediaList != null) {
            mediaList.clear();
        }
    }

    /**
     * Walks pages in currentPageIds order, so items come out grouped by view position.
     */
    public synchronized ArrayList<MediaItem> getAllMediaOfType(int type) {
        ArrayList<MediaItem> list = new ArrayList<>();
        for (Integer integer : currentPageIds) {
            MediaGroup group = cacheMap.get(integer);
            if (group != null) {
                ArrayList<MediaItem> tempList = selectList(type, group);
                if (tempList != null && !tempList.isEmpty()) {
                    list.addAll(tempList);
                }
            }
        }
        return list;
    }

    /**
     * Snapshots the keys and passes null so releasePages frees every cached page.
     */
    public void releaseAllPages() {
        HashSet<Integer> pages = new HashSet<>();
        pages.addAll(cacheMap.keySet());
        releasePages(pages, null);
    }

    /**
     * chapterLevel is used directly as the key into pdfConfig.linkStyleMap; no pdfConfig gives
     * null.
     */
    public LinkStyle getChapterCache(int chapterLevel) {
        if (pdfConfig != null) {
            return getCacheById(chapterLevel, pdfConfig.linkStyleMap);
        }
        return null;
    }

    /**
     * True as soon as any current page's cached group has a non-empty bgmList; pages not yet
     * cached count as having none.
     */
    public synchronized boolean hasMediaData() {
        boolean result = false;
        for (Integer id : currentPageIds) {
            MediaGroup groupWraper = cacheMap.get(id);
            if (groupWraper != null && !groupWraper.bgmList.isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns {found ? 1 : 0, page position, offset}; all zero when nothing is found.
     */
    public synchronized int[] findNextMedia(int start, int offset, int type) {
        boolean hasNext = false;
        int pageIndex = 0;
        int offsetBgm;
        // Scans forward from position start; offset applies to the first page that has a list, and
        // once a page's list is too short the offset drops to 0 for the pages after it. Example:
        // ids [10, 11], offset 2, page 10 holding two items and page 11 one item: page 10 fails 2
        // < 2, offset becomes 0, page 11 passes 0 < 1, giving {1, 1, 0}.
        for (start = start; start < currentPageIds.size(); start++) {
            Integer pageId = currentPageIds.get(start);

            MediaGroup mediaGroup = cacheMap.get(pageId);
            // Pages not in the cache, or whose type maps to no list, are skipped without resetting
            // offset.
            if (mediaGroup != null) {
                ArrayList<MediaItem> list = selectList(type, mediaGroup);
                if (list != null) {
                    if (offset < list.size()) {
                        hasNext = true;
                        pageIndex = start;
                        break;
                    } else {
                        offsetBgm = offset;
                        // Inside the loop start is always below the size, so this branch always
                        // sets offset to 0.
                        if (start < currentPageIds.size()) {
                            offsetBgm = 0;
                        }
                        offset = offsetBgm;
                    }
                }
            }
        }
        if (!hasNext) {
            offset = 0;
            pageIndex = 0;
        }
        return new int[]{hasNext ? 1 : 0, pageIndex, offset};
    }

    /**
     * Captures the request's flags and page set when created, so a later updatePages cannot change
     * what this run loads or reports.
     */
    private class MediaLoadTask extends AsyncTask<Void, Object, Void> {
        private final int pageType;
        private final boolean isCache;
        private final HashSet<Integer> pageSet;
        private final int bookId;
        private final boolean firstCreateView;
        private final boolean firstChange;
        private final boolean loopChange;
        private final String keepPath;

        MediaLoadTask(int bookId, boolean isCache, int pageType, String keepPath,
                      boolean firstChange, boolean firstCreateView, boolean loopChange,
                      HashSet<Integer> pageSet) {
            this.pageSet = pageSet;
            this.bookId = bookId;
            this.isCache = isCache;
            this.pageType = pageType;
            this.keepPath = keepPath;
            this.firstChange = firstChange;
            this.firstCreateView = firstCreateView;
            this.loopChange = loopChange;
        }

        /**
         * The group is built for every page id, even one with no rows; links come first, then the
         * background-music item is appended to bgmList.
         */
        private MediaGroup createChapterCache(DbConnection2 conn2, int bookId,
                                              int pageId,
                                              HashMap<String, ArrayList<Object>> pageMap,
                                              HashMap<String, QuestionBankData> questionMap) {
            MediaGroup mediaGroup = new MediaGroup(pageId);
            fillCache(conn2, bookId, pageId, mediaGroup, pageMap, questionMap, pdfConfig.linkStyleMap);
            loadItemInto(conn2, bookId, pageId, mediaGroup.bgmList);
            return mediaGroup;
        }

        private void clearOldFiles(final int bookId, final String keepFileName) {
            // Deletion runs as a separate job on the executor, so it may still be running while
            // pages load.
            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Locks on the PdfLinkView class object so this sweep is serialised with any
                    // other code locking that class.
                    synchronized (PdfLinkView.class) {
                        File cacheFolder = FileCacheUtil.getMediaCacheDir(bookId);
                        File[] array = cacheFolder.listFiles();
                        if (array != null) {
                            for (File file : array) {
                                // keepFileName is compared with each file's absolute path, so it
                                // must be given as a full path to be spared; null spares nothing.
                                if (keepFileName != null && file.getAbsolutePath().equals(keepFileName)) {
                                    continue;
                                }
                                if (file.exists()) {
                                    File newFile = new File(file.getAbsolutePath() + "_delete");
                                    // Each file is renamed with a "_delete" suffix before
                                    // deletion; the return values are not checked, so a failed
                                    // rename or delete leaves the file.
                                    file.renameTo(newFile);
                                    newFile.delete();
                                }
                            }
                        }
                    }
                }
            });
        }

        private void loadMediaItem(DbConnection2 conn2, int bookId) {
            if (mediaList == null) {
                mediaList = new ArrayList<>();
                try {
                    MediaItem item = BookDao2.getInstance().buildBookMedia(conn2, bookId);
                    if (item != null) {
                        mediaList.add(item);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        private void fillCache(DbConnection2 conn2, int bookId, int chapterId, MediaGroup mediaGroup,
                               HashMap<String, ArrayList<Object>> pageMap,
                               HashMap<String, QuestionBankData> questionMap,
                               HashMap<Integer, LinkStyle> cacheConfig) {
            // Page ids of zero or below get no links, leaving their groups with only what
            // loadItemInto adds.
            if (chapterId > 0) {
                BookDao2.getInstance().loadPageLinks(conn2, bookId, chapterId, mediaGroup, pageMap, questionMap, cacheConfig);
            }
        }

        private void loadItemInto(DbConnection2 conn2, int bookId, int pageId, ArrayList<MediaItem> list) {
            try {
                MediaItem bgmMedia = BookDao2.getInstance().loadBgmMedia(conn2, bookId, pageId);
                if (bgmMedia != null) {
                    list.add(bgmMedia);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        protected Void doLoad(Void... voids) {
            HashMap<Integer, MediaGroup> list = new HashMap<>();
            // Started before the database work so the file sweep overlaps with loading.
            clearOldFiles(bookId, keepPath);

            DbConnection connBook = DbConnectionManager.getInstance().openDatabase();
            DbConnection2 connBook2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                if (pdfConfig != null) {
                    DbTaskRunner.deleteItemSync(connBook, bookId, pdfConfig.deleteItems);
                }
                loadMediaItem(connBook2, bookId);
                // Cancel checks sit after the book-level item and after each page, so a cancelled
                // task returns without merging or broadcasting.
                if (isCancelled()) {
                    return null;
                }
                //解析章节数据
                for (Integer id : pageSet) {
                    MediaGroup group = createChapterCache(connBook2,
                            bookId,
                            id,
                            pdfConfig.pageMap,
                            pdfConfig.questionMap);

                    if (group != null) {
                        list.put(id, group);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }
            } catch (Exception e) {
                // pages loaded before the failure are still merged below
                e.printStackTrace();
            } finally {
                // Both connections are closed on every path, including the early returns on
                // cancel.
                DbConnectionManager.getInstance().closeDatabase();
                DbConnectionManager2.getInstance().closeDatabase();
            }
            // Reached after normal completion or an exception, but not after a cancel return.
            mergeAndNotify(list, firstChange, firstCreateView, loopChange);
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return doLoad(voids);
        }
    }
}
