/*
 * Shows a flat list of books, wrapping each BookItem in a Progress row and binding it as a shelf
 * book cell with view type 1. There is no header row, so an adapter position is the same as the
 * list index. Download and reading events arrive by book id. Each state method looks the id up in
 * the inherited id-to-position index that binding fills, checks that the row still holds that id,
 * changes the book's serial state or seq value, and refreshes only that row.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.adapter.base.PendingStateAdapter;
import com.bravano.vvportal.bookops.BookshelfWorker;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.pay.PayHelper;
import com.bravano.vvportal.viewholder.BookShelfViewHolder;

import java.util.ArrayList;

public class BookListAdapter2 extends PendingStateAdapter {

    /**
     * Filled once in the constructor and never resized afterwards, so the positions recorded while
     * binding keep pointing at the same books.
     */
    private ArrayList<Progress> bookItems;

    public BookListAdapter2(Context context, Handler handler, ArrayList<BookItem> books, BookShelfViewHolder.BookActionListener callback) {
        super(context, handler, callback);

        bookItems = new ArrayList<>();

        for (BookItem item : books) {
            // Every row is built with the same constant arguments apart from the book, so the
            // order of the given list is the display order.
            bookItems.add(new Progress(1, -1L, -1, item, false));
        }
    }

    @Override
    public int getItemCount() {
        return bookItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
        BookShelfViewHolder holder = new BookShelfViewHolder(v, this, handler, itemWidth, itemHeight, paddingStart, paddingEnd);
        holder.setActionListener(callback);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Progress bookItem = bookItems.get(position);
        //保存位置
        putIndex(((BookItem) bookItem.progressItem).id, position);
        //绑定数据 并传递viewType
        ((BookShelfViewHolder) holder).bind(bookItem, position, 1);
    }

    /**
     * Takes an adapter position rather than a book id. A negative value is ignored, and a position
     * past the end finds no book, so nothing changes.
     */
    public void applyCategoryProgress(int position, BookTag bookTag) {
        if (position < 0) return;
        BookItem item = getCategoryAt(position);
        if (item != null) {
            PayHelper.markPurchased(item, bookTag);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onRetry(int position) {
        Progress item = null;

        // Only the upper bound is checked, so callers must pass a non-negative position. An
        // out-of-range position leaves every row unchanged.
        if (position < bookItems.size()) {
            item = bookItems.get(position);
        }

        if (null != item) {
            item.progressDone = false;
        }
    }

    // 设置loading状态
    public void markCategoryWaiting(int bookId) {
        int position = getIndex(bookId);
        if (position < 0) return;
        BookItem book = getCategoryAt(position);
        // The id comparison guards against an index entry that points at a row now holding a
        // different book.
        if (book == null || book.id != bookId) return;
        //设置等待状态
        book.serial = 2;

        notifyItemChanged(position);
    }

    public void updateCategoryReadProgress(int bookId, int prg) {
        //置为阅读状态
        int position = getIndex(bookId);
        if (position < 0) return;

        BookItem book = getCategoryAt(position);
        // Progress is applied only to books that BookshelfWorker.isCourseAccessible accepts; other
        // books keep their current state and are not refreshed.
        if (book == null || book.id != bookId || !BookshelfWorker.isCourseAccessible(book))
            return;

        book.seq = prg;

        if (book.serial != 1) {
            book.serial = 1;
        }

        notifyItemChanged(position);
    }

    public void markCategoryFailed(int bookId) {
        int position = getIndex(bookId);
        if (position < 0) return;

        BookItem book = getCategoryAt(position);
        if (book == null || book.id != bookId) return;

        book.serial = 3;

        notifyItemChanged(position);
    }

    public void markCategoryDownloading(int bookId) {//置为下载状态
        int position = getIndex(bookId);
        if (position < 0) return;

        BookItem book = getCategoryAt(position);
        if (book == null || book.id != bookId) return;

        // A seq of 0 is replaced by 3 before the row shows as downloading. For example, seq 0
        // becomes seq 3 with serial 1, while seq 5 stays 5.
        if (book.seq == 0) {
            book.seq = 3;
        }

        book.serial = 1;

        notifyItemChanged(position);
    }

    public void markCategoryPaused(int bookId) {
        int position = getIndex(bookId);
        if (position < 0) return;

        BookItem book = getCategoryAt(position);
        if (book == null || book.id != bookId) return;

        // Same seq rule as markCategoryDownloading; serial 4 is then set instead of 1.
        if (book.seq == 0) {
            book.seq = 3;
        }

        //更新状态
        book.serial = 4;

        notifyItemChanged(position);
    }

    /**
     * Returns null for a position at or past the end. A negative position is not checked, so every
     * caller here filters it out first.
     */
    public BookItem getCategoryAt(int position) {
        BookItem book = null;

        if (position < bookItems.size()) {
            book = (BookItem) bookItems.get(position).progressItem;
        }

        return book;
    }
}
