package com.aliyun.vodplayer.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alivc.player.AliyunErrorCode;
import com.aliyun.vodplayer.core.download.model.DownloadTask;
import com.aliyun.vodplayer.core.request.playauth.PlayAuthRequest;
import com.aliyun.vodplayer.download.AuthDownloadTask;
import com.aliyun.vodplayer.download.DownloadListener;
import com.aliyun.vodplayer.download.DownloadStorage;
import com.aliyun.vodplayer.download.StsDownloadTask;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the Aliyun VOD downloader (com.aliyun.vodplayer.downloader.AliyunDownloadManager).
 * Preparing finds the streams a video can be downloaded as through the tree's StsDownloadTask.
 * Starting a stream takes fresh credentials from the refresh callback, finds that stream's URL
 * through the tree's AuthDownloadTask and copies the file from the server to the stream's save
 * path (no decryption), at most maxNums at a time. Callbacks come on the main thread.
 */
public class AliyunDownloadManager {
    private static AliyunDownloadManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AliyunDownloadInfoListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AliyunDownloadMediaInfo> medias = new CopyOnWriteArrayList<>();
    private final Map<AliyunDownloadMediaInfo, Future<?>> jobs = new ConcurrentHashMap<>();
    private volatile AliyunRefreshStsCallback refreshStsCallback;
    private AliyunDownloadConfig config = new AliyunDownloadConfig();
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private AliyunDownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (instance == null) instance = new AliyunDownloadManager(context.getApplicationContext());
        return instance;
    }

    public synchronized String getSaveDir() {
        String dir = config.getDownloadDir();
        return dir != null ? dir : new File(context.getFilesDir(), "aliyun_download").getAbsolutePath();
    }

    // Downloads already queued finish under the old settings.
    public synchronized void setDownloadConfig(AliyunDownloadConfig config) {
        // Only the download folder and maxNums of the config are read here; the secret image path
        // is never used, while the Aliyun downloader needs it to download encrypted videos.
        this.config = config;
        executor.shutdown();
        executor = Executors.newFixedThreadPool(Math.max(1, config.getMaxNums()));
    }

    public void setRefreshStsCallback(AliyunRefreshStsCallback callback) {
        refreshStsCallback = callback;
    }

    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void clearDownloadInfoListener() {
        listeners.clear();
    }

    public void prepareDownloadMedia(final AliyunVidSts vidSts) {
        StsDownloadTask task = new StsDownloadTask(context, vidSts);
        task.setListener(new DownloadListener() {
            @Override
            public void onSuccess(final List<AliyunDownloadMediaInfo> list) {
                post(new Event() {
                    @Override
                    public void send(AliyunDownloadInfoListener l) {
                        l.onPrepared(list);
                    }
                });
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                reportError(DownloadStorage.createErrorInfo(vidSts.getVid()), code, msg, requestId);
            }
        });
        task.start();
    }

    public void addDownloadMedia(AliyunDownloadMediaInfo info) {
        if (!medias.contains(info)) medias.add(info);
    }

    // ALIVC_SUCCESS when the download is queued.
    public synchronized int startDownloadMedia(final AliyunDownloadMediaInfo info) {
        addDownloadMedia(info);
        if (DownloadStorage.isStorageInsufficient(context, info)) {
            return AliyunErrorCode.ALIVC_ERR_DOWNLOAD_NO_SPACE.getCode();
        }
        info.setStatus(AliyunDownloadMediaInfo.Status.Wait);
        post(new Event() {
            @Override
            public void send(AliyunDownloadInfoListener l) {
                l.onWait(info);
            }
        });
        jobs.put(info, executor.submit(new Runnable() {
            @Override
            public void run() {
                download(info);
            }
        }));
        return AliyunErrorCode.ALIVC_SUCCESS.getCode();
    }

    // Stops the download if it runs; the file copied so far is dropped.
    public void removeDownloadMedia(AliyunDownloadMediaInfo info) {
        medias.remove(info);
        Future<?> job = jobs.remove(info);
        if (job != null) job.cancel(true);
    }

    private void download(final AliyunDownloadMediaInfo info) {
        info.setStatus(AliyunDownloadMediaInfo.Status.Start);
        post(new Event() {
            @Override
            public void send(AliyunDownloadInfoListener l) {
                l.onStart(info);
            }
        });
        try {
            copy(findStream(info).getUrl(), info);
            info.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            DownloadStorage.saveMediaInfo(info, context);
            post(new Event() {
                @Override
                public void send(AliyunDownloadInfoListener l) {
                    l.onCompletion(info);
                }
            });
        } catch (InterruptedException | InterruptedIOException e) {
            info.setStatus(AliyunDownloadMediaInfo.Status.Stop);
            post(new Event() {
                @Override
                public void send(AliyunDownloadInfoListener l) {
                    l.onStop(info);
                }
            });
        } catch (Failure f) {
            reportError(info, f.code, f.getMessage(), f.requestId);
        } catch (IOException e) {
            reportError(info, AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(), e.getMessage(), "");
        } finally {
            jobs.remove(info);
        }
    }

    // The stream of the record's quality, format and encryption, under fresh credentials.
    private DownloadTask findStream(AliyunDownloadMediaInfo info) throws Failure, InterruptedException {
        AliyunRefreshStsCallback callback = refreshStsCallback;
        AliyunVidSts sts = callback == null ? null : callback.refreshSts(info.getVid(), info.getQuality(),
                info.getFormat(), info.getTitle(), info.getEncripted() == 1);
        if (sts == null) {
            AliyunErrorCode code = AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR;
            throw new Failure(code.getCode(), code.getDescription(context), "");
        }
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        new PlayAuthRequest(context, sts.getVid(), sts.getAcId(), sts.getAkSceret(), sts.getSecurityToken(),
                new BaseRequest.OnRequestListener() {
                    @Override
                    public void onSuccess(Object data, String requestId) {
                        result.offer(data);
                    }

                    @Override
                    public void onFail(int code, String msg, String requestId) {
                        result.offer(new Failure(code, msg, requestId));
                    }
                }).get();
        Object playAuth = result.take();
        if (playAuth instanceof Failure) throw (Failure) playAuth;

        AliyunPlayAuth.AliyunPlayAuthBuilder builder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
        builder.setPlayAuth((String) playAuth);
        builder.setVid(info.getVid());
        builder.setTitle(info.getTitle());
        builder.setQuality(info.getQuality());
        builder.setFormat(info.getFormat());
        builder.setIsEncripted(info.getEncripted());
        AuthDownloadTask task = new AuthDownloadTask(context, builder.build(), null);
        task.setListener(new AuthDownloadTask.AuthDownloadListener() {
            @Override
            public void onSuccess(DownloadTask downloadTask) {
                result.offer(downloadTask);
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                result.offer(new Failure(code, msg, requestId));
            }
        });
        task.start();
        Object stream = result.take();
        if (stream instanceof Failure) throw (Failure) stream;
        return (DownloadTask) stream;
    }

    private void copy(String url, final AliyunDownloadMediaInfo info) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        long total = conn.getContentLengthLong();
        if (total <= 0) total = info.getSize();
        File target = new File(info.getSavePath());
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("stopped");
                out.write(buffer, 0, n);
                done += n;
                final int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                if (percent != info.getProgress()) {
                    info.setProgress(percent);
                    post(new Event() {
                        @Override
                        public void send(AliyunDownloadInfoListener l) {
                            l.onProgress(info, percent);
                        }
                    });
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(target)) throw new IOException("cannot move " + part + " to " + target);
        info.setProgress(100);
    }

    private void reportError(final AliyunDownloadMediaInfo info, final int code, final String msg, final String requestId) {
        info.setStatus(AliyunDownloadMediaInfo.Status.Error);
        post(new Event() {
            @Override
            public void send(AliyunDownloadInfoListener l) {
                l.onError(info, code, msg, requestId);
            }
        });
    }

    private interface Event {
        void send(AliyunDownloadInfoListener l);
    }

    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AliyunDownloadInfoListener l : listeners) event.send(l);
            }
        });
    }

    // A failure the service or a step reported, with its code and request id.
    private static class Failure extends Exception {
        final int code;
        final String requestId;

        Failure(int code, String msg, String requestId) {
            super(msg);
            this.code = code;
            this.requestId = requestId;
        }
    }
}
