/*
 * Keeps the app-wide download queue as two lists of BookRequest: playList, the active queue, and
 * pendingList, which holds requests for requeueing. Every method synchronizes on the single
 * instance, so list changes and scans do not interleave across threads. removeAllToPending stops
 * each active download and copies it to pending. flushPending merges flags from the active
 * entries, marks each pending book in the database, puts it back into playList and empties
 * pendingList.
 */
package com.bravano.vvportal.download.queue;

import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;

import java.util.ArrayList;

public class DownloadQueueManager {
    private static volatile DownloadQueueManager instance = null;

    private DownloadQueueManager() {
        playList = new ArrayList<>();
        pendingList = new ArrayList<>();
    }

    public static DownloadQueueManager getInstance() {
        if (instance == null) {
            synchronized (DownloadQueueManager.class) {
                if (instance == null) {
                    instance = new DownloadQueueManager();
                }
            }
        }
        return instance;
    }

    private ArrayList<BookRequest> playList;
    private ArrayList<BookRequest> pendingList;

    public synchronized BookRequest getDownloadedById(int id) {
        int size = playList.size();
        for (int i = 0; i < size; ++i) {
            if (playList.get(i).bookId == id) return playList.get(i);
        }
        return null;
    }

    public synchronized BookRequest getLastItem() {
        int endIndex = playList.size() - 1;
        return endIndex >= 0 ? playList.get(endIndex) : null;
    }

    /**
     * Does nothing unless the request is selected. In that case the entry with the same book id
     * takes its state through syncSelection, and every other entry is deselected.
     */
    public synchronized void applySelection(BookRequest bookRequest) {
        if (bookRequest.selected) {
            for (BookRequest item : playList) {
                if (item.bookId == bookRequest.bookId) {
                    item.syncSelection(bookRequest);
                } else {
                    item.selected = false;
                }
            }
        }
    }

    public synchronized BookRequest removeById(int bookId) {
        int size = playList.size();
        for (int i = 0; i < size; ++i) {
            if (playList.get(i).bookId == bookId) {
                return playList.remove(i);
            }
        }
        return null;
    }

    /**
     * Stops each queued download through DownloadDispatcher; the entries stay in playList.
     */
    public synchronized void deleteAllFromDb(DbConnection2 dbConnection2) {
        for (BookRequest item : playList) {
            DownloadDispatcher.stopDownload(dbConnection2, item.bookId, item.memberId);
        }
    }


    /**
     * Unlike applySelection, this ignores the argument's own selected flag and always leaves only
     * the matching book ids selected.
     */
    public synchronized void selectItem(BookRequest bookRequest) {
        for (BookRequest item : playList) {
            item.selected = item.bookId == bookRequest.bookId;
        }
    }

    /**
     * Removing an equal entry first means re-adding moves the request instead of duplicating it.
     * Equality is whatever BookRequest.equals defines.
     */
    public synchronized void addItem(BookRequest bookRequest, boolean isLastIndex) {
        if (playList.contains(bookRequest)) playList.remove(bookRequest);
        if (isLastIndex) playList.add(bookRequest);
        else playList.add(0, bookRequest);
    }

    public synchronized boolean containsItem(BookRequest bookRequest) {
        return playList.contains(bookRequest);
    }

    public synchronized boolean containsId(int bookId) {
        for (BookRequest item : playList) {
            if (item.bookId == bookId) return true;
        }
        return false;
    }

    public synchronized void clearItems() {
        playList.clear();
    }

    /**
     * Compares book ids, so another request object for the same book still counts as last. Returns
     * false on an empty list.
     */
    public synchronized boolean isLastItem(BookRequest downloadItem) {
        int endIndex = playList.size() - 1;
        return endIndex >= 0 && playList.get(endIndex).bookId == downloadItem.bookId;
    }

    /**
     * seriesTags holds book ids as strings, so each entry's id is compared in decimal form. An
     * empty tag set returns false without a scan.
     */
    public synchronized boolean hasIdInList(Series series) {
        if (!series.seriesTags.isEmpty()) {
            for (BookRequest item : playList) {
                if (series.seriesTags.contains(String.valueOf(item.bookId))) return true;
            }
        }
        return false;
    }

    /**
     * Each item is copied to pendingList but also stays in playList.
     */
    public synchronized void removeAllToPending(DbConnection2 dbConnection2) {
        for (BookRequest item : playList) {
            DownloadDispatcher.stopDownload(dbConnection2, item.bookId, item.memberId);
            addPending(item);
        }
    }

    public synchronized void removePendingById(int bookId) {
        int size = pendingList.size();
        for (int i = 0; i < size; ++i) {
            if (pendingList.get(i).bookId == bookId) {
                pendingList.remove(i);
                return;
            }
        }
    }

    public synchronized void addPending(BookRequest bookRequest) {
        if (pendingList.contains(bookRequest)) pendingList.remove(bookRequest);
        pendingList.add(bookRequest);
    }

    public synchronized void clearPending() {
        pendingList.clear();
    }

    /**
     * Returns at once when nothing is pending. Otherwise it works in three steps: carry flags over
     * from playList, requeue each pending item, then empty pendingList.
     */
    public synchronized void flushPending(DbConnection2 dbConnection2) {
        int pendingSize = pendingList.size();
        if (pendingSize <= 0) return;

        int clickItemSize = playList.size();

        boolean hasSelect = false;

        for (int i = 0; i < clickItemSize; ++i) {
            BookRequest item = playList.get(i);
            if (item.selected) {
                hasSelect = true;
                break;
            }
        }

        // carry offline and selection flags of queued items over to the pending ones
        for (int clickIndex = 0; clickIndex < clickItemSize; ++clickIndex) {
            BookRequest clickItem = playList.get(clickIndex);

            for (int pendingIndex = 0; pendingIndex < pendingSize; ++pendingIndex) {
                BookRequest pendingItem = pendingList.get(pendingIndex);

                // When an active entry is selected, every pending entry is deselected during the
                // first outer pass, before matching entries copy their flags. Example: with
                // playList [A selected, B] and pending [B offline, C], pass A deselects B and C,
                // and pass B leaves B not selected and still offline.
                if (hasSelect && clickIndex == 0) pendingItem.selected = false;

                if (clickItem.bookId == pendingItem.bookId) {
                    pendingItem.isOffline |= clickItem.isOffline;
                    pendingItem.selected = clickItem.selected;
                }
            }
        }

        // Selected items go to the end of playList, and the others go to the front. A failure in
        // marking, queueing or waitDownload is logged, and the next item is still processed.
        for (int pendingIndex = 0; pendingIndex < pendingSize; ++pendingIndex) {
            BookRequest pendingItem = pendingList.get(pendingIndex);
            try {
                DownloadDispatcher.markBookPending(dbConnection2, pendingItem);
                if (pendingItem.selected) addItem(pendingItem, true);
                else addItem(pendingItem, false);
                DownloadDispatcher.waitDownload(dbConnection2, pendingItem.pdfStatus, pendingItem.bookId, pendingItem.memberId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        clearPending();
    }

    public synchronized BookRequest getPendingById(int bookId) {
        int size = pendingList.size();
        for (int i = 0; i < size; ++i) {
            if (pendingList.get(i).bookId == bookId) return pendingList.get(i);
        }
        return null;
    }

    /**
     * progressPage 1 means a single book whose id is in id; any other value requires
     * progressItem to be a Series, or the cast fails.
     */
    public synchronized boolean matchesRequest(Progress message) {
        // An empty playList returns false without reading progressItem, so the cast runs only when
        // there are entries.
        for (BookRequest item : playList) {
            if (message.progressPage == 1) {
                if (item.bookId == message.progressItem.id) return true;
            } else {
                Series series = (Series) message.progressItem;
                if (series.seriesTags.contains(String.valueOf(item.bookId))) return true;
            }
        }
        return false;
    }
}
