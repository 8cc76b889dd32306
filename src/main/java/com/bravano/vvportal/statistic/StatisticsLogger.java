package com.bravano.vvportal.statistic;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.core.session.StatsSession;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.model.AddToShelfStat;
import com.bravano.vvportal.statistic.model.BookmarkStat;
import com.bravano.vvportal.statistic.model.MediaMovStat;
import com.bravano.vvportal.statistic.model.MediaMp3Stat;
import com.bravano.vvportal.statistic.model.UsedBandStat;
import com.bravano.vvportal.statistic.model.ViewDetailStat;
import com.bravano.vvportal.statistic.model.ViewPageStat;
import com.bravano.vvportal.util.FileCacheUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

/**
 * Records the app's statistics events in memory. Once BATCH_SIZE are pending and the app's
 * identity is known, they are exported on the executor: StatsFileUtil writes each kind to a .sta
 * file in a temporary folder and StatsUploader sends it to the server, then the folder is removed.
 * The category argument of each method goes to the record's targetCategory.
 */
public final class StatisticsLogger {
    /**
     * Counted across all kinds together, not per list.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Guards the lists and pending, since records may come from any thread.
     */
    private static final Object lock = new Object();
    // One export at a time: exports started within the same second share one folder.
    private static final Object exportLock = new Object();

    private static final ArrayList<AddToShelfStat> addToShelfStats = new ArrayList<>();
    private static final ArrayList<ViewDetailStat> viewDetailStats = new ArrayList<>();
    private static final ArrayList<ViewPageStat> viewPageStats = new ArrayList<>();
    private static final ArrayList<MediaMp3Stat> mediaMp3Stats = new ArrayList<>();
    private static final ArrayList<MediaMovStat> mediaMovStats = new ArrayList<>();
    private static final ArrayList<BookmarkStat> bookmarkStats = new ArrayList<>();
    private static final ArrayList<UsedBandStat> usedBandStats = new ArrayList<>();
    /**
     * Keeps growing while no user is loaded. The first add after the user loads then exports
     * everything pending.
     */
    private static int pending;

    /**
     * A book (targetType 1) or series (2) detail page was opened.
     */
    public static void recordDetailView(int targetId, int category, int targetType) {
        add(viewDetailStats, new ViewDetailStat(newId(), userId(), System.currentTimeMillis(),
                category, targetId, targetType));
    }

    /**
     * A book (targetType 1) or series (2) was put on the shelf.
     */
    public static void logCollect(int targetId, int category, int targetType) {
        add(addToShelfStats, new AddToShelfStat(newId(), userId(), System.currentTimeMillis(),
                category, targetId, targetType));
    }

    /**
     * A page was shown; the series id goes to pageNo (PN).
     */
    public static void logPageView(int bookId, String bookVersion, int page, int category, int seriesId) {
        add(viewPageStats, new ViewPageStat(newId(), userId(), System.currentTimeMillis(),
                category, bookId, bookVersion, page, seriesId));
    }

    /**
     * actionState is 1 when the bookmark was removed and 2 when it was added.
     */
    public static void logBookmark(int bookId, String bookVersion, int page, int category, int actionState) {
        add(bookmarkStats, new BookmarkStat(newId(), userId(), System.currentTimeMillis(),
                category, bookId, bookVersion, page, actionState));
    }

    /**
     * A medium started playing: mediaType 1 is a video, any other an audio. linkId, the id of the
     * page's media link, is not part of the record, and the book version is not known here.
     */
    public static void logMediaPlay(int bookId, int category, int linkId, int page, int mediaId, int mediaType) {
        long now = System.currentTimeMillis();
        if (mediaType == 1) {
            // The start time is passed twice, as the record time and as the play time.
            add(mediaMovStats, new MediaMovStat(newId(), userId(), now, category, bookId, null, page, mediaId, now));
        } else {
            add(mediaMp3Stats, new MediaMp3Stat(newId(), userId(), now, category, bookId, null, page, mediaId, now));
        }
    }

    /**
     * size bytes were downloaded for a book since startTime (ms). fileType and extra tell which
     * file it was; the record keeps the book's type as its category.
     */
    public static void logTraffic(int bookId, int bookType, int fileType, int extra, long size, long startTime) {
        long now = System.currentTimeMillis();
        // fileType and extra are not stored. For example, startTime 1000 and now 4000 record a
        // span of 3000 ms for size bytes.
        add(usedBandStats, new UsedBandStat(newId(), userId(), now, bookType, bookId, startTime, now, size));
    }

    private static <T> void add(ArrayList<T> list, T stat) {
        synchronized (lock) {
            list.add(stat);
            pending++;
            // The export reads the app's identity, so the events wait until it is loaded.
            if (pending >= BATCH_SIZE && VVPApplication.instance.user != null) {
                // Copied and cleared under the lock, so records added during the export go into
                // the next batch.
                final ArrayList<AddToShelfStat> atss = take(addToShelfStats);
                final ArrayList<ViewDetailStat> vds = take(viewDetailStats);
                final ArrayList<ViewPageStat> vps = take(viewPageStats);
                final ArrayList<MediaMp3Stat> mms1 = take(mediaMp3Stats);
                final ArrayList<MediaMovStat> mms2 = take(mediaMovStats);
                final ArrayList<BookmarkStat> bss = take(bookmarkStats);
                final ArrayList<UsedBandStat> ubs = take(usedBandStats);
                pending = 0;
                // The export runs on the executor, and the lock is released once the task is
                // queued.
                VVPApplication.instance.executor.execute(() -> export(atss, vds, vps, mms1, mms2, bss, ubs));
            }
        }
    }

    private static <T> ArrayList<T> take(ArrayList<T> list) {
        ArrayList<T> copy = new ArrayList<>(list);
        list.clear();
        return copy;
    }

    private static void export(ArrayList<AddToShelfStat> atss, ArrayList<ViewDetailStat> vds, ArrayList<ViewPageStat> vps,
                               ArrayList<MediaMp3Stat> mms1, ArrayList<MediaMovStat> mms2, ArrayList<BookmarkStat> bss,
                               ArrayList<UsedBandStat> ubs) {
        // Built for each export from the current fileBaseUrl, outside exportLock.
        StatsSession session = new StatsSession(VVPApplication.instance.appConfig.fileBaseUrl + "/statistic/");
        synchronized (exportLock) {
            try {
                // Each file was sent as it was written, so the folders are not kept.
                FileCacheUtil.deleteRecursively(StatsFileUtil.exportAllStats(session, null, null, atss, vds, null, vps, null,
                        mms1, mms2, null, bss));
                // An exception from the first export skips this one, and neither batch is put back
                // into the lists.
                FileCacheUtil.deleteRecursively(StatsFileUtil.exportUsedBandStats(session, ubs));
            } catch (IOException | JSONException e) {
                ErrorLogger.log(e);
            }
        }
    }

    private static String newId() {
        // Each record gets a random UUID as its id.
        return UUID.randomUUID().toString();
    }

    private static int userId() {
        // -1 stands for no loaded user. Such records are still kept.
        return VVPApplication.instance.user == null ? -1 : VVPApplication.instance.user.id;
    }
}
