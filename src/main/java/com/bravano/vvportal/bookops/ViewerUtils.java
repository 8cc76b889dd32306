/*
 * Static helpers for the viewer's media and lesson screens: they convert 1-based pages to 0-based
 * list indexes, find playlist rows by group id, update a MediaInfo's position and state and
 * refresh the matching row, format times as mm:ss, and add or find the video toolbar fragment.
 * addVideoToolbar and findVideoToolbar share one tag, so a fragment added by the first can be
 * found by the second.
 */
package com.bravano.vvportal.bookops;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.TextView;

import cn.touchv.aj37cv1.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.multimedia.fragment2.PlaylistFragment;
import com.bravano.vvportal.multimedia.video.VideoToolbarFragment;
import com.bravano.vvportal.viewer.state.BookCatalog;
import com.bravano.vvportal.viewer.state.MediaInfo;
import com.bravano.vvportal.viewer.state.ViewerLocation;

import java.util.ArrayList;

// 阅读器业务逻辑工具类
public class ViewerUtils {
    // 视频工具栏Fragment标签
    private static final String FRAG_VIDEO_TOOLBAR = "FRAG_VIDEO_TOOLBAR";

    // 计算前一个索引，防止越界
    public static int prevIndex(int index) {
        // Clamps at zero: 5 gives 4, 1 and 0 both give 0; a negative index still gives index - 1.
        return index != 0 ? index - 1 : 0;
    }

    // 按比例缩放
    public static int scaleProportionally(int value, int total, int ratio) {
        // Float math then rounding: value 3, total 8, ratio 100 gives 37.5, rounded to 38; a total
        // of 0 yields infinity or NaN, which Math.round turns into Integer.MAX_VALUE or 0.
        return Math.round(1.0f * value / total * ratio);
    }

    // 查找分组ID与给定值相同的位置，找不到时返回-1
    public static int findIndexByPage(ArrayList<ViewerLocation> viewerLocations, int page) {
        // Returns the first match only.
        int len = viewerLocations.size();
        int result = -1;
        if (!viewerLocations.isEmpty()) {
            int i = 0;
            while (i < len) {
                if (viewerLocations.get(i).groupId == page) {
                    result = i;
                    break;
                }
                i++;
            }
        }
        return result;
    }

    // 获取视频栏Fragment
    public static VideoToolbarFragment findVideoToolbar(FragmentManager manager) {
        // Returns null when no fragment has this tag.
        return (VideoToolbarFragment) manager.findFragmentByTag(FRAG_VIDEO_TOOLBAR);
    }

    // 获取目录中指定位置的媒体，越界时返回null
    public static MediaInfo getEntryAt(BookCatalog catalog, int index) {
        // Guards a null catalog and both ends of the range.
        if (catalog == null || index < 0 || index >= catalog.mediaList.size()) return null;
        return catalog.mediaList.get(index);
    }

    // 更新播放进度
    public static void updatePlaybackProgress(int page, int currentPosition, BookItem bookItem, BookCatalog catalog, PlaylistFragment playerQueue) {
        // Pages past catalog.trial are skipped unless the course is accessible; page is 1-based,
        // so prevIndex converts it before the list lookup.
        if (BookshelfWorker.isCourseAccessible(bookItem) || page <= catalog.trial) {
            int targetIndex = prevIndex(page);
            MediaInfo curMedia = catalog.mediaList.get(targetIndex);
            // width holds the playback position; under 100, height is set to 1 as well.
            curMedia.width = currentPosition;

            if (currentPosition < 100 && curMedia.height != 1) {
                curMedia.height = 1;
            }

            if (playerQueue != null) {
                ArrayList<ViewerLocation> viewerLocationList = playerQueue.getLessons();
                // The playlist row is found by group id equal to page, then refreshed; no match
                // refreshes nothing.
                int mediaIndex = findIndexByPage(viewerLocationList, page);
                if (mediaIndex >= 0) {
                    playerQueue.refreshLesson(mediaIndex);
                }
            }
        }
    }

    // 更新播放状态
    public static void updatePlaybackState(int page, int state, BookCatalog catalog, PlaylistFragment playerQueue) {
        // Unlike updatePlaybackProgress, there is no access or trial check and no bounds check;
        // page 0 maps to index 0.
        int targetIndex = prevIndex(page);
        MediaInfo curMedia = catalog.mediaList.get(targetIndex);
        curMedia.height = state;
        if (playerQueue != null) {
            ArrayList<ViewerLocation> viewerLocationList = playerQueue.getLessons();
            int mediaIndex = findIndexByPage(viewerLocationList, page);
            if (mediaIndex >= 0) {
                playerQueue.refreshLesson(mediaIndex);
            }
        }
    }

    // 添加视频工具栏Fragment并提交
    public static void addVideoToolbar(FragmentTransaction transaction, Fragment fragment) {
        transaction.add(R.id.frag_container_video_toolbar, fragment, FRAG_VIDEO_TOOLBAR);
        // commit only schedules the transaction, so findVideoToolbar may return null until it
        // runs.
        transaction.commit();
    }

    // 以"分:秒"格式显示毫秒时长
    public static void showPlaybackTime(TextView view, int millis) {
        // Integer division drops the milliseconds: 125999 becomes 125 s, shown as "02:05".
        showTime(view, millis / 1000);
    }

    // 查找类型为2且分组ID为index + 1的位置，找不到时返回-1
    public static int findMediaEntryIndex(ArrayList<ViewerLocation> viewerLocations, int index) {
        if (viewerLocations != null) {
            int len = viewerLocations.size();
            for (int i = 0; i < len; i++) {
                ViewerLocation location = viewerLocations.get(i);
                // index is 0-based while groupId is 1-based, so index 0 matches groupId 1 of type
                // 2.
                if (location.partId == 2 && location.groupId == index + 1) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void showTime(TextView view, int seconds) {
        // Minutes are not capped at 60: 3725 s shows as "62:05".
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        view.setText((minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (remainder < 10 ? "0" + remainder : "" + remainder));
    }

    // 保存课程阅读记录
    public static void saveCourseRecord(BookCatalog catalog, int progress) {
        // The record is the member's position in the course's current lesson; member must be
        // non-null here.
        ReadingTaskManager.getInstance().saveBookAndRecord(catalog.id, VVPApplication.instance.user.id, catalog.currentLesson, progress, System.currentTimeMillis(), catalog.id);
    }
}
