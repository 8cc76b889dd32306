/*
 * Displays a collapsible course menu tree as a flat RecyclerView list of visible ViewerLocation
 * rows, split into folder rows (partId 1) and lesson rows. Each rebuild of the list runs in a
 * LoadItemsTask: the worker thread filters menu.locations down to the visible nodes, and
 * onPostExecute on the main thread puts them into items. Construction and setData replace the list
 * whole. A folder click flips that folder's expanded flag and computes a DiffUtil diff against a
 * snapshot of items. selectLesson moves an offsetY marker between MediaInfo entries and rebinds
 * the affected rows.
 */
package com.bravano.vvportal.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.action.ResourceListener;
import com.bravano.vvportal.bookops.ViewerUtils;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.tree.TreeUtil;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.MediaInfo;
import com.bravano.vvportal.viewer.state.ViewerLocation;
import com.bravano.vvportal.viewholder.CourseMenuLessonHolder;
import com.bravano.vvportal.viewholder.MenuFolderViewHolder;

import java.util.ArrayList;

public class CourseMenuAdapter extends RecyclerView.Adapter implements MenuFolderViewHolder.OnFolderClickListener {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Rows currently shown, in display order; within this class it is rewritten only in applyDiff
     * and showResult, both on the main thread.
     */
    public ArrayList<ViewerLocation> items;

    private ResourceListener lessonListener;
    private OnLoadedListener loadListener;
    private BookItem book;
    private BookCatalog menu;

    private final boolean freeAccess;
    /**
     * Indent sizes for three nesting levels, read once and handed to every holder the adapter
     * creates.
     */
    private final int marginLevel0;
    private final int marginLevel1;
    private final int marginLevel2;

    public CourseMenuAdapter(Context context, BookItem book, BookCatalog menu, boolean freeAccess,
                             ResourceListener lessonListener, OnLoadedListener loadListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();

        this.freeAccess = freeAccess;
        this.lessonListener = lessonListener;
        this.loadListener = loadListener;

        this.book = book;
        this.menu = menu;
        // Starts an initial load that replaces items whole once the worker has filtered
        // menu.locations; until it finishes the list stays empty.
        new LoadItemsTask().execute();

        marginLevel0 = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.course_menu_margin_level_0);
        marginLevel1 = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.course_menu_margin_level_1);
        marginLevel2 = VVPApplication.instance.getResources().getDimensionPixelSize(R.dimen.course_menu_margin_level_2);
    }

    /**
     * data is the pair built by buildDiffData: the new visible list at index 0 and the diff
     * against the snapshot at index 1. It is only applied while items still equals that snapshot.
     */
    private void applyDiff(Object[] data) {
        ArrayList<ViewerLocation> pendingLocations = (ArrayList<ViewerLocation>) data[0];
        DiffUtil.DiffResult diffResult = (DiffUtil.DiffResult) data[1];

        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(pendingLocations);
    }

    private void toggleFolder(ViewerLocation location) {
        // Null or leaf locations have nothing to expand, so clicks on them are ignored.
        if (location == null || location.isLeaf()) return;

        // Expanding the last row notifies the load listener once the update is applied
        boolean scrollAfterLoad = false;
        // Only expanding can push new children below the last visible row. For example, expanding
        // the final folder of 10 rows adds its children from row 10 on, which is the case that
        // ends in onLoaded. items.get(size - 1) needs at least one row, which holds when location
        // comes from a bound row.
        if (!location.expanded) {
            ViewerLocation lastItem = items.get(items.size() - 1);
            scrollAfterLoad = lastItem.equals(location);
        }

        // The flag is flipped before the task starts, so the rebuild that follows sees the new
        // state.
        location.setExpanded(!location.expanded);
        new LoadItemsTask(location, scrollAfterLoad).execute();
    }

    private void scrollToItem(int colIndex) {
        // A negative result means no row was found for colIndex, and nothing is rebound.
        int mediaIndex = ViewerUtils.findIndexByPage(items, colIndex);
        if (mediaIndex >= 0) {
            notifyItemChanged(mediaIndex);
        }
    }

    private Object[] buildDiffData(ArrayList<ViewerLocation> oldItems) {
        // Reads menu.locations off the main thread; the diff compares against a snapshot of the
        // items list.
        ArrayList<ViewerLocation> pendingLocations = TreeUtil.filterVisibleNodes(menu.locations);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(oldItems, pendingLocations));

        return new Object[] { pendingLocations, diffResult };
    }

    @Override
    public int getItemCount() {
        // A null menu gives no rows, even if items still holds rows from an earlier load.
        return menu == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // partId picks the holder: 1 creates a folder holder, and any other value a lesson holder.
        return items.get(position).partId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == 1) {
            View rootView = inflater.inflate(R.layout.holder_course_menu_folder, parent, false);
            // The adapter itself is the folder click listener, so a folder tap ends in
            // toggleFolder.
            holder = new MenuFolderViewHolder(rootView, freeAccess, this,
                    marginLevel0, marginLevel1, marginLevel2);
        } else {
            View rootView = inflater.inflate(R.layout.holder_course_menu_lesson, parent, false);
            holder = new CourseMenuLessonHolder(rootView, freeAccess, lessonListener,
                    marginLevel0, marginLevel1, marginLevel2);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewerLocation location = items.get(position);
        // Only lesson rows use the last-row flag; folder holders do not receive it.
        boolean isLastItem = position == getItemCount() - 1;

        if (holder instanceof MenuFolderViewHolder) {
            ((MenuFolderViewHolder) holder).bind(location, book, menu);
        } else if (holder instanceof CourseMenuLessonHolder) {
            ((CourseMenuLessonHolder) holder).bind(location, book, menu, isLastItem);
        }
    }

    /**
     * Swapping book or menu starts an initial-style load, which replaces items whole with
     * notifyDataSetChanged instead of diffing.
     */
    public void setData(BookItem book, BookCatalog menu) {
        this.menu = menu;
        this.book = book;

        new LoadItemsTask().execute();
    }

    @Override
    public void onFolderClicked(ViewerLocation item) {
        toggleFolder(item);
    }

    public void selectLesson(int pageIndex, int position) {
        // Out-of-range page indexes are ignored; menu must be non-null here because mediaList is
        // read first.
        if (pageIndex < 0 || pageIndex >= menu.mediaList.size()) return;

        // Clears the first media whose offsetY is 1 and rebinds its row. colIndex - 1 is looked
        // up, so a media with colIndex 5 searches for column 4.
        for (MediaInfo media : menu.mediaList) {
            if (media.offsetY == 1) {
                media.offsetY = 0;
                scrollToItem(media.colIndex - 1);
                break;
            }
        }

        // Marks the chosen page. The caller supplies the row to rebind, and a negative position
        // skips that redraw.
        menu.mediaList.get(pageIndex).offsetY = 1;

        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public interface OnLoadedListener {
        void onLoaded();
    }

    private class ItemDiffCallback extends DiffUtil.Callback {
        private final ArrayList<ViewerLocation> oldItems;
        private final ArrayList<ViewerLocation> newItems;

        public ItemDiffCallback(ArrayList<ViewerLocation> oldItems, ArrayList<ViewerLocation> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems == null ? 0 : oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems == null ? 0 : newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity and content both use equals, so DiffUtil reports only insertions, removals
            // and moves, never an in-place change.
            return newItems.get(newItemPosition).equals(oldItems.get(oldItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return newItems.get(newItemPosition).equals(oldItems.get(oldItemPosition));
        }
    }

    // An initial load replaces the whole list; otherwise the change is applied as a diff
    private class LoadItemsTask extends AsyncTask<Void, Void, Object[]> {
        private final ViewerLocation item;
        private final boolean scrollAfter;
        private boolean initialLoad;
        private int scrollPosition = -1;
        private ArrayList<ViewerLocation> oldItems;

        /**
         * Initial-load form: no snapshot or toggled item is needed because the result replaces
         * items whole.
         */
        LoadItemsTask() {
            scrollAfter = false;
            initialLoad = true;
            item = null;
        }

        /**
         * Folder-toggle form: scrollAfter asks showResult to call onLoaded once the new rows are
         * in place.
         */
        LoadItemsTask(ViewerLocation item, boolean scrollAfter) {
            this.item = item;
            this.scrollAfter = scrollAfter;
            initialLoad = false;
            // Snapshot taken on the main thread so the worker never reads the live list.
            oldItems = new ArrayList<>(items);
        }

        @Override
        protected Object[] doInBackground(Void[] params) {
            // Runs on a worker thread; it reads menu.locations and the snapshot, never the live
            // items list.
            return loadData(params);
        }

        @Override
        protected void onPostExecute(Object[] data) {
            showResult(data);
        }

        protected Object[] loadData(Void[] params) {
            if (!initialLoad) {
                // The toggled item's index in the new list is kept in scrollPosition, which stays
                // -1 if the item is absent.
                Object[] data = buildDiffData(oldItems);

                // A diff task built with a null item skips the position search.
                if (item == null) return data;

                ArrayList<ViewerLocation> newItems = (ArrayList<ViewerLocation>) data[0];
                int size = newItems.size();

                for (int i = 0; i < size; i++) {
                    ViewerLocation location = newItems.get(i);
                    if (location.equals(item)) {
                        scrollPosition = i;
                        break;
                    }
                }

                return data;
            }

            // The initial load returns a one-element array, and showResult reads only data[0] in
            // that case.
            return new Object[] { TreeUtil.filterVisibleNodes(menu.locations) };
        }

        protected void showResult(Object[] data) {
            if (!initialLoad) {
                // A diff is valid only against the list it was computed from. For example, two
                // quick folder taps take both snapshots before either task finishes. When the
                // second result arrives, items no longer equals its snapshot, so the list is
                // replaced whole.
                if (items.equals(oldItems)) {
                    applyDiff(data);
                } else {
                    // The list changed since the diff was computed; replace it whole.
                    items.clear();
                    items.addAll((ArrayList<ViewerLocation>) data[0]);
                    notifyDataSetChanged();
                }

                // Rebinds the toggled folder at its new row, because equals-based diffing never
                // reports it as changed.
                if (scrollPosition != -1) {
                    notifyItemChanged(scrollPosition);
                }
                if (scrollAfter && loadListener != null) {
                    loadListener.onLoaded();
                }
            } else {
                items.clear();

                ArrayList<ViewerLocation> pendingLocations = (ArrayList<ViewerLocation>) data[0];
                // A null result leaves the menu empty instead of failing.
                if (pendingLocations != null) {
                    items.addAll(pendingLocations);
                }

                notifyDataSetChanged();
            }
        }
    }
}
