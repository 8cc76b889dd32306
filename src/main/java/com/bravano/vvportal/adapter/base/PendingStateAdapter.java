/*
 * Base adapter that keeps one pending retry, a flag plus a position, and replays it on request.
 * setPending records both under the adapter's lock, and retryIfPending checks the flag and, if it
 * is set, calls retryPending, which runs the subclass's onRetry and then refreshes that row. It
 * also keeps a map from data position to book position, and card sizes read once in the
 * constructor.
 */
package com.bravano.vvportal.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;

import com.bravano.vvportal.action.PageStateListener;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.viewholder.BookShelfViewHolder;

/**
 * 状态分发适配器基类
 */
public abstract class PendingStateAdapter extends RecyclerView.Adapter implements PageStateListener {
    // 是否存在等待执行的操作
    private boolean hasPendingLoad;
    // 下一个等待执行操作的位置
    private int pendingPosition;
    protected final Handler handler;
    protected final BookShelfViewHolder.BookActionListener callback;
    protected SparseIntArray indexMap;
    protected final LayoutInflater inflater;

    // item sizes
    protected int itemWidth;
    protected int itemHeight;
    protected int paddingStart;
    protected int paddingEnd;

    public PendingStateAdapter(Context context, Handler handler, BookShelfViewHolder.BookActionListener callback) {
        // Runs before the subclass constructor body, so an override of initDimens cannot rely on
        // subclass fields being set yet.
        initDimens();
        inflater = LayoutInflater.from(context);
        indexMap = new SparseIntArray();
        this.handler = handler;
        this.callback = callback;
    }

    protected void putIndex(int dataPosition, int bookPosition) {
        indexMap.put(dataPosition, bookPosition);
    }

    protected void initDimens() {
        // Only entries 0, 1, 4 and 5 are read, as width, height, start padding and end padding.
        int[] dims = BookViewUtils.getCardSizes();

        itemWidth = dims[0];
        itemHeight = dims[1];
        paddingStart = dims[4];
        paddingEnd = dims[5];
    }

    protected void clear() {
        indexMap.clear();
    }

    @Override
    public void setPending(boolean load, int position) {
        synchronized (this) {
            // Both fields are written together under the same lock that isPending uses.
            this.hasPendingLoad = load;
            this.pendingPosition = position;
        }
    }

    @Override
    public boolean isPending() {
        synchronized (this) {
            return hasPendingLoad;
        }
    }

    /**
     * 加载等待的状态
     */
    @Override
    public boolean retryIfPending() {
        // Returns true whenever the flag is set, even if the stored position is -1 and nothing is
        // retried; the flag is not cleared here.
        if (isPending()) {
            retryPending();
            return true;
        }
        return false;
    }

    protected int getIndex(int position) {
        // Returns -1 for a position with no entry.
        return indexMap.get(position, -1);
    }

    protected void removeIndex(int position) {
        indexMap.delete(position);
    }

    public void retryPending() {
        // A position of -1 means nothing to retry. onRetry runs first so the rebind from
        // notifyItemChanged sees its effect; e.g. setPending(true, 3) then retryIfPending calls
        // onRetry(3) and refreshes row 3.
        if (pendingPosition != -1) {
            onRetry(pendingPosition);
            notifyItemChanged(pendingPosition);
        }
    }

    public abstract void onRetry(int position);
}
