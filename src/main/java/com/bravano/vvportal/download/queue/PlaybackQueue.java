/*
 * Holds page tasks waiting to play in three live lists (current, primary and secondary), plus
 * saved copies of primary and secondary. saveLists snapshots primary and secondary. restoreSaved
 * clears the live lists and moves the snapshot back, so a set of tasks can be put aside and
 * resumed. nextPlayable picks the next task from these lists by the request's format. Methods
 * synchronize on the single instance, but getters hand out the lists themselves, and setters
 * install the caller's list as the live one.
 */
package com.bravano.vvportal.download.queue;

import android.util.Pair;

import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.util.ArrayList;

public class PlaybackQueue {
    private static volatile PlaybackQueue instance = null;

    private PlaybackQueue() {
        currentList = new ArrayList<>();
        primaryList = new ArrayList<>();
        secondaryList = new ArrayList<>();
        savedPrimary = new ArrayList<>();
        savedSecondary = new ArrayList<>();
    }


    public static PlaybackQueue getInstance() {
        if (instance == null) {
            synchronized (PlaybackQueue.class) {
                if (instance == null) {
                    instance = new PlaybackQueue();
                }
            }
        }
        return instance;
    }

    private ArrayList<PageTask> currentList;
    private ArrayList<PageTask> primaryList;
    private ArrayList<PageTask> secondaryList;
    private ArrayList<PageTask> savedPrimary;//暂存的主优先级队列
    private ArrayList<PageTask> savedSecondary;//暂存的次优先级队列

    /**
     * Clears the live lists even when nothing was saved, and empties the saved lists after moving
     * them. A second call with no save in between therefore leaves all lists empty.
     */
    public synchronized void restoreSaved() {
        currentList.clear();
        primaryList.clear();
        secondaryList.clear();

        if (!savedPrimary.isEmpty()) {
            primaryList.addAll(savedPrimary);
            savedPrimary.clear();
        }

        if (!savedSecondary.isEmpty()) {
            secondaryList.addAll(savedSecondary);
            savedSecondary.clear();
        }
    }

    /**
     * Returns early when both live lists are empty, keeping any earlier snapshot; otherwise the
     * old snapshot is replaced. currentList is not saved.
     */
    public synchronized void saveLists() {
        if (primaryList.isEmpty() && secondaryList.isEmpty()) {
            return;
        }

        clearSaved();

        if (!primaryList.isEmpty()) {
            savedPrimary.addAll(primaryList);
        }

        if (!secondaryList.isEmpty()) {
            savedSecondary.addAll(secondaryList);
        }
    }

    public synchronized void resetAll() {
        clearAllButCurrent();
        currentList.clear();
    }

    public synchronized void clearAllButCurrent() {
        primaryList.clear();
        secondaryList.clear();
        savedPrimary.clear();
        savedSecondary.clear();
    }

    /**
     * Unlike resetAll, this keeps the saved snapshot, so restoreSaved can still bring it back.
     */
    public synchronized void clearCurrentLists() {
        currentList.clear();
        primaryList.clear();
        secondaryList.clear();
    }

    public synchronized void clearSaved() {
        savedPrimary.clear();
        savedSecondary.clear();
    }

    public synchronized void clearSecondary() {
        secondaryList.clear();
    }

    public synchronized void clearPrimary() {
        primaryList.clear();
    }

    public synchronized PageTask peekCurrent() {
        return !currentList.isEmpty() ? currentList.get(0) : null;
    }

    public synchronized boolean isPrimaryEmpty() {
        return primaryList.isEmpty();
    }

    public synchronized PageTask peekPrimary() {
        return !primaryList.isEmpty() ? primaryList.get(0) : null;
    }

    public synchronized boolean isSecondaryEmpty() {
        return secondaryList.isEmpty();
    }

    public synchronized PageTask peekSecondary() {
        return !secondaryList.isEmpty() ? secondaryList.get(0) : null;
    }

    public synchronized void setCurrentList(ArrayList<PageTask> taskList) {
        this.currentList = taskList;
    }

    public synchronized ArrayList<PageTask> getCurrentList() {
        return currentList;
    }

    public synchronized void removeFromCurrent(PageTask task) {
        currentList.remove(task);
    }

    public synchronized void setSecondaryList(ArrayList<PageTask> pageList) {
        this.secondaryList = pageList;
    }

    public synchronized ArrayList<PageTask> getPrimaryList() {
        return primaryList;
    }

    public synchronized void addAllPrimary(ArrayList<PageTask> originPageList) {
        primaryList.addAll(originPageList);
    }

    public synchronized ArrayList<PageTask> getSecondaryList() {
        return secondaryList;
    }

    public synchronized boolean hasPending() {
        return !(isPrimaryEmpty() && isSecondaryEmpty());
    }

    /**
     * Returns the next task paired with its source: 0 for current, 1 for primary, 2 for secondary.
     * Returns null when the request is null. For format 0, the head of current is used when its
     * type is -1, 11, 15 or 1; otherwise primary's head is used, then secondary's. If both are
     * empty, current's head is returned anyway, even if it has another type or is null. Format 1
     * always uses current. Any other format prefers secondary's head and falls back to current.
     * Example: format 0, current head of type 7, primary empty and secondary [s] gives (s, 2).
     */
    public synchronized Pair<PageTask, Integer> nextPlayable(BookRequest bookRequest) {//1.current 2.primary 3.secondary
        if (bookRequest == null) return null;
        PageTask task;
        int taskBy;
        if (bookRequest.format == 0) {
            task = peekCurrent();
            if (task != null && (task.type == -1 || task.type == 11 || task.type == 15)) {
                taskBy = 0;
            } else if (task != null && task.type == 1) {
                taskBy = 0;
            } else if (!isPrimaryEmpty()) {
                task = peekPrimary();
                taskBy = 1;
            } else if (!isSecondaryEmpty()) {
                task = peekSecondary();
                taskBy = 2;
            } else {
                taskBy = 0;
            }
        } else if (bookRequest.format == 1) {
            task = peekCurrent();
            taskBy = 0;
        } else {
            task = peekCurrent();
            if (!isSecondaryEmpty()) {
                task = peekSecondary();
                taskBy = 2;
            } else {
                taskBy = 0;
            }
        }
        return new Pair<>(task, taskBy);
    }
}
