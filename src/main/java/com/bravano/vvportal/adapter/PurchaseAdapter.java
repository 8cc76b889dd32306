/*
 * Lists purchased DownloadTask entries, or one placeholder row when there are none, and pushes
 * status changes to rows from a background executor. While binding, each row's position is
 * recorded in readyItems (taskDone 1) or pendingItems (any other value), with the task's BaseItem
 * as the value. markReady, markFailed and markPaid find rows through these maps, change taskLevel
 * and send the affected positions to the handler, which is left to refresh them. setItems clears
 * both maps together with the list.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.startup.BookViewUtils;
import com.bravano.vvportal.viewholder.EmptyPurchaseHolder;
import com.bravano.vvportal.viewholder.PurchaseHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class PurchaseAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private PurchaseHolder.PurchaseListener purchaseListener;
    private EmptyPurchaseHolder.ListHeightProvider noPurchaseListener;

    private final int itemWidth;
    private final int itemHeight;

    private final Handler handler;

    private ArrayList<DownloadTask> items;
    /**
     * Position-to-item maps filled only in onBindViewHolder, so a row that has never been bound
     * cannot be found by an update.
     */
    private HashMap<Integer, BaseItem> pendingItems;
    private HashMap<Integer, BaseItem> readyItems;

    private boolean hasItems;

    public PurchaseAdapter(Context context, Handler handler, PurchaseHolder.PurchaseListener purchaseListener, EmptyPurchaseHolder.ListHeightProvider noPurchaseListener) {
        inflater = LayoutInflater.from(context);
        this.purchaseListener = purchaseListener;
        this.noPurchaseListener = noPurchaseListener;
        this.handler = handler;

        items = new ArrayList<>();
        pendingItems = new HashMap<>();
        readyItems = new HashMap<>();
        hasItems = true;

        Resources res = context.getResources();
        itemWidth = res.getDimensionPixelSize(R.dimen.purchase_book_width);
        itemHeight = res.getDimensionPixelSize(R.dimen.purchase_book_height);
    }

    // Runs on the application executor; bound positions are posted to the handler for refresh
    private void updateStatus(final int kind, final int type, final int state) {
        // The work runs on VVPApplication's executor, not the main thread; only row positions are
        // handed back through postUpdate.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                updateProgress(kind, type);
                // Type 1 always selects readyItems here, so the new state is applied only to rows
                // bound as ready whose BaseItem id equals kind.
                ArrayList<Integer> positions = findItemKeys(1, kind);

                for (Integer position : positions) {
                    if (position != -1) {
                        items.get(position).taskLevel = state;
                        postUpdate(position);
                    }
                }
            }
        });
    }

    private void postUpdate(Integer insertIndex) {
        if (handler != null) {
            // The message has what 0 and carries the row position as obj; with no handler nothing
            // is sent.
            Message m = handler.obtainMessage(0, insertIndex);
            handler.sendMessage(m);
        }
    }

    private ArrayList<Integer> findItemKeys(int type, int itemId) {
        // Type 1 reads readyItems; any other value reads pendingItems.
        return type == 1 ? findReadyKeys(itemId) : findPendingKeys(itemId);
    }

    private void updateProgress(int itemId, int type) {
        try {
            for (int i = 0; i < items.size(); i++) {
                DownloadTask task = items.get(i);

                // Only tasks with taskDone 2 whose series tags include the id take part.
                if (task.taskDone != 2) continue;

                Series series = (Series) task.taskItem;
                if (!series.seriesTags.contains(String.valueOf(itemId))) {
                    continue;
                }

                // A null result leaves the task as it was; otherwise result[0] becomes the new
                // taskLevel.
                int[] result = BookViewUtils.getBookItemSize(series, itemId, type, task.taskLevel);
                if (result == null) continue;

                int oldLevel = task.taskLevel;
                task.taskLevel = result[0];
                ArrayList<Integer> positions = findPendingKeys(task.taskId);

                for (Integer position : positions) {
                    // Pending rows are posted only when the level actually changed; a task staying
                    // at level 1 posts nothing.
                    if (position != -1 && oldLevel != result[0]) {
                        postUpdate(position);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the loop, such as a taskItem that is not a Series, is logged and
            // ends the pass.
            ErrorLogger.log(e);
        }
    }

    private ArrayList<Integer> findReadyKeys(int itemId) {
        ArrayList<Integer> keys = new ArrayList<>();

        for (HashMap.Entry<Integer, BaseItem> entry : readyItems.entrySet()) {
            // Several positions can hold the same item id, so every matching key is returned.
            if (entry.getValue().id == itemId) {
                keys.add(entry.getKey());
            }
        }

        return keys;
    }

    private ArrayList<Integer> findPendingKeys(int itemId) {
        ArrayList<Integer> keys = new ArrayList<>();

        for (HashMap.Entry<Integer, BaseItem> entry : pendingItems.entrySet()) {
            if (entry.getValue().id == itemId) {
                keys.add(entry.getKey());
            }
        }

        return keys;
    }

    @Override
    public int getItemCount() {
        int size = items.size();
        // An empty list gives one placeholder row, view type 0.
        return size == 0 ? 1 : size;
    }

    @Override
    public int getItemViewType(int position) {
        return items.size() == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            View rootView = inflater.inflate(R.layout.holder_purchase, parent, false);
            holder = new PurchaseHolder(rootView, itemWidth, itemHeight);
            ((PurchaseHolder) holder).setListener(purchaseListener);
        } else {
            View rootView = inflater.inflate(R.layout.holder_no_purchase, parent, false);
            holder = new EmptyPurchaseHolder(rootView, noPurchaseListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PurchaseHolder) {
            DownloadTask item = items.get(position);

            // taskDone 1 files the position as ready; every other value, including 2 and 3, files
            // it as pending.
            if (item.taskDone == 1) {
                readyItems.put(position, item.taskItem);
            } else {
                pendingItems.put(position, item.taskItem);
            }

            ((PurchaseHolder) holder).bind(item, position);
        } else if (holder instanceof EmptyPurchaseHolder) {
            ((EmptyPurchaseHolder) holder).showEmptyState(0, hasItems);
        }
    }

    public void setItems(ArrayList<DownloadTask> items) {
        // hasItems is true before any setItems call. Afterwards it is false only when the given
        // list is null or empty, and the placeholder is bound with it.
        hasItems = false;
        this.items.clear();
        // The maps are cleared with the list because their keys are positions in the old list.
        readyItems.clear();
        pendingItems.clear();

        if (items != null && !items.isEmpty()) {
            hasItems = true;
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    public void markReady(int position) {
        // The argument is passed on as kind, so it is matched against BaseItem ids in readyItems
        // rather than used as a row index; ready uses type 1 and state 1.
        updateStatus(position, 1, 1);
    }

    public void markFailed(int position) {
        // Failed uses 3 for both type and state, and paid below uses 2 for both.
        updateStatus(position, 3, 3);
    }

    public void markPaid(int position) {
        updateStatus(position, 2, 2);
    }
}
