/*
 * Downloads one lesson video for a PdfDownloadThread host through the process-wide Aliyun download
 * manager. The finished file is then moved into book storage, recorded as a VideoSource, and
 * reported to the host. startTask picks the first transcode and reuses a stored local copy if its
 * file exists; otherwise it makes sure the blis file exists and asks the manager to prepare the
 * video with STS credentials from the playback item. Manager callbacks are filtered to this task's
 * vid and posted to the TaskQueueManager handler, while onPrepared runs on an io scheduler.
 * Results reach the host through onTaskFinished or onTaskFailed.
 */
package com.bravano.vvportal.download3;

import android.os.Message;
import android.util.Pair;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshStsCallback;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.db.dao.media.VideoSourceDao;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PdfDownloadUtil;
import com.bravano.vvportal.download2.PdfDownloadThread;
import com.bravano.vvportal.font.StatsFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.playback.model.PlaybackItem;
import com.bravano.vvportal.multimedia.video.model.VideoSource;
import com.bravano.vvportal.multimedia.video.model.VideoTrack;
import com.bravano.vvportal.statistic.StatisticsLogger;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.viewer.pdf.data.model.PageTask;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;

public class VideoDownloadTask implements AliyunDownloadInfoListener, AliyunRefreshStsCallback {

    private final AliyunDownloadManager downloadManager;
    private final PdfDownloadThread host;
    private final TaskQueueManager workerHandler;
    /**
     * Set once this task's video is handled as finished, either from a reused local copy or from
     * the first matching onCompletion. After that, progress and completion callbacks are ignored.
     */
    private boolean completed;

    /**
     * Set by startTask and read by every vid check, database update and STS refresh.
     */
    private PageTask downloadInfo;
    /**
     * Stored VideoSource for the same book, video, width and bitrate, or null.
     */
    private VideoSource localMedia;
    /**
     * First transcode of the task. Its fileSize drives byte progress, and its bitrate selects
     * which prepared quality is started.
     */
    private VideoTrack videoInfo;

    /**
     * Last item handed to the manager, which release removes again.
     */
    private AliyunDownloadMediaInfo currentMedia;

    /**
     * Each task owns its own TaskQueueManager, which release shuts down.
     */
    public VideoDownloadTask(PdfDownloadThread host) {
        this.host = host;
        downloadManager = AliyunDownloadManager.getInstance(VVPApplication.instance);
        completed = false;
        workerHandler = new TaskQueueManager();
    }

    /**
     * Converts the manager's percent into bytes of this video; for example, 40 of a
     * 50,000,000-byte file gives a currentSize of 20,000,000. ProgressHelper then folds this into
     * whole-book progress, using downloadInfo.type as the status. The lesson's own percent is
     * updated, and both databases are closed in finally.
     */
    private synchronized void updateProgress(int progress) {
        final DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();
        final DbConnection c1 = DbConnectionManager.getInstance().openDatabase();

        try {
            final PageState state = host.taskState;
            state.currentSize = (long) (videoInfo.fileSize * progress / 100f);
            ProgressHelper.onStatusChanged(host.source, host.document, state, c2, downloadInfo.type);
            DownloadDispatcher.notifyLessonProgress(c2, downloadInfo.bookId,
                downloadInfo.pageNo, progress);
        } catch (Exception e) {
            reportUnknownError(c1, c2);
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
            DbConnectionManager.getInstance().closeDatabase();
        }
    }

    /**
     * If the blis file is missing, it is fetched from the media download setting, parsed with
     * ResponseParser.getPrivateFile, and written out before preparing. A write error is only
     * logged; the exists() check that follows turns it into a reported failure.
     */
    private synchronized void ensureSafeFile(final DbConnection c1, final DbConnection2 c2) throws JSONException {
        final File safeFile = FileCacheUtil.getBlisDir();
        if (safeFile.exists()) {
            prepareMedia();
        } else {
            ServerApi
                .fetchMediaDownloadSetting()
                .subscribe(new Consumer<Pair<String, Map<String, String>>>() {
                    @Override
                    public void accept(Pair<String, Map<String, String>> pair) throws JSONException {
                        final String charPair = ResponseParser.getPrivateFile(c1, pair.first);
                        try {
                            StatsFileUtil.writeStringToFile(charPair, safeFile);
                        } catch (IOException e) {
                            ErrorLogger.log(e);
                        }
                        if (safeFile.exists()) {
                            prepareMedia();
                        } else {
                            reportFailure(c1, c2, new IllegalArgumentException("save safe file exception"));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed fetch is reported with the same message as a failed write.
                        reportFailure(c1, c2, new IllegalArgumentException("save safe file exception"));
                    }
                });
        }
    }

    /**
     * host.onTaskFailed takes the connections in the order c2, c1.
     */
    private synchronized void reportFailure(DbConnection c1, DbConnection2 c2, Exception e) {
        host.onTaskFailed(c2, c1, e);
    }

    /**
     * Moves the saved file into hashed book storage and adds its full size to finishedSize.
     * currentSize is zeroed at the same time, so the video is not counted twice in currentSize +
     * finishedSize. A VideoSource with the new path is stored before the host is told the task
     * finished, and traffic is logged last. Any exception, including a failed rename, goes to
     * reportUnknownError.
     */
    private synchronized void onDownloadFinished(String savePath) {
        final DbConnection c1 = DbConnectionManager.getInstance().openDatabase();
        final DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();

        try {
            final File movedFile = FileCacheUtil.getHashedBookFile(downloadInfo.bookId, savePath);

            // For a reused local copy, savePath is localMedia.filePath, so it goes through the
            // same rename and insert.
            if (!new File(savePath).renameTo(movedFile)) {
                throw new IOException("rename media file error");
            }

            final PageState state = host.taskState;
            state.finishedSize += videoInfo.fileSize;
            state.currentSize = 0;
            ProgressHelper.onStatusChanged(host.source, host.document, state, c2, downloadInfo.type);

            DownloadDispatcher.notifyLessonProgress(c2, downloadInfo.bookId,
                    downloadInfo.pageNo, 100);

            final VideoSource vs = new VideoSource(downloadInfo.serviceId, downloadInfo.bookId, downloadInfo.videoId, videoInfo.width, videoInfo.bitrate, movedFile.getAbsolutePath());
            VideoSourceDao.getInstance().insert(c2, vs);
            // The new source is attached to the task before the task is handed to
            // host.onTaskFinished.
            downloadInfo.videoSource = vs;

            host.onTaskFinished(c2, c1, downloadInfo);

            StatisticsLogger.logTraffic(host.source.bookId, host.source.format, downloadInfo.type, 0, videoInfo.fileSize, host.source.startTime);
        } catch (Exception e) {
            reportUnknownError(c1, c2);
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Starts the first prepared item with the same vid and a quality equal to the chosen track's
     * bitrate. A list without this video is ignored; otherwise, if no item starts successfully, or
     * no track is set, the task is reported as failed.
     */
    private synchronized void startMatchingDownload(List<AliyunDownloadMediaInfo> list) {
        final DbConnection c1 = DbConnectionManager.getInstance().openDatabase();
        final DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();

        try {
            // The first pass only checks whether any item carries this task's vid. Lists prepared
            // for other vids are returned from without a failure report.
            boolean ownList = false;
            for (AliyunDownloadMediaInfo info : list) {
                ownList |= isSameVideo(info);
            }
            if (!ownList) {
                return;
            }
            if (videoInfo != null) {
                for (AliyunDownloadMediaInfo info : list) {
                    if (isSameVideo(info) && !isCancelled()) {
                        final int quality = VideoTrack.parseQuality(info.getQuality());
                        // currentMedia is set before starting, so release can remove it even if
                        // the start fails.
                        if (quality == videoInfo.bitrate) {
                            downloadManager.addDownloadMedia(info);
                            currentMedia = info;
                            final int ret = downloadManager.startDownloadMedia(info);
                            // A non-success code falls through to the next matching item, and to a
                            // failure report if none is left.
                            if (ret == AliyunErrorCode.ALIVC_SUCCESS.getCode()) {
                                return;
                            }
                        }
                    }
                }
            }
            reportFailure(c1, c2, new IOException("onPreparedDownload"));
        } catch (Exception e) {
            reportUnknownError(c1, c2);
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Compares the manager's vid string with the decimal form of downloadInfo.videoId.
     */
    private synchronized boolean isSameVideo(AliyunDownloadMediaInfo info) {
        return info.getVid().equals(String.valueOf(downloadInfo.videoId));
    }

    /**
     * Reuses an existing local copy of the video, otherwise asks the downloader to prepare it.
     */
    private synchronized void prepareMedia() throws JSONException {
        // Bypasses the manager. completed is set first, so no later matching onCompletion runs the
        // finish a second time.
        if (localMedia != null && new File(localMedia.filePath).exists()) {
            completed = true;
            onDownloadFinished(localMedia.filePath);
        } else {
            final AliyunDownloadConfig config = new AliyunDownloadConfig();
            // The file that ensureSafeFile guarantees becomes the secret image path. The config is
            // applied to the shared manager on each prepare.
            config.setSecretImagePath(FileCacheUtil.getBlisDir().getAbsolutePath());
            config.setDownloadDir(FileCacheUtil.getBlidDir().getAbsolutePath());
            config.setMaxNums(2);
            downloadManager.setDownloadConfig(config);

            final PlaybackItem playbackItem = PdfDownloadUtil.loadPlaybackItem(downloadInfo.serviceId, downloadInfo.videoId);
            // With no playback item, nothing is prepared and a failure is reported.
            if (playbackItem != null) {
                final AliyunVidSts vidSts = new AliyunVidSts();
                vidSts.setVid(playbackItem.vid);
                vidSts.setAcId(playbackItem.accessKeyId);
                vidSts.setAkSceret(playbackItem.accessKeySecret);
                vidSts.setSecurityToken(playbackItem.securityToken);
                downloadManager.prepareDownloadMedia(vidSts);
            } else {
                handleDownloadError(4503);
            }
        }
    }

    /**
     * Any error code, whatever its value, ends in the same "download err" failure report.
     */
    private synchronized void handleDownloadError(int errCode) {
        final DbConnection c1 = DbConnectionManager.getInstance().openDatabase();
        final DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();

        try {
            if (errCode == AliyunErrorCode.ALIVC_ERR_QEQUEST_MTS_SERVER_ERROR.getCode()) {
                // MTS server errors get no special handling
            }
            reportFailure(c1, c2, new IOException("download err"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Used where the cause is logged separately; the host receives only a generic exception.
     */
    private synchronized void reportUnknownError(DbConnection c1, DbConnection2 c2) {
        reportFailure(c1, c2, new Exception("123"));
    }

    /**
     * Returns false, so every !isCancelled() check passes and the cancelled branch in startTask is
     * not taken.
     */
    private synchronized boolean isCancelled() {
        return false;
    }

    private synchronized void removeCurrentMedia() {
        if (currentMedia != null) {
            downloadManager.removeDownloadMedia(currentMedia);
        }
    }

    private synchronized void markDownloadStarted() {
        final DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();
        DbConnectionManager.getInstance().openDatabase();

        try {
            DownloadDispatcher.notifyLessonStart(c2, downloadInfo.bookId, downloadInfo.pageNo);
        } finally {
            DbConnectionManager2.getInstance().closeDatabase();
            DbConnectionManager.getInstance().closeDatabase();
        }
    }

    /**
     * A stop from the manager is treated as a failure of the whole task, not as a pause.
     */
    private synchronized void onDownloadStopped() {
        final DbConnection c1 = DbConnectionManager.getInstance().openDatabase();
        final DbConnection2 c2 = DbConnectionManager2.getInstance().openDatabase();

        try {
            reportFailure(c1, c2, new IOException("download stop"));
        } catch (Exception e) {
            reportUnknownError(c1, c2);
            ErrorLogger.log(e);
        } finally {
            DbConnectionManager.getInstance().closeDatabase();
            DbConnectionManager2.getInstance().closeDatabase();
        }
    }

    /**
     * Removes this task's item from the shared manager, stops the worker queue, and then calls
     * clearDownloadInfoListener on the manager.
     */
    public synchronized void release() {
        removeCurrentMedia();
        workerHandler.shutdown();
        downloadManager.clearDownloadInfoListener();
    }

    /**
     * The track must be chosen before localMedia can be looked up by its width and bitrate. If
     * trySyncOnWifi returns true, downloads are resumed through the dispatcher, and this method
     * does nothing further for the task.
     */
    public synchronized void startTask(final DbConnection c1, final DbConnection2 c2, final PageTask downloadInfo) throws JSONException {
        this.downloadInfo = downloadInfo;
        // The manager is a process-wide instance, so the task with a video to download registers
        // itself as both the STS refresh callback and an info listener on shared state.
        downloadManager.setRefreshStsCallback(this);
        downloadManager.addDownloadInfoListener(this);
        videoInfo = VideoTrack.first(downloadInfo.transcodes);
        // Without a track, localMedia stays null and the task fails just below.
        localMedia = videoInfo == null ? null
                : VideoSourceDao.getInstance().find(c2, downloadInfo.bookId, downloadInfo.videoId, videoInfo.width, videoInfo.bitrate);

        if (videoInfo == null) {
            reportFailure(c1, c2, new IllegalArgumentException("transcode info is null"));
        } else {
            if (ServerApi.trySyncOnWifi(true)) {
                DownloadDispatcher.resumeDownloads(c2, true);
            } else {
                host.checkNetwork();
                if (isCancelled()) {
                    reportUnknownError(c1, c2);
                } else {
                    ensureSafeFile(c1, c2);
                }
            }
        }
    }

    @Override
    public void onCompletion(final AliyunDownloadMediaInfo info) {
        // completed is set only for this task's video, so only the first matching completion is
        // ever handled.
        if (!completed && isSameVideo(info) && !isCancelled()) {
            completed = true;
            // The finish work runs on the queue's handler rather than on the manager's callback
            // thread.
            Message.obtain(workerHandler.getHandler(), new Runnable() {
                @Override
                public void run() {
                    onDownloadFinished(info.getSavePath());
                }
            }).sendToTarget();
        }
    }

    @Override
    public void onError(final AliyunDownloadMediaInfo info, final int errCode, String s1, String s2) {
        // Errors are not gated by completed, so an error for this vid after completion still
        // reaches handleDownloadError.
        if (isSameVideo(info) && !isCancelled()) {
            Message.obtain(workerHandler.getHandler(), new Runnable() {
                @Override
                public void run() {
                    handleDownloadError(errCode);
                }
            }).sendToTarget();
        }
    }

    @Override
    public void onM3u8IndexUpdate(AliyunDownloadMediaInfo aliyunDownloadMediaInfo, int i) {
    }

    @Override
    public void onPrepared(final List<AliyunDownloadMediaInfo> list) {
        // startMatchingDownload runs on the io scheduler, not the handler queue. Any Throwable
        // thrown out of it is reported through handleDownloadError(-1).
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) {
                startMatchingDownload(list);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action() {
            @Override
            public void run() {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                handleDownloadError(-1);
            }
        });
    }

    @Override
    public void onProgress(final AliyunDownloadMediaInfo info, final int progress) {
        // Progress after completion is dropped, so it cannot raise currentSize again after
        // onDownloadFinished has zeroed it.
        if (!completed && isSameVideo(info) && !isCancelled()) {
            Message.obtain(workerHandler.getHandler(), new Runnable() {
                @Override
                public void run() {
                    updateProgress(progress);
                }
            }).sendToTarget();
        }
    }

    @Override
    public void onStart(AliyunDownloadMediaInfo info) {
        if (isSameVideo(info) && !isCancelled()) {
            Message.obtain(workerHandler.getHandler(), new Runnable() {
                @Override
                public void run() {
                    markDownloadStarted();
                }
            }).sendToTarget();
        }
    }

    @Override
    public void onStop(AliyunDownloadMediaInfo info) {
        if (isSameVideo(info) && !isCancelled()) {
            Message.obtain(workerHandler.getHandler(), new Runnable() {
                @Override
                public void run() {
                    // Any stop of this vid becomes a failure report in onDownloadStopped.
                    onDownloadStopped();
                }
            }).sendToTarget();
        }
    }

    @Override
    public void onWait(AliyunDownloadMediaInfo aliyunDownloadMediaInfo) {
    }

    /**
     * Builds fresh STS credentials from the playback item for the manager. If the item cannot be
     * loaded, a failure is reported and null is returned; a JSONException is only printed.
     */
    @Override
    public AliyunVidSts refreshSts(String vid,
                                   String quality,
                                   String format,
                                   String title,
                                   boolean encript) {
        AliyunVidSts vidSts = null;
        PlaybackItem item = null;
        try {
            item = PdfDownloadUtil.loadPlaybackItem(downloadInfo.serviceId, downloadInfo.videoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (item != null) {
            vidSts = new AliyunVidSts();
            vidSts.setVid(item.vid);
            vidSts.setAcId(item.accessKeyId);
            vidSts.setAkSceret(item.accessKeySecret);
            vidSts.setSecurityToken(item.securityToken);
            // The playback item's vid is replaced by the vid the manager asked for, and the
            // manager's quality and title are added.
            vidSts.setVid(vid);
            vidSts.setQuality(quality);
            vidSts.setTitle(title);
        } else {
            handleDownloadError(4503);
        }
        return vidSts;
    }
}
