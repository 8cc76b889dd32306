/*
 * Tracks one download job: name, type, path, size, done and total counts, state, url, progress,
 * hash, tag, metadata, level, timings, the item being fetched, a BookTag owner and a paused flag.
 * Tasks sort newest first by taskTime. equals and hashCode cover identity, progress count, type
 * and size, and equals also compares the owner's id.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class DownloadTask implements Serializable, Comparable {
    public int taskId;
    public String taskName;
    public int taskType;
    public String taskPath;
    public int taskSize;
    public int taskDone;
    public int taskTotal;
    public int taskState;
    public String taskUrl;
    public double taskProgress;
    public String taskHash;
    public String taskTag;
    public String taskMeta;
    public int taskLevel;
    public BaseItem taskItem;
    public long taskStart;
    public long taskTime;
    public long taskEnd;
    public BookTag taskOwner;
    public boolean taskPaused;

    public DownloadTask(int taskId, String taskName, int taskType, String taskPath,
                        int taskSize, int taskDone, int taskTotal, int taskState,
                        String taskUrl, double taskProgress, String taskHash, String taskTag, String taskMeta,
                        int taskLevel, BaseItem taskItem, long taskStart, long taskTime,
                        long taskEnd, BookTag taskOwner,
                        boolean taskPaused) {
        this.taskId = taskId;
        this.taskName = taskName;
        this.taskType = taskType;
        this.taskPath = taskPath;
        this.taskSize = taskSize;
        this.taskDone = taskDone;
        this.taskTotal = taskTotal;
        this.taskState = taskState;
        this.taskUrl = taskUrl;
        this.taskProgress = taskProgress;
        this.taskHash = taskHash;
        this.taskTag = taskTag;
        this.taskMeta = taskMeta;
        this.taskLevel = taskLevel;
        this.taskItem = taskItem;
        this.taskStart = taskStart;
        this.taskTime = taskTime;
        this.taskEnd = taskEnd;
        this.taskOwner = taskOwner;
        this.taskPaused = taskPaused;

    }

    // Newer tasks (larger taskTime) sort first.
    public int compareByTime(DownloadTask task) {
        // Returns only -1, 0 or 1. Example: taskTime 100 against 200 gives a difference of -100,
        // which is below zero, so the result is 1 and this task sorts after the newer one.
        return this.taskTime - task.taskTime < 0L ? 1 : this.taskTime - task.taskTime == 0L ? 0 : -1;
    }

    @Override
    public int compareTo(Object object) {
        // The cast throws ClassCastException for any argument that is not a DownloadTask.
        return this.compareByTime((DownloadTask) object);
    }

    /**
     * Equality uses id, done count, type, owner id and size. hashCode uses id, done count, type and size.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = true;
        if (this != object) {
            if (object != null && this.getClass() == object.getClass()) {
                DownloadTask downloadTask = (DownloadTask) object;
                if (this.taskId != downloadTask.taskId) {
                    result = false;
                } else if (this.taskDone != downloadTask.taskDone) {
                    result = false;
                } else if (this.taskType != downloadTask.taskType) {
                    result = false;
                } else if (this.taskOwner.id != downloadTask.taskOwner.id) {
                    result = false;
                } else if (this.taskSize != downloadTask.taskSize) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Leaving the owner out keeps the hash consistent with equals: equal tasks always hash
        // alike, and tasks that differ only by owner merely collide. Example: id 1, done 0, type 2
        // and size 10 give 31, then 963, then 29863.
        int result = taskId;
        result = 31 * result + taskDone;
        result = 31 * result + taskType;
        result = 31 * result + taskSize;
        return result;
    }
}
