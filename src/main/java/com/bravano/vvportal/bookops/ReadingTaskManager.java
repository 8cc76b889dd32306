/*
 * Opens books in the viewer and saves reading state, downloads, bookmarks and fonts to the local
 * databases. Callers share one instance from getInstance. Most save methods hand their work to the
 * application's executor, open a DbConnection2, call BookDao2, log any exception and close the
 * database in finally, so they return before the write is done. The open methods do nothing
 * without a logged-in user; otherwise they post a media event and start ViewerLoadingActivity with
 * the book id and type extras. The ids stored by setPendingIds are used by clearCaches, which
 * tears down downloads, cache files and the saved session, then resets them to -1.
 */
package com.bravano.vvportal.bookops;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.DbTaskRunner;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.database.BookDao2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoader;
import com.bravano.vvportal.download.db.DownloadInfoDao;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookItem;
import com.bravano.vvportal.model.IntPair;
import com.bravano.vvportal.model.Progress;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.event.MediaContinueEvent;
import com.bravano.vvportal.multimedia.event.MediaInterruptEvent;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.AppStateChecks;
import com.bravano.vvportal.util.BroadcastSender;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.PageLayoutUtil;
import com.bravano.vvportal.viewer.epub.layout.EpubPageFacade;
import com.bravano.vvportal.viewer.epub.model.BookmarkItem;
import com.bravano.vvportal.viewer.epub.model.ChapterInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookRequest;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 阅读任务管理器
public class ReadingTaskManager {
    /**
     * volatile makes the double-checked locking in getInstance safe, so another thread never sees
     * a half-built instance.
     */
    private static volatile ReadingTaskManager instance = null;
    /**
     * Pending ids are written by setPendingIds and read by clearCaches, where -1 means no pending
     * value; they are plain fields with no locking.
     */
    private int pendingBookId;
    private int pendingFileId;
    private int pendingType;

    // 私有构造方法
    private ReadingTaskManager() {

    }

    // 单例模式的实现
    public static ReadingTaskManager getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops a thread that waited on it from building a second instance.
        if (instance == null) {
            synchronized (ReadingTaskManager.class) {
                if (instance == null) {
                    instance = new ReadingTaskManager();
                }
            }
        }
        return instance;
    }

    // 打开书籍
    private void openBook(Activity activity, int bookId, int bookType) {
        // Without a logged-in user the call returns at once, so no media event is posted and no
        // screen opens.
        if (VVPApplication.instance.user == null) return;
        // The media event goes out before the viewer starts, so the playing media is told to stop
        // or go on for this book.
        postMediaEvent(bookId, bookType);
        Intent intent = new Intent(activity, ViewerLoadingActivity.class);
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_BOOK_TYPE", bookType);
        activity.startActivity(intent);
    }

    // 带有阅读记录的打开活动
    private void startActivityWithRecord(Activity activity, int bookId, boolean flag, int syncId, String userId, String token, int bookType, Intent intent) {
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_BOOK_TYPE", bookType);
        activity.startActivity(intent);
        // The record is saved only after the activity start is requested; it reads the logged-in
        // user's id, so callers check that a user exists first.
        if (flag) {
            DbTaskRunner.saveBookRecordAsync(VVPApplication.instance.user.id, bookId, 1, syncId, userId, token, null);
        }
    }

    // 删除书籍文件
    private void deleteBookFiles(Progress progress) {
        // Any exception is logged and swallowed, including a ClassCastException when progressItem
        // is not a Series; cache files not yet deleted are left in place.
        try {
            // A progressPage of 1 is treated as a single item whose own id is cleared; any other
            // value casts the item to a Series and clears each book in its bookList.
            if (progress.progressPage == 1) {
                StatsFileUtil.deleteCacheById(progress.progressItem.id);
            } else {
                Series series = (Series) progress.progressItem;
                for (int i = 0; i < series.bookList.size(); i++) {
                    StatsFileUtil.deleteCacheById(series.bookList.get(i).id);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // 推送媒体事件
    private void postMediaEvent(int bookId, int bookType) {
        // Types 0 and 1 always interrupt media. For other types, a playing book with the same id
        // gets a continue event and a different one an interrupt; if nothing is playing, no event
        // is posted.
        if (bookType == 0 || bookType == 1) {
            EventBus.getDefault().post(new MediaInterruptEvent());
        } else {
            BookItem book = MultimediaService.getPlayingBook();
            if (book != null) {
                if (book.id != bookId) {
                    EventBus.getDefault().post(new MediaInterruptEvent());
                } else {
                    EventBus.getDefault().post(new MediaContinueEvent());
                }
            }
        }
    }

    // 绘制高亮区域：列表中包含的区域为红色，其余为黄色，(图像——目标矩形)
    public Bitmap drawHighlights(Bitmap image, RectF rect, HashMap<Integer, RectF> rectFMap, ArrayList<Integer> indexList) {
        // The factor (named alpha, not a transparency) maps rect coordinates to bitmap pixels: a
        // bitmap 1000 px wide over a rect 500 wide gives 2.0, so a region left of 10.5 lands at
        // 21. Tops and bottoms are scaled by this same width-based factor.
        float w = rect.width();
        double alpha = image.getWidth() / w;
        // The canvas draws straight into the given bitmap, so the caller's bitmap is changed and
        // returned as the same object; Android's Canvas needs it to be mutable.
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();

        for (Map.Entry<Integer, RectF> rectMap : rectFMap.entrySet()) {
            RectF rectF = rectMap.getValue();
            // 列表中包含的区域为红色，否则为黄色
            if (indexList != null && indexList.contains(rectMap.getKey())) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.YELLOW);
            }

            // setColor also sets alpha from the color, so the alpha must be set after it; 0x8A is
            // 138 of 255, about 54% opaque.
            paint.setAlpha(0x8A);

            double left = alpha * rectF.left;
            // The cast truncates toward zero, so 21.9 becomes pixel 21; the same holds for the
            // other three edges.
            int leftPixel = (int) left;

            double top = alpha * rectF.top;
            int topPixel = (int) top;

            double right = alpha * rectF.right;
            int rightPixel = (int) right;

            double bottom = alpha * rectF.bottom;
            int bottomPixel = (int) bottom;

            canvas.drawRect(leftPixel, topPixel, rightPixel, bottomPixel, paint);
        }

        return image;
    }

    /**
     * The member's download of the book: its status and progress, as the downloads write them.
     * Returns null when no member is logged in, and (0, 0) when no download info exists for the
     * page.
     */
    public IntPair getPageSize(DbConnection2 connection, int pageKindId) {
        // pair stays null when no user is logged in.
        IntPair pair = null;
        if (VVPApplication.instance.user != null) {
            DownloadInfoDao dao = DownloadInfoDao.getInstance();
            // The query is keyed by both pageKindId and the current user's id.
            BookRequest request = dao.queryInfo(connection, pageKindId, VVPApplication.instance.user.id);
            if (request != null) {
                pair = new IntPair(request.pdfStatus, request.pdfProgress);
            } else {
                pair = new IntPair(0, 0);
            }
        }
        return pair;
    }

    // 删除书籍目录
    public void deleteBookDirectory(int bookId) {
        // The directory is resolved on the calling thread, but deletion runs on the executor, so
        // files may still exist when this returns.
        final File file = FileCacheUtil.getMediaCacheDir(bookId);
        VVPApplication.instance.executor.execute(() -> FileCacheUtil.deleteRecursively(file));
    }

    // 更新阅读进度
    public void updateReadingProgress(int bookId, int progress) {
        // Runs updateBgmPlayState with the given progress on the executor; a failure is only
        // logged.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                BookDao2.getInstance().updateBgmPlayState(connection2, bookId, progress);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 保存练习结果
    public void saveComputeRecord(int bookId, int currentIndex, float score, int correctCount, boolean flag, String mediaPath, long duration, boolean commit) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                // With commit set, an update is done without checking that a record exists;
                // otherwise a lookup decides between insert and update.
                if (commit) {
                    // 更新练习信息
                    ErrorLogger.log("updateEPubXComputeRecord" + BookDao2.getInstance().updateComputeRecord(connection2, bookId, currentIndex, score, correctCount, flag, mediaPath, duration));
                } else {
                    // 查看数据库中是否已存在练习数据
                    String id = BookDao2.getInstance().queryComputeResult(connection2, bookId, currentIndex, score, correctCount, flag);
                    // A null or empty id from the lookup is taken to mean no record exists yet.
                    if (id == null || id.isEmpty()) {
                        // 不存在练习数据，则直接新增
                        ErrorLogger.log("insertEPubXComputeRecord" + BookDao2.getInstance().insertComputeRecord(connection2, bookId, currentIndex, score, correctCount, flag, mediaPath, duration));
                    } else {
                        // 已存在练习数据，则直接更新
                        ErrorLogger.log("updateEPubXComputeRecord" + BookDao2.getInstance().updateComputeRecord(connection2, bookId, currentIndex, score, correctCount, flag, mediaPath, duration));
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 设置待清理的书籍ID、文件ID与书籍类型
    public void setPendingIds(int bookId, int fileId, int bookType) {
        // A value of -1 marks a slot as empty for clearCaches; the three ids are written
        // separately with no lock.
        pendingBookId = bookId;
        pendingFileId = fileId;
        pendingType = bookType;
    }

    // 异步更新阅读进度
    public void saveProgress(int bookId, int fileId, int progress, float ratio, long duration) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                // The old record for this book and file is deleted before the new one is saved on
                // the same connection; if the delete throws, the save is skipped.
                BookDao2.getInstance().deleteEpubReadRecord(connection2, bookId, fileId);
                BookDao2.getInstance().saveReadRecord(connection2, bookId, fileId, progress, ratio, duration);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 保存书籍与记录
    void saveBookAndRecord(int bookId, int fileId, int progress, int record, long duration, int itemId) {
        // Two different databases are opened here and both are closed in finally, even when a step
        // fails.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            DbConnection connection = DbConnectionManager.getInstance().openDatabase();
            try {
                BookDao2.getInstance().deleteReadRecord(connection2, bookId, fileId, progress);
                BookDao2.getInstance().updateCourseReadRecord(connection2, bookId, fileId, progress, record, duration);
                // The item is removed through the other connection, after both BookDao2 steps have
                // run.
                DbTaskRunner.deleteItemSync(connection, bookId, itemId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
                DbConnectionManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Work runs on the executor; failures, such as getAdjacentPages returning fewer than four
     * lists, are logged.
     */
    public void loadAndSyncPages(int bookId, int fileId, boolean flag, int zoomLevel, int progress, boolean commit) {
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection = DbConnectionManager2.getInstance().openDatabase();
            try {
                // The four lists are read by position 0 to 3; only the fourth is turned into
                // PageTask rows through BookDao2, while the others go on as plain page numbers.
                ArrayList<ArrayList<Integer>> pageList = PageLayoutUtil.getAdjacentPages(bookId, fileId, flag, zoomLevel);
                ArrayList<Integer> preStartPageList = pageList.get(0);
                ArrayList<Integer> preLastPageList = pageList.get(1);
                ArrayList<Integer> lastPageList = pageList.get(2);
                ArrayList<Integer> afterPageList = pageList.get(3);

                ArrayList<PageTask> afterPageList2 = BookDao2.getInstance().queryFilesByPages(connection, bookId, afterPageList);
                // PageLoader is only told to update when at least one of the four lists has
                // entries.
                if (preStartPageList.size() + preLastPageList.size() + lastPageList.size() + afterPageList2.size() > 0) {
                    PageLoader.getInstance().updatePageList(bookId, progress, commit, preStartPageList, preLastPageList, lastPageList, afterPageList2);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 保存字体信息
    public void saveFontInfo(int fontId, String fontPath) {
        // The font row is deleted then inserted, so the id ends up with the new path; both DAO
        // results are written to the log.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                ErrorLogger.log("deleteFontInfoById" + BookDao2.getInstance().deleteFontInfo(connection2, fontId));
                ErrorLogger.log("insertFontInfo" + BookDao2.getInstance().insertFontInfo(connection2, fontId, fontPath));
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 恢复最后浏览的书籍
    public void resumeLastBook(Activity activity) {
        // A null result from preferences means there is nothing to resume.
        int[] data = AppPreferences.getBookBackgroundColors();
        if (data == null) return;
        int bookId = data[0];
        int userId = data[1];
        int saveTime = data[2];
        // Both stored ids must not be -1 and the save must be under 86400 s (24 h) old: saved at
        // 1000 s, a now of 80000 gives 79000 and opens; a now of 90000 gives 89000 and does not.
        if (bookId != -1 && userId != -1 && ((int) (System.currentTimeMillis() / 1000)) - saveTime < 86400) {
            openBook(activity, bookId, userId);
        }
    }

    // 打开书籍，并记录阅读记录
    public void openBookWithRecord(Activity activity, int bookId, boolean flag, int syncId, String userId, String token, int bookType) {
        // The user check comes before the media event, so logged-out calls change nothing.
        if (VVPApplication.instance.user == null) return;
        postMediaEvent(bookId, bookType);
        startActivityWithRecord(activity, bookId, flag, syncId, userId, token, bookType, new Intent(activity, ViewerLoadingActivity.class));
    }

    // 启动课程
    public void openBookLesson(Activity activity, int bookId, boolean flag, int syncId, String userId, String token, int bookType, int lessonId, boolean nextLesson) {
        if (VVPApplication.instance.user == null) return;
        postMediaEvent(bookId, bookType);
        Intent intent = new Intent(activity, ViewerLoadingActivity.class);
        // The lesson id and playlist flag are set here; startActivityWithRecord then adds the book
        // id and type to the same intent.
        intent.putExtra("KEY_BOOK_LESSON_ID", lessonId);
        intent.putExtra("KEY_OPEN_MEDIA_PLAYLIST", nextLesson);
        startActivityWithRecord(activity, bookId, flag, syncId, userId, token, bookType, intent);
    }

    // 开启带有转场动画的活动
    public void startActivityWithTransition(Activity activity, Intent intent, int type) {
        // These app-wide fields are set at once on the calling thread, before the launch posted to
        // the UI thread runs; pendingBookId is set to -1, so resumeStartedBook after this opens
        // nothing.
        VVPApplication.instance.activityTransitioning = true;
        VVPApplication.instance.transitionType = type;
        VVPApplication.instance.pendingBookId = -1;
        VVPApplication.instance.pendingBookFlag = false;

        // A null intent still leaves the transition fields set, but starts nothing.
        activity.runOnUiThread(() -> {
            if (intent != null) {
                // Scene transition animations need API 21 or later; older devices start the
                // activity plainly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
                } else {
                    activity.startActivity(intent);
                }
            }
        });
    }

    // 删除所有当前书籍相关记录
    public void removeRecords(DbConnection2 connection2, Progress progress) {
        // Uses the same progressPage rule as deleteBookFiles; an exception in the series loop is
        // logged and the remaining books' data is left in place.
        if (progress.progressPage == 1) {
            try {
                BookDao2.getInstance().deleteBookData(connection2, progress.progressItem.id);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else {
            try {
                Series series = (Series) progress.progressItem;
                for (BookItem item : series.bookList) {
                    BookDao2.getInstance().deleteBookData(connection2, item.id);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    // 停止媒体播放
    public void stopMedia(Progress progress) {
        // Unlike the delete methods, nothing is caught here, so a non-Series item with
        // progressPage other than 1 throws ClassCastException to the caller.
        if (progress.progressPage == 1) {
            MultimediaService.stopByBookId(progress.progressItem.id);
        } else {
            Series series = (Series) progress.progressItem;
            for (BookItem item : series.bookList) {
                MultimediaService.stopByBookId(item.id);
            }
        }
    }

    // 删除书籍
    public void deleteBook(Progress progress, boolean flag) {
        // When flag is set, the files are deleted while holding PageLoader's lock, so this does
        // not overlap other code that holds it; either way deletion runs on the calling thread.
        if (flag) {
            synchronized (PageLoader.getInstance().getLock()) {
                deleteBookFiles(progress);
            }
        } else {
            deleteBookFiles(progress);
        }
    }

    // 储存Epub位置
    public void saveEpubPosition(ChapterInfo chapter, int bookId, int progress) {
        // On the executor, this runs BookDao2.deleteEpubBookmark for the chapter and progress; a
        // failure is only logged.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                BookDao2.getInstance().deleteEpubBookmark(connection2, bookId, chapter, progress);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 异步删除文件
    public void deleteFileAsync(String path) {
        // Work runs on the executor; a failure is logged and the call still returns normally.
        VVPApplication.instance.executor.execute(() -> {
            try {
                FileCacheUtil.deleteRecursively(new File(path));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    // 保存Epub阅读位置
    public void saveEpubItemLocation(ArrayList<BookmarkItem> bookmarks, int index, int targetPage, EpubPageFacade facade, int bookId, int fileId) {
        // The BookmarkItem in the caller's list is changed on the executor thread, with text set
        // from the facade before saving; a null entry is skipped.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                // get throws IndexOutOfBoundsException for a bad index; the catch logs it like a
                // database failure.
                BookmarkItem item = bookmarks.get(index);
                if (item != null) {
                    item.text = facade.getPageText(targetPage);
                    BookDao2.getInstance().saveEpubBookmark(connection2, bookId, item, fileId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 保存Epub项目位置
    public void saveEpubItemText(ArrayList<BookmarkItem> bookmarks, int index, String text, int bookId, int fileId) {
        // Same flow as saveEpubItemLocation with the given text; an index out of range or a DAO
        // failure is only logged.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                BookmarkItem item = bookmarks.get(index);
                if (item != null) {
                    item.text = text;
                    BookDao2.getInstance().saveEpubBookmark(connection2, bookId, item, fileId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    // 清空缓存
    public void clearCaches() {
        // Nothing happens unless a pending book or file id is set.
        if (pendingFileId != -1 || pendingBookId != -1) {
            // Types that isTypeTwoToFour accepts cancel the download by file id and delete the
            // book's media directory; other types except 1 stop PDFMediaService and cancel the
            // download keyed by book id; type 1 does only the shared steps below.
            if (AppStateChecks.isTypeTwoToFour(pendingType)) {
                if (pendingFileId != -1) {
                    DownloadDispatcher.removeDownloadTask(pendingFileId);
                }
                if (pendingBookId != -1) {
                    deleteBookDirectory(pendingBookId);
                }
            } else if (pendingType != 1) {
                VVPApplication.instance.stopService(new Intent(VVPApplication.instance, PDFMediaService.class));
                DownloadDispatcher.removeDownloadTask(pendingBookId);
            }
            // 清空缓存，此处为异步
            deleteFileAsync(VVPApplication.instance.getCacheDir().getAbsolutePath());
            VVPApplication.instance.releaseViewerData();
            BroadcastSender.sendQuitViewer();
            clearSession();
            // Resetting to -1 makes a second call do nothing until new ids are set.
            setPendingIds(-1, -1, -1);
        }
    }

    public void saveSessionRecord(int bookId, int bookType) {
        // Stores the book id, type and current time in whole seconds since the Unix epoch.
        AppPreferences.setBookBackgroundStr(bookId, bookType, (int) (System.currentTimeMillis() / 1000));
    }

    public void updateRecordStatus(int position, int bookId, int fileId) {
        // On the executor, this saves a bookmark at position for the book and file; a failure is
        // only logged.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                BookDao2.getInstance().saveBookmark(connection2, bookId, position, fileId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }

    public void resumeStartedBook(Activity activity) {
        // The pending id is read then cleared before opening, so it is used once; only positive
        // ids open, always with type 1.
        int id = VVPApplication.instance.pendingBookId;
        VVPApplication.instance.pendingBookId = -1;
        if (id > 0) {
            openBook(activity, id, 1);
        }
    }

    public void clearSession() {
        // Writing -1 ids with the current time marks that there is no session to resume.
        AppPreferences.setBookBackgroundStr(-1, -1, (int) (System.currentTimeMillis() / 1000));
    }

    public void updateStatus(int position, int bookId, int fileId) {
        // On the executor, this deletes the bookmark at position for the book and file; a failure
        // is only logged.
        VVPApplication.instance.executor.execute(() -> {
            DbConnection2 connection2 = DbConnectionManager2.getInstance().openDatabase();
            try {
                BookDao2.getInstance().deleteBookmark(connection2, bookId, position, fileId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                DbConnectionManager2.getInstance().closeDatabase();
            }
        });
    }
}
