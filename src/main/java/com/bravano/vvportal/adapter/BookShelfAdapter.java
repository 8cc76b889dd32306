/*
 * Backs the bookshelf list. Adapter position 0 is a header row showing the category list, and
 * every later position p shows shelfItems[p - 1], which is either a single book (progressPage 1)
 * or a series. While binding, it records each row's position by id, with books in the inherited
 * index and series in a separate SparseIntArray; the id-based state methods use these to refresh
 * one row. Replacing or removing shelf entries updates the lists on the calling thread and pushes
 * download, reading-record and database work to the application executor. Series rows are
 * recomputed on that executor whenever a member book changes state, and changed positions are
 * posted to uiHandler as message 0.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.adapter.base.PendingStateAdapter;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.bookops.BookshelfWorker;
import com.bravano.vvportal.bookops.ReadingTaskManager;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.queue.DownloadQueueManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.viewholder.BookShelfViewHolder;
import com.bravano.vvportal.viewholder.ReadRecordViewHolder;

import java.util.ArrayList;

/**
 * ModuleTemp 书架的recycleView所使用的adapter
 * <p>
 * Use by the recycleView to show books.
 */

public class BookShelfAdapter extends PendingStateAdapter {
    /**
     * Given to the header holder when onCreateViewHolder builds it.
     */
    private ReadRecordViewHolder.OnRecordClickListener headerCallback;
    /**
     * Receives message what 0, with the changed adapter position as obj, from background series
     * updates. If it is null, those updates still change the data but post nothing.
     */
    private final Handler uiHandler;

    //数据
    private ArrayList<Progress> shelfItems;
    /**
     * Data for the header row; detachBook returns this same live list.
     */
    private ArrayList<BookItem> categories;
    //用于Update更新指定的item
    private SparseIntArray positionByBookId;

    /**
     * The last bound header holder, kept so setHeaderCover can reach it. It is null until the
     * header is first bound.
     */
    private ReadRecordViewHolder headerHolder;

    public BookShelfAdapter(Context context, Handler checkHandler, Handler uiHandler,
                            BookShelfViewHolder.BookActionListener callback, ReadRecordViewHolder.OnRecordClickListener headerCallback) {
        super(context, checkHandler, callback);
        this.headerCallback = headerCallback;
        this.uiHandler = uiHandler;
        positionByBookId = new SparseIntArray();
        shelfItems = new ArrayList<>();
        categories = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        //头部栏+条目数
        return shelfItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; types 0 and 1 choose the layout in onCreateViewHolder.
        int type;
        if (position == 0) type = 0;
        else {
            type = 1;
        }
        return type;
    }

    @Override
    public void onRetry(int position) {
        // The position is an adapter position; getBookAt applies the header offset.
        Progress item = getBookAt(position);

        if (null != item) {
            item.progressDone = false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            View v = inflater.inflate(R.layout.holder_book_shelf_header, parent, false);
            holder = new ReadRecordViewHolder(v, this);

            //设置监听器
            ((ReadRecordViewHolder) holder).setListener(headerCallback);
        } else {
            View v = inflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
            holder = new BookShelfViewHolder(v, this, handler, itemWidth, itemHeight, paddingStart, paddingEnd);

            //设置监听器
            ((BookShelfViewHolder) holder).setActionListener(callback);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReadRecordViewHolder) {
            //头部栏
            ((ReadRecordViewHolder) holder).bind(categories);

            //应该只有一个置顶的可以直接保存
            headerHolder = (ReadRecordViewHolder) holder;

        } else if (holder instanceof BookShelfViewHolder) {
            // Subtract one to skip the header row.
            Progress book = shelfItems.get(position - 1);

            //将所有的position存起来
            //正式书
            if (book.progressPage == 1) {
                // Stored positions include the header offset, so a stored position of 0 can never
                // be a book row, and lookups treat 0 as not found.
                putIndex(book.progressItem.id, position);
            } else {//系列
                // Any progressPage other than 1 is recorded here as a series. Because books and
                // series use separate maps, a book and a series with the same id do not overwrite
                // each other.
                positionByBookId.put(book.progressItem.id, position);
            }

            //绑定数据
            ((BookShelfViewHolder) holder).bind(book, position, 2);
        }
    }

    /**
     * Resolves the row by id and type (1 for a book, 2 for a series) and then marks it purchased
     * with the tag. A result of 0 or -1 means no row was found, so nothing changes.
     */
    public void applyDownloadProgress(int bookId, int shelfBookType, BookTag bookTag) {
        int pos = getPositionByType(bookId, shelfBookType);
        if (pos > 0) {
            Progress item = getBookAt(pos);
            if (item != null) {
                PayHelper.markPurchased(item.progressItem, bookTag);
                notifyItemChanged(pos);
            }
        }
    }

    public void setHeaderCover(Bitmap cover, boolean showCover) {
        if (headerHolder != null)
            headerHolder.setHeaderBackground(cover, showCover);
    }

    //设置全部数据
    public synchronized void setData(final ArrayList<Progress> items, ArrayList<BookItem> bookData) {
        //更新头部栏
        if (bookData != null) {
            // A null bookData leaves the header unchanged; a non-null one replaces it, even when
            // it is empty.
            categories.clear();
            categories.addAll(bookData);
        }

        //处理条目
        if (items != null) {
            // Snapshots the old rows before shelfItems is cleared below, because syncBooks runs
            // later on another thread and compares against this copy.
            final ArrayList<Progress> oldShelfItems = new ArrayList<>();
            oldShelfItems.addAll(shelfItems);

            VVPApplication.instance.executor.execute(new Runnable() {
                @Override
                public void run() {
                    syncBooks(items, oldShelfItems);
                }
            });

            // Both position maps are dropped because positions change with the new list. They fill
            // again as rows are rebound after notifyDataSetChanged.
            clear();
            shelfItems.clear();
            positionByBookId.clear();
            shelfItems.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Pairs old and new rows by progressPage and id. Each matched pair goes to updateBookState,
     * and every old row without a match is treated as removed and submitted to DownloadDispatcher.
     * A null or empty new list skips all of this. Example: old [book 7, series 7] and new [book 7]
     * compares book 7 and submits series 7.
     */
    private void syncBooks(ArrayList<Progress> newShelfItems, ArrayList<Progress> oldShelfItems) {
        if (newShelfItems != null && !newShelfItems.isEmpty()) {
            ArrayList<Progress> removeItems = new ArrayList<>();
            removeItems.addAll(oldShelfItems);
            for (int o = 0; o < oldShelfItems.size(); o++) {
                Progress oldProgress = oldShelfItems.get(o);
                for (Progress p : newShelfItems) {
                    if (p.progressPage == oldProgress.progressPage && p.progressItem.id == oldProgress.progressItem.id) {
                        updateBookState(oldProgress, p);
                        removeItems.remove(oldProgress);
                        break;
                    }
                }
            }
            //删除下载
            for (Progress item : removeItems) {
                DownloadDispatcher.submitProgressTask(item);
            }
        }
    }

    /**
     * Books use sellStatus as their state, and series always count as 3; only a change of state
     * acts. Example: old sellStatus 1, new 3, unchecked → marked pending; the same change with
     * checked true → nothing. A change to 2 marks the item pending only when the current user has
     * status 2.
     */
    private void updateBookState(Progress oldProgress, Progress newProgress) {
        int newState = newProgress.progressPage == 1 ? ((BookItem) newProgress.progressItem).sellStatus : 3;
        int oldState = oldProgress.progressPage == 1 ? ((BookItem) oldProgress.progressItem).sellStatus : 3;

        if (newState == oldState) return;

        if (newState == 3) {
            if (!newProgress.progressItem.checked) {
                markBookPending(newProgress);
            }
        } else if (newState == 2) {
            if (VVPApplication.instance.user != null && VVPApplication.instance.user.status == 2) {
                markBookPending(newProgress);
            }
        }
    }

    private void markBookPending(Progress item) {
        // An item already in state 3 is left alone; otherwise it is set to waiting (2) and queued.
        if (item.progressItem.serial != 3) {
            item.progressItem.serial = 2;
            DownloadDispatcher.submitProgressTask(item);
        }
    }

    /**
     * Returns null when no row matches the id for that type. Otherwise it removes the row, and for
     * a series also the member books, then returns the header list. The full refresh runs either
     * way.
     */
    public synchronized ArrayList<BookItem> detachBook(int bookId, int bookType) {
        ArrayList<BookItem> list = null;

        int pos = getPositionByType(bookId, bookType);

        if (pos > 0) {
            Progress item = getBookAt(pos);
            if (item != null) {
                //删除
                removeBook(item);
                list = getCategoriesFor(item);
            }
        }
        // A full refresh is needed because a removal shifts later rows, leaving their stored
        // positions stale until they are rebound.
        notifyDataSetChanged();
        return list;
    }

    //删除指定的书ids
    private void removeBooksByIds(ArrayList<String> unshelfIds) {
        // Matches are collected first and removed after the loop, because removing from shelfItems
        // while iterating it would throw ConcurrentModificationException.
        ArrayList<Progress> temp = new ArrayList<>();

        for (Progress progress : shelfItems) {
            // Only single books are considered. Ids are compared as decimal strings because the id
            // list holds strings.
            if (progress.progressPage != 1) continue;
            if (unshelfIds.contains(String.valueOf(progress.progressItem.id))) {
                temp.add(progress);
            }
        }

        // Records for all matched books are saved before any of them is removed.
        DbTaskRunner.saveRecordsAsync(temp);

        for (Progress item : temp) {
            removeBook(item);
        }
    }

    //从书架删除
    private void removeBook(Progress item) {
        // Cleanup is queued on the executor before the row is removed; the runnable holds the item
        // itself, so removing it from the list does not affect that work.
        persistBookAsync(item);

        shelfItems.remove(item);

        //正式书
        if (item.progressPage == 1) {
            // The id is dropped from the map for its kind, so later lookups miss instead of
            // pointing at another row.
            removeIndex(item.progressItem.id);
            BroadcastSender.sendBookDetailDelCollSuccess(item.progressItem.id);
        } else {//系列
            positionByBookId.delete(item.progressItem.id);
            BroadcastSender.sendSeriesDetailDelCollSuccess(item.progressItem.id);
        }
    }

    private ArrayList<BookItem> getCategoriesFor(Progress item) {
        // For a series, every shelf book listed in its seriesTags is also removed from the shelf.
        if (item.progressPage != 1) {
            ArrayList<String> unshelfIds = ((Series) item.progressItem).seriesTags;
            if (!unshelfIds.isEmpty()) {
                removeBooksByIds(unshelfIds);
            }
        }
        BroadcastSender.sendRecRefresh();
        DbTaskRunner.syncChannelIdsAsync(item);

        return categories;
    }

    private void persistBookAsync(final Progress item) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                // A connection is opened for each task and closed in finally, even if a step
                // throws.
                DbConnection2 connection = DbConnectionManager2.getInstance().openDatabase();
                try {
                    //是否在下载队列
                    boolean stillIn = DownloadQueueManager.getInstance().matchesRequest(item);
                    DownloadDispatcher.submitProgressTask(item);

                    ReadingTaskManager.getInstance().stopMedia(item);
                    ReadingTaskManager.getInstance().removeRecords(connection, item);
                    ReadingTaskManager.getInstance().deleteBook(item, stillIn);

                    BroadcastSender.sendAddCollToBookshelf();
                } finally {
                    DbConnectionManager2.getInstance().closeDatabase();
                }
            }
        });
    }

    public void markBookWaiting(int id) {
        // Series containing this book are recomputed in the background first; this book's own row
        // is then set to waiting (2).
        updateBookPages(id, 2);
        //置为等待状态
        int position = getIndex(id);
        // Position 0 is the header, so 0 and negative values are not book rows.
        if (position <= 0) return;
        Progress item = getBookAt(position);
        if (item == null || item.progressItem.id != id) return;
        //设置等待状态
        item.progressItem.serial = 2;

        notifyItemChanged(position);
    }

    public void updateReadProgress(int bookId, int prg) {
        // Series are recomputed with stat 0. Reading progress is applied only to rows that
        // BookshelfWorker.isItemAccessible accepts, and serial is forced to 1.
        updateBookPages(bookId, 0);
        //置为阅读状态
        int position = getIndex(bookId);
        if (position <= 0) return;

        Progress item = getBookAt(position);
        if (item == null || item.progressItem.id != bookId || !BookshelfWorker.isItemAccessible(item))
            return;

        item.progressItem.seq = prg;

        if (item.progressItem.serial != 1) {
            item.progressItem.serial = 1;
        }

        notifyItemChanged(position);
    }

    public void markBookDownloading(int bookId) {
        updateBookPages(bookId, 1);
        //置为下载状态
        int position = getIndex(bookId);

        if (position > 0) {
            Progress item = getBookAt(position);
            if (item != null && item.progressItem.id == bookId) {
                // A seq of 0 becomes 3 before the downloading state is set, as in markBookPaused.
                if (item.progressItem.seq == 0) {
                    item.progressItem.seq = 3;
                }
                item.progressItem.serial = 1;
            }

            // The row is refreshed even when the id check above fails.
            notifyItemChanged(position);
        }
    }

    public void markBookPaused(int bookId) {
        // Series are recomputed with stat 4, and the book row gets serial 4.
        updateBookPages(bookId, 4);
        int position = getIndex(bookId);
        if (position > 0) {
            Progress item = getBookAt(position);

            if (item != null && item.progressItem.id == bookId) {
                if (item.progressItem.seq == 0) {
                    item.progressItem.seq = 3;
                }

                //更新状态
                item.progressItem.serial = 4;

                notifyItemChanged(position);
            }
        }
    }

    public void markBookFailed(int bookId) {
        // Series are recomputed with stat 3, and the book row gets serial 3.
        updateBookPages(bookId, 3);

        int position = getIndex(bookId);
        if (position > 0) {
            Progress item = getBookAt(position);
            if (item != null && item.progressItem.id == bookId) {
                //更新状态
                item.progressItem.serial = 3;
                notifyItemChanged(position);
            }
        }
    }

    //重置系列计数
    public void clearSeriesUpdate(int seriesId) {
        // Looks the id up as a series (type 2). If the series is on the shelf, its addBookCount is
        // reset and the row refreshed; the stored-data deletion is queued either way.
        int pos = getPositionByType(seriesId, 2);
        if (pos > 0) {
            Progress item = getBookAt(pos);
            if (item != null) {
                ((Series) item.progressItem).addBookCount = 0;
                notifyItemChanged(pos);
            }
        }
        DbTaskRunner.deleteBookDataAsync(seriesId);
    }

    /*更新系列item状态*/
    private void updateBookPages(final int bookId, final int stat) {
        // Runs on the executor and reads shelfItems without the adapter's lock. Any exception is
        // logged and ends that pass.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //check all series
                    for (int i = 0; i < shelfItems.size(); i++) {
                        Progress item = shelfItems.get(i);
                        //系列
                        if (item.progressPage != 2) continue;
                        // Only series whose checked flag is set are recomputed.
                        if (!item.progressItem.checked) continue;

                        Series series = (Series) item.progressItem;
                        //有这本书
                        if (series.seriesTags.contains(String.valueOf(bookId))) {
                            // A null result leaves the series unchanged; otherwise index 0 is the
                            // new serial and index 1 the new seq.
                            int[] posInSeries = BookViewUtils.getBookItemSize(series, bookId, stat, item.progressItem.serial);
                            if (posInSeries != null) {
                                int oldS = item.progressItem.serial;
                                int oldE = item.progressItem.seq;

                                item.progressItem.serial = posInSeries[0];
                                item.progressItem.seq = posInSeries[1];

                                // SparseIntArray returns 0 for a missing key, so a series that has
                                // never been bound gets 0, and no message is posted.
                                int positionInAdapter = getPositionByBookId(item.progressItem.id);

                                //动态更新UI
                                if (positionInAdapter > 0
                                        && (oldS != posInSeries[0] || oldE != posInSeries[1])
                                        && uiHandler != null) {
                                    //已经在书架上
                                    Message msg = uiHandler.obtainMessage(0, positionInAdapter);
                                    uiHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Type 1 looks in the book index, type 2 in the series map, and any other type gives -1.
     */
    private int getPositionByType(int id, int bookType) {
        int position = -1;

        if (bookType == 1) {
            //获得position
            position = getIndex(id);
        } else if (bookType == 2) {
            position = getPositionByBookId(id);
        }

        return position;
    }

    private Progress getBookAt(int position) {
        // A position past the end gives null. Position 0 (the header) is not a valid argument, so
        // callers check pos > 0 first.
        return position - 1 < shelfItems.size() ? shelfItems.get(position - 1) : null;
    }

    private int getPositionByBookId(int bookId) {
        // Returns 0 for an id that was never stored, which callers read as not found because 0 is
        // the header.
        return positionByBookId.get(bookId);
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the position maps.
     */
    public ArrayList<Progress> getBooks() {
        return shelfItems;
    }

    /* 清数据 */
    public void clearAll() {
        // Unlike setData, this also empties the header data.
        clear();
        shelfItems.clear();
        categories.clear();
        positionByBookId.clear();

        notifyDataSetChanged();
    }

}
