/*
 * Wraps a native playback core behind the IAliyunVodPlayer interface and drives each playback from
 * source to first frame. A prepareAsync call builds a DownloadSession for the given source,
 * startPrepare runs it with a weakly held callback, and on success prepareInternal picks a track
 * from the session's data source, lazily creates the VodPlayerCore and calls its prepare. A
 * PlayerStateMachine gates the control calls, while the preparing, completed and firstPrepare
 * flags and the pending cache and quality fields carry state between these asynchronous steps.
 * Core events come back through the Inner listener classes, which update the state machine and
 * forward to the caller's listeners. Quality switches and replays reuse prepareInternal while the
 * machine sits in ChangeQuality or Replay, and InnerPreparedListener branches on that state to
 * finish them.
 */
package com.aliyun.vodplayer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.CacheRuleChecker;
import com.alivc.player.VcPlayerLog;
import com.alivc.player.logreport.ErrorEvent;
import com.aliyun.clientinforeport.AlivcEventPublicParam;
import com.aliyun.vodplayer.core.PlayerStateMachine.PlayerAction;
import com.aliyun.vodplayer.core.request.DownloadSession;
import com.aliyun.vodplayer.core.request.playinfo.model.MediaTrack;
import com.aliyun.vodplayer.core.flow.mts.MtsFlow;
import com.aliyun.vodplayer.core.flow.sts.StsFlow;
import com.aliyun.vodplayer.playback.VodPlayerCore;
import com.aliyun.vodplayer.logreport.GetURLEvent;
import com.aliyun.vodplayer.logreport.ReplayEvent;
import com.aliyun.vodplayer.logreport.SwitchDefinitionEvent;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds at most one native core, one state machine and one session at a time, plus every listener
 * and setting the caller supplies, so that values set before the core exists can be pushed into it
 * when createNativePlayer runs.
 */
public class VodPlayerImpl implements IAliyunVodPlayer {

    /**
     * 调试键值对
     */
    enum DebugInfoKey {
        /**
         * FLOAT TYPE
         */
        FLT_VIDEO_DECODE_FPS("dec-fps", 10001),

        /**
         * Each code's thousands range decides how putDebugInfo reads it: 10001 to 10003 as
         * doubles, 18000 to 18003 as doubles with no unit, 20001 onward as longs.
         */
        FLT_VIDEO_OUTPUT_FSP("out-fps", 10002),

        FLT_FFP_PLAYBACK_RATE("plybk-rate", 10003),

        /**
         * INT64 TYPE
         */
        INT64_SELECT_VIDEO_STREAM("select-v", 20001),

        INT64_SELECT_AUDIO_STREAM("select_a", 20002),

        INT64_VIDEO_DECODER("v-dec", 20003),

        INT64_AUDIO_DECODER("a-dec", 20004),

        INT64_VIDEO_CACHE_DURATION("vcache-dur", "sec", 20005),

        INT64_AUDIO_CACHE_DURATION("acache-dur", "sec", 20006),

        INT64_VIDEO_CACHE_BYTES("vcache-bytes", 20007),

        INT64_AUDIO_CACHE_BYTES("acache-bytes", 20008),

        INT64_VIDEO_CACHE_PACKETS("vcache-pkts", 20009),

        INT64_AUDIO_CACHE_PACKETS("acache-pkts", 20010),

        /**
         * DOUBLE TYPE
         */

        DOUBLE_CREATE_PLAY_TIME("create_player", 18000),

        DOUBLE_OPEN_FORMAT_TIME("open-url", 18001),

        DOUBLE_FIND_STREAM_TIME("find-stream", 18002),

        DOUBLE_OPEN_STREAM_TIME("open-stream", 18003);

        /**
         * key becomes the map key in getAllDebugInfo, code is the property id passed to
         * getDoubleOption or getLongOption, and unit is appended to some formatted values; only
         * the two cache-duration entries carry a non-empty unit.
         */
        private String key;
        private String unit;
        private int code;

        /**
         * The two-argument form leaves unit empty, so concatenating it onto a value adds nothing.
         */
        DebugInfoKey(String key, int code) {
            this.key = key;
            this.code = code;
            this.unit = new String("");
        }

        DebugInfoKey(String key, String unit, int code) {
            this.key = key;
            this.code = code;
            this.unit = unit;
        }

        /**
         * Linear scan over all constants; returns the key of the first constant whose code
         * matches, or null when no constant carries that code.
         */
        public static String findKey(int code) {
            for (DebugInfoKey item : DebugInfoKey.values()) {
                if (item.getCode() == code) {
                    return item.key;
                }
            }
            return null;
        }

        /**
         * Unlike findKey, a miss yields an empty string rather than null, so callers can concat
         * the result directly onto a value.
         */
        public static String findUnit(int code) {
            for (DebugInfoKey item : DebugInfoKey.values()) {
                if (item.getCode() == code) {
                    return item.unit;
                }
            }
            return new String("");
        }

        public int getCode() {
            return code;
        }
    }

    private static final String TAG = "lfj0913" + VodPlayerImpl.class.getSimpleName();
    private Context context = null;
    private PlayerStateMachine stateMachine = null;
    private VodPlayerCore nativePlayer = null;
    private IAliyunVodPlayer.OnInfoListener infoListener = null;
    private IAliyunVodPlayer.OnErrorListener errorListener = null;
    private IAliyunVodPlayer.OnRePlayListener rePlayListener = null;
    private IAliyunVodPlayer.OnAutoPlayListener autoPlayListener = null;
    private IAliyunVodPlayer.OnPreparedListener preparedListener = null;
    private IAliyunVodPlayer.OnCompletionListener completionListener = null;
    private IAliyunVodPlayer.OnStoppedListener stoppedListener = null;
    private IAliyunVodPlayer.OnPcmDataListener pcmDataListener = null;
    private IAliyunVodPlayer.OnSeekCompleteListener seekCompleteListener = null;
    private IAliyunVodPlayer.OnBufferingUpdateListener bufferingUpdateListener = null;
    private IAliyunVodPlayer.OnVideoSizeChangedListener videoSizeChangedListener = null;
    private IAliyunVodPlayer.OnCircleStartListener circleStartListener = null;
    private IAliyunVodPlayer.OnLoadingListener loadingListener = null;
    private IAliyunVodPlayer.OnChangeQualityListener changeQualityListener = null;
    private IAliyunVodPlayer.OnFirstFrameStartListener firstFrameStartListener = null;
    /**
     * Static, so it is shared by every player instance; setThreadExecutorService replaces it for
     * all of them, and getExecutorService hands out whichever pool was set last.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();//线程池
    /**
     * Current session; replaced by each prepareAsync and by the auth form of changeQuality, and
     * read again by replay and quality changes to refresh media info and track choice.
     */
    private DownloadSession flow;
    private AliyunMediaInfo mediaInfo;
    /**
     * Data source taken from the session; it selects a track per quality name and reports the
     * current quality, bit rates and the full track list.
     */
    private MediaDataSource qualityChooser;
    private String targetQuality;
    /**
     * Consulted only in the ordinary branch of InnerPreparedListener; replay and quality switches
     * start playback regardless.
     */
    private boolean autoPlay = false;
    /**
     * These four hold cache settings that setPlayingCache could not apply at once; prepareInternal
     * pushes them through updateUrlCache on every preparation, after the source is set and before
     * the core prepares.
     */
    private boolean pendingCacheEnabled = false;
    private String pendingCacheUrl = null;
    /**
     * Receives setPlayingCache's expireDurationMs, and pendingCacheSize receives maxCacheSizeMB;
     * both are forwarded unchanged as the episode and startIndex arguments of updateUrlCache.
     */
    private int pendingCacheCount = 0;
    private long pendingCacheSize = 0;
    private AlivcEventPublicParam eventPublicParam = null;
    /**
     * Last non-empty request id from a session callback; an empty id keeps the previous one, and
     * the value is attached to every ErrorEvent.
     */
    private String serverRequestId = "";

    private String pendingQuality = null; // 切换清晰度目标清晰度
    /**
     * Quality in use when the one-argument changeQuality began, reported with the new one in the
     * switch end event.
     */
    private String previousQuality = null;
    /**
     * Kept so that a core created after setSurface still receives the surface in
     * createNativePlayer.
     */
    private Surface surface = null;
    /**
     * Set on completion and cleared at each preparation; while true, getCurrentPosition reports
     * the duration instead of asking the core.
     */
    private boolean completed = false;
    /**
     * The first preparation keeps the request id the constructor created; every later one
     * refreshes it so each playback logs under its own id.
     */
    private boolean firstPrepare = true;
    /**
     * Re-entry guard for preparation: set in startPrepare, cleared on every failure path and in
     * InnerPreparedListener, and checked by each prepareAsync overload.
     */
    private boolean preparing = false;
    private boolean nativeLogEnabled = false;
    private boolean circlePlay = false;
    /**
     * Mirror mode and rotation are cached here and replayed into each new core by
     * createNativePlayer.
     */
    private IAliyunVodPlayer.VideoMirrorMode mirrorMode = IAliyunVodPlayer.VideoMirrorMode.VIDEO_MIRROR_MODE_NONE;
    private IAliyunVodPlayer.VideoRotate renderRotate = IAliyunVodPlayer.VideoRotate.ROTATE_0;
    /**
     * Position in milliseconds captured when a quality switch begins; used as the new stream's
     * start position and reset to 0 once the switch has prepared.
     */
    private long changeQualityPosition = 0;

    /**
     * Fills the shared event parameters that every log event from this player carries, then
     * creates the first request id, which the first preparation reuses.
     */
    public VodPlayerImpl(Context context) {
        this.context = context;
        eventPublicParam = new AlivcEventPublicParam(context);
        eventPublicParam.setModule("saas_player");
        eventPublicParam.setVideoType(AlivcEventPublicParam.VideoType.vod);
        eventPublicParam.setUi(null);
        eventPublicParam.setDefinition(AlivcEventPublicParam.Definition.custom);
        eventPublicParam.setProduct("player");
        eventPublicParam.setSubModule("play");
        eventPublicParam.setLogStore("newplayer");
        eventPublicParam.setAppVersion("3.3.3");
        eventPublicParam.refreshRequestId();
        VcPlayerLog.e(TAG, "切换清晰度 $ new player  ");
    }

    public static ExecutorService getExecutorService() {
        return threadPool;
    }

    /**
     * Picks unit by size: 1500 gives "1.50 sec", 999 gives "999 msec"; the enum unit is not
     * appended in this path.
     */
    private static String formatMillis(long millis) {
        if (millis >= 1000) { // MILLI_SEC_PER_SEC
            return String.format(Locale.US, "%.2f sec", (float) millis / 1000);
        } else {
            return String.format(Locale.US, "%d msec", millis);
        }
    }

    /**
     * Reads one property from the core and adds its formatted value to the given map, which is
     * changed in place and returned; codes outside all three ranges leave the map untouched.
     */
    private Map<String, String> putDebugInfo(int code, Map<String, String> map) {

        Map<String, String> newMap = map;
        double valueL;
        long valueLL;

        // Decode-rate codes: the double is printed with Double.toString, e.g. 29.97 becomes
        // "29.97", followed by the enum unit, which is empty for these entries.
        if (code <= 10003 && 10001 <= code) {
            valueL = getDoubleOption(code, 0);
            newMap.put(DebugInfoKey.findKey(code), Double.toString(valueL).concat(DebugInfoKey.findUnit(code)));
        }

        // Timing codes are stored as the bare double with no unit.
        if (code >= 18000 && 18003 >= code) {
            valueL = getDoubleOption(code, 0);
            newMap.put(DebugInfoKey.findKey(code), Double.toString(valueL));
        }

        if (code <= 20024 && 20001 <= code) {

            valueLL = getLongOption(code, 0);

            // The long is formatted by code: byte counts, durations in milliseconds, the decoder
            // id, or the plain number plus unit for the rest.
            switch (code) {
                // Cache byte counts go through formatBytes, e.g. 250000 becomes "0.25 MB".
                case 20007:
                case 20008:
                    newMap.put(DebugInfoKey.findKey(code), formatBytes(valueLL));
                    break;
                // Cache durations go through formatMillis, e.g. 1500 becomes "1.50 sec".
                case 20005:
                case 20006:
                    newMap.put(DebugInfoKey.findKey(code), formatMillis(valueLL));
                    break;
                case 20003:
                    // Decoder id 1 maps to "AVCodec" and 2 to "MediaCodec"; any other value is
                    // shown as its number.
                    if (valueLL == 1) {
                        newMap.put(DebugInfoKey.findKey(code), "AVCodec");
                    } else if (valueLL == 2) {
                        newMap.put(DebugInfoKey.findKey(code), "MediaCodec");
                    } else {
                        newMap.put(DebugInfoKey.findKey(code), Long.toString(valueLL).concat(DebugInfoKey.findUnit(code)));
                    }
                    break;
                default:
                    newMap.put(DebugInfoKey.findKey(code), Long.toString(valueLL).concat(DebugInfoKey.findUnit(code)));
                    break;
            }
        }
        return newMap;
    }

    /**
     * Uses decimal thousands: 250000 gives "0.25 MB", 1500 gives "1.5 KB", 99 gives "99 B"; 100
     * bytes already switches to KB and prints "0.1 KB".
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 100 * 1000) {
            return String.format(Locale.US, "%.2f MB", (float) bytes / 1000 / 1000);
        } else if (bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", (float) bytes / 1000);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }

    /**
     * Reached through WeakPlayerCallback.onFail when the session cannot get play info; closes the
     * URL timing event, clears preparing so a later prepareAsync can run, and reports the code to
     * the caller and to the error log without touching the state machine.
     */
    private void onPlayInfoError(int code, String msg, String requestId) {
        if (!TextUtils.isEmpty(requestId)) {
            serverRequestId = requestId;
        }
        GetURLEvent.sendEndEvent(eventPublicParam);
        VcPlayerLog.e(TAG, "VideoPlayInfoRequest fail : code = " + code + ", msg = " + msg);
        preparing = false;
        if (errorListener != null) {
            errorListener.onError(code, 2, msg);
        }
        // error event
        ErrorEvent.ErrorEventArgs args = new ErrorEvent.ErrorEventArgs();
        args.error_code = code;
        args.error_msg = msg;
        args.servier_requestID = serverRequestId;
        ErrorEvent.sendEvent(args, eventPublicParam);
    }

    /**
     * Reached through WeakPlayerCallback.onSuccess; copies media info, data source and target
     * quality out of the session first, because prepareInternal reads those fields rather than the
     * session.
     */
    private void onPlayInfoReady(String requestId) {
        if (!TextUtils.isEmpty(requestId)) {
            serverRequestId = requestId;
        }
        GetURLEvent.sendEndEvent(eventPublicParam);
        // handle prepared
        if (flow != null) {
            mediaInfo = flow.getMediaInfo();
            qualityChooser = flow.getDataSource();
            targetQuality = flow.getTargetQuality();
            prepareInternal();
        }
    }

    // 更新cache设置
    private void updateUrlCache(boolean cache, String cacheUrl, int episode, long startIndex) {
        // For an StsFlow session the decision rests on whether the "OD" track's URL passes
        // CacheRuleChecker.canUrlCache; for other sessions it rests on the media duration and the
        // size of the current quality. Each path ends in exactly one setPlayingCache call on the
        // core, so nativePlayer must already exist.
        if (flow != null && flow instanceof StsFlow) {
            if (cache) {
                CacheRuleChecker cacheRuleChecker = new CacheRuleChecker(cacheUrl, episode, startIndex);
                // When no "OD" track exists, caching is turned off for this playback.
                MediaTrack lowStream = qualityChooser.selectTrack("OD",false);
                if (lowStream != null) {
                    boolean canCache = cacheRuleChecker.canUrlCache(lowStream.getUrl());
                    nativePlayer.setPlayingCache(canCache, cacheUrl, episode, startIndex);
                } else {
                    nativePlayer.setPlayingCache(false, cacheUrl, episode, startIndex);
                }
            } else {
                nativePlayer.setPlayingCache(false, cacheUrl, episode, startIndex);
            }
        } else {
            if (cache) {
                CacheRuleChecker cacheRuleChecker = new CacheRuleChecker(cacheUrl, episode, startIndex);
                // A requested cache can be vetoed here, so the value passed to the core may be
                // false even when the caller asked for true.
                cache = cacheRuleChecker.canCache(mediaInfo.getDuration(), mediaInfo.getSize(qualityChooser.getCurrentQuality()));
            }
            VcPlayerLog.d("lfj0913" + TAG, "caCache = " + cache);
            nativePlayer.setPlayingCache(cache, cacheUrl, episode, startIndex);
        }
    }

    /**
     * Starts a play-info request for the current session; the result arrives later through
     * WeakPlayerCallback, so this method returns before any track is chosen.
     */
    private void startPrepare() {

        // A second call while a request or native prepare is in flight is dropped silently.
        if (preparing) {
            return;
        }
        // Refreshing happens before the source check, so even a preparation that fails for lack of
        // source consumes a new request id.
        if (firstPrepare) {
            firstPrepare = false;
        } else {
            eventPublicParam.refreshRequestId();
        }
        preparing = true;
        // With no source on the session, reports ALIVC_ERROR_NO_INPUTFILE to the listener and the
        // error log and leaves preparing cleared.
        if (!DownloadSession.hasSetSource(flow)) {
            VcPlayerLog.w(TAG, "！！！！！BaseFlow.hasSetSource");
            preparing = false;
            AliyunErrorCode errorCode = AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE;
            // 输出错误
            if (errorListener != null) {
                errorListener.onError(errorCode.getCode(), 2, errorCode.getDescription(context));
            }
            // error event
            ErrorEvent.ErrorEventArgs args = new ErrorEvent.ErrorEventArgs();
            args.error_code = errorCode.getCode();
            args.error_msg = errorCode.getDescription(context);
            args.videoTimeStampMs = 0;
            args.servier_requestID = serverRequestId;
            ErrorEvent.sendEvent(args, eventPublicParam);
            return;
        }
        // MtsFlow and generic sessions open a URL timing event here; StsFlow sessions open none.
        if (flow instanceof MtsFlow) {
            GetURLEvent.sendStartEvent(eventPublicParam, "mts");
        } else if (!(flow instanceof StsFlow)) {
            GetURLEvent.sendStartEvent(eventPublicParam, "saas");
        }
        // The callback holds the player weakly, so a pending session does not keep a discarded
        // player reachable; results for a collected player are dropped.
        flow.setFlowCallback(new WeakPlayerCallback(VodPlayerImpl.this));
        flow.start();
    }

    /**
     * Bridges session results back to the player through a weak reference; if the player has been
     * garbage-collected, onFail and onSuccess do nothing.
     */
    private static class WeakPlayerCallback implements DownloadSession.FlowCallback {

        private WeakReference<VodPlayerImpl> playerRef ;

        WeakPlayerCallback(VodPlayerImpl player) {
            playerRef = new WeakReference<VodPlayerImpl>(player);
        }
        @Override
        public void onFail(int errorCode, String errorMsg, String requestId) {
            VodPlayerImpl player = playerRef.get();
            if (player != null) {
                player.onPlayInfoError(errorCode, errorMsg, requestId);
            }
        }

        @Override
        public void onSuccess(String requestId) {
            VodPlayerImpl player = playerRef.get();
            if (player != null) {
                player.onPlayInfoReady(requestId);
            }
        }
    }

    /**
     * 准备播放器内部的准备方法
     */
    private void prepareInternal() {

        // Turns the chosen track into a native preparation; called after play info arrives, on
        // replay and on one-argument quality changes, and every failure path clears preparing.
        VcPlayerLog.d(TAG, "prepareAsyncActual（）。。。。");
        // Cleared so that getCurrentPosition reads the core's position again instead of the
        // duration.
        completed = false;
        // createNativePlayer also builds a fresh Idle state machine unless one is mid quality
        // switch.
        if (nativePlayer == null) {
            createNativePlayer();
        }
        if (stateMachine == null) {
            preparing = false;
            return;
        }
        // When the state machine refuses Prepare, the call ends silently with preparing cleared
        // and no error reported.
        if (!stateMachine.isActionAllowed(PlayerAction.Prepare)) {
            preparing = false;
            return;
        }
        VcPlayerLog.d(TAG, "prepareAsync（）。。。。");
        MediaTrack playInfo = null;
        boolean isHLS = false;
        if (flow != null) {
            isHLS = flow.isHls();
        }
        VcPlayerLog.d("lfj1018","mQualityChooser = " + qualityChooser + " , mTargetQuality = " + targetQuality);
        // During a quality switch the pending quality is chosen; otherwise the session's target
        // quality. The HLS flag from the session goes to selectTrack in both cases.
        if (qualityChooser != null && stateMachine.getState() == PlayerState.ChangeQuality) {
            playInfo = qualityChooser.selectTrack(pendingQuality, isHLS);
        } else if (qualityChooser != null) {
            playInfo = qualityChooser.selectTrack(targetQuality, isHLS);
        }
        VcPlayerLog.d("lfj0915" + TAG, "playInfo = " + playInfo);
        // The same no-input-file code is reported whether no track was found or the chosen track
        // has an empty URL.
        AliyunErrorCode errorCode = AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE;
        if (playInfo != null) {
            String finalUrl = playInfo.getUrl();
            if (qualityChooser != null) {
                // Tags the log events with the quality just chosen, falling back to "OD" when
                // there is no data source.
                eventPublicParam.setDefinition(MediaDataSource.toDefinition(qualityChooser.getCurrentQuality()));
                VcPlayerLog.w(TAG, "prepareAsync  url  Definition = " + qualityChooser.getCurrentQuality());
            } else {
                eventPublicParam.setDefinition(MediaDataSource.toDefinition("OD"));
                VcPlayerLog.w(TAG, "prepareAsync  url  Definition = OD");
            }
            VcPlayerLog.w(TAG, "prepareAsync  url  = " + finalUrl);
            if (TextUtils.isEmpty(finalUrl)) {
                preparing = false;
                if (errorListener != null) {
                    errorListener.onError(errorCode.getCode(), 2, errorCode.getDescription(context));
                }
                // error event
                ErrorEvent.ErrorEventArgs args = new ErrorEvent.ErrorEventArgs();
                args.error_code = errorCode.getCode();
                args.error_msg = errorCode.getDescription(context);
                args.videoTimeStampMs = 0;
                args.servier_requestID = serverRequestId;
                ErrorEvent.sendEvent(args, eventPublicParam);
                return;
            }
            if (qualityChooser != null) {
                // The full track list is passed along with the chosen track when a data source
                // exists.
                nativePlayer.setPlaySource(playInfo, qualityChooser.getPlayInfoList());
            } else {
                nativePlayer.setPlaySource(playInfo, null);
            }
            // Cache and loop settings are pushed after the source and before prepare, so values
            // stored while no core existed reach it on this preparation.
            updateUrlCache(pendingCacheEnabled, pendingCacheUrl, pendingCacheCount, pendingCacheSize);
            setCirclePlay(circlePlay);
            nativePlayer.prepare();
        } else {
            preparing = false;
            if (errorListener != null) {
                errorListener.onError(errorCode.getCode(), 2, errorCode.getDescription(context));
            }
            // error event
            ErrorEvent.ErrorEventArgs args = new ErrorEvent.ErrorEventArgs();
            args.error_code = errorCode.getCode();
            args.error_msg = errorCode.getDescription(context);
            args.servier_requestID = serverRequestId;
            ErrorEvent.sendEvent(args, eventPublicParam);
        }
    }

    /**
     * Creates the core and wires every Inner listener to it, then replays the stored surface,
     * rotation, mirror mode, event parameters and log flag, since setters called before this point
     * only stored their values.
     */
    private void createNativePlayer() {
        nativePlayer = new VodPlayerCore(context);
        nativePlayer.setInfoListener(new InnerInfoListener());
        nativePlayer.setErrorListener(new InnerErrorListener());
        nativePlayer.setPreparedListener(new InnerPreparedListener());
        nativePlayer.setCompletionListener(new InnerCompletionListener());
        nativePlayer.setStoppedListener(new InnerStoppedListener());
        nativePlayer.setPcmDataListener(new InnerPcmDataListener());
        nativePlayer.setSeekCompleteListener(new InnerSeekCompleteListener());
        nativePlayer.setBufferingUpdateListener(new InnerBufferingUpdateListener());
        nativePlayer.setVideoSizeChangedListener(new InnerVideoSizeChangedListener());
        nativePlayer.setCircleStartListener(new InnerCircleStartListener());
        nativePlayer.setPublicParam(eventPublicParam);
        nativePlayer.setVideoSurface(surface);
        nativePlayer.setRotate(renderRotate);
        nativePlayer.setMirrorMode(mirrorMode);
        if (nativeLogEnabled) {
            VodPlayerCore.enableLog();
        } else {
            VodPlayerCore.disableLog();
        }
        // An existing machine in ChangeQuality is kept so prepareInternal still picks the pending
        // quality; otherwise a fresh machine starts in Idle.
        if (stateMachine == null || stateMachine.getState() != PlayerState.ChangeQuality) {
            stateMachine = new PlayerStateMachine();
            stateMachine.setState(PlayerState.Idle);
        }
    }

    /**
     * Stops the core before destroying it and marks the machine Released; if the machine refuses
     * Release, the core is left as is, though release() still drops its references.
     */
    private void releaseInternal() {

        if (nativePlayer == null || stateMachine == null) {
            return;
        }
        if (!stateMachine.isActionAllowed(PlayerAction.Release)) {
            return;
        }
        nativePlayer.stop();
        nativePlayer.destroy();
        if (stateMachine != null) {
            stateMachine.setState(PlayerState.Released);
        }
    }

    /**
     * Get 方式获取 控制接口信息
     */
    public double getDoubleOption(int name, double defaultValue) {
        // With no core this returns 0, not defaultValue; defaultValue is only handed on to the
        // core.
        return (nativePlayer != null) ? nativePlayer.getDoubleProperty(name, defaultValue) : 0;
    }

    /**
     * Get 方式获取 控制接口信息
     */
    public long getLongOption(int name, long defaultValue) {
        // As with getDoubleOption, 0 is returned when no core exists.
        return (nativePlayer != null) ? nativePlayer.getLongProperty(name, defaultValue) : 0;
    }

    @Override
    public void setThreadExecutorService(ExecutorService executorService) {
        // Replaces the static pool, so the change applies to every player instance.
        threadPool = executorService;
    }

    //设置是否为Ui播放器
    @Override
    public void setUiPlayer(boolean isUi) {
        // Marks log events as coming from the UI player; false clears the mark.
        if (isUi) {
            eventPublicParam.setUi(AlivcEventPublicParam.Ui.saas_player);
        } else {
            eventPublicParam.setUi(null);
        }
    }

    @Override
    public void prepareAsync(AliyunPlayAuth playAuth) {
        // Ignored while a preparation is running; otherwise the new session replaces any previous
        // one before startPrepare.
        if (preparing) {
            return;
        }
        flow = DownloadSession.create(context, playAuth);
        startPrepare();
    }

    @Override
    public void prepareAsync(AliyunLocalSource localSource) {
        if (preparing) {
            return;
        }
        flow = DownloadSession.create(context, localSource);
        // Only the local-source overload forces an existing state machine back to Idle before
        // preparing; the other three overloads leave the state unchanged.
        if (stateMachine != null) {
            stateMachine.setState(PlayerState.Idle);
        }
        startPrepare();
    }

    @Override
    public void prepareAsync(AliyunVidSource vidSource) {
        if (preparing) {
            return;
        }
        flow = DownloadSession.create(context, vidSource);
        startPrepare();
    }

    @Override
    public void prepareAsync(AliyunVidSts vidSts) {
        if (preparing) {
            return;
        }
        flow = DownloadSession.create(context, vidSts);
        startPrepare();
    }

    @Override
    public void setRenderRotate(IAliyunVodPlayer.VideoRotate rotate) {
        // A null rotation is not stored but is still forwarded to an existing core.
        if (rotate != null) {
            renderRotate = rotate;
        }
        if (nativePlayer != null) {
            nativePlayer.setRotate(rotate);
        }
    }

    @Override
    public void setRenderMirrorMode(IAliyunVodPlayer.VideoMirrorMode mirrorMode) {
        // Same pattern as rotation: null is forwarded but does not replace the stored mode.
        if (mirrorMode != null) {
            this.mirrorMode = mirrorMode;
        }
        if (nativePlayer != null) {
            nativePlayer.setMirrorMode(mirrorMode);
        }
    }

    @Override
    public void start() {
        // With no core or a refused Start action the call does nothing; otherwise playback begins
        // and the state becomes Started.
        if (nativePlayer != null && stateMachine != null) {
            if (!stateMachine.isActionAllowed(PlayerAction.Start)) {
                return;
            }
            nativePlayer.play();
            stateMachine.setState(PlayerState.Started);
        }
    }

    @Override
    public void pause() {
        // Refused silently when the machine does not allow Pause.
        if (nativePlayer != null && stateMachine != null) {
            if (!stateMachine.isActionAllowed(PlayerAction.Pause)) {
                return;
            }
            nativePlayer.pause();
            stateMachine.setState(PlayerState.Paused);
        }
    }

    @Override
    public void resume() {
        // Resume is gated by the Start action, not a separate one, and also leads to Started.
        if (nativePlayer != null && stateMachine != null) {
            if (!stateMachine.isActionAllowed(PlayerAction.Start)) {
                return;
            }
            nativePlayer.resume();
            stateMachine.setState(PlayerState.Started);
        }
    }

    @Override
    public void stop() {
        // A successful stop refreshes the request id, so the next playback logs under a new id.
        if (nativePlayer != null && stateMachine != null) {
            if (!stateMachine.isActionAllowed(PlayerAction.Stop)) {
                return;
            }
            nativePlayer.stop();
            stateMachine.setState(PlayerState.Stopped);
            eventPublicParam.refreshRequestId();
        }
    }

    @Override
    public void seekTo(int start) {
        // When Seek is refused the target is stored as the core's start position rather than
        // dropped; otherwise the core seeks directly.
        if (nativePlayer != null && stateMachine != null) {
            if (!stateMachine.isActionAllowed(PlayerAction.Seek)) {
                nativePlayer.setStartPosition(start);
            } else {
                nativePlayer.seekTo(start);
            }
        }
    }

    @Override
    public void setNetworkTimeout(int timeout) {
        // The timeout is not stored, so a call before the core exists has no effect.
        if (nativePlayer != null) {
            nativePlayer.setTimeout(timeout);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (nativePlayer == null) {
            return 0;
        }
        VcPlayerLog.d(TAG, "getCurrentPosition isCompletion = " + completed);
        // After completion the duration is returned, so a finished video reports its full length.
        if (completed) {
            return getDuration();
        }
        return nativePlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (nativePlayer == null) {
            return 0;
        }
        return nativePlayer.getDuration();
    }

    @Override
    public int getBufferingPosition() {
        if (nativePlayer == null) {
            return 0;
        }
        return nativePlayer.getBufferPosition();
    }

    @Override
    public PlayerState getPlayerState() {
        // Reports Idle both before the first preparation and after release, since release clears
        // the machine.
        if (stateMachine == null) {
            return PlayerState.Idle;
        }
        return stateMachine.getState();
    }

    @Override
    public void setMuteMode(boolean mute) {
        // Unmuting sets volume 50, not the level used before muting.
        if (nativePlayer == null) {
            return;
        }
        if (mute) {
            setVolume(0);
        } else {
            setVolume(50);
        }
    }

    @Override
    public int getVolume() {
        if (nativePlayer == null) {
            return 0;
        }
        // The core keeps volume as a float scaled by 100 here, e.g. 0.5 becomes 50.
        return (int) (nativePlayer.getVolume() * 100);
    }

    @Override
    public void setVolume(int volume) {
        if (nativePlayer == null) {
            return;
        }
        // Scales to the core's float range, e.g. 50 becomes 0.5f.
        nativePlayer.setVolume(volume * 1.0f / 100);
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
        // After releaseInternal every reference is dropped, so the next prepareAsync builds a new
        // core and state machine; the request id is refreshed for that next playback.
        releaseInternal();
        stateMachine = null;
        nativePlayer = null;
        flow = null;
        eventPublicParam.refreshRequestId();
    }

    @Override
    public void replay() {
        // With no core, the whole play-info request is run again through startPrepare on the
        // existing session.
        if (nativePlayer == null) {
            startPrepare();
        } else {
            // A replay already in progress is not restarted.
            if (getPlayerState() != PlayerState.Replay) {
                // Stops the core, enters Replay and re-reads session data; InnerPreparedListener's
                // Replay branch later starts playback and reports success.
                nativePlayer.stop();
                stateMachine.setState(PlayerState.Replay);
                mediaInfo = flow.getMediaInfo();
                qualityChooser = flow.getDataSource();
                targetQuality = flow.getTargetQuality();
                VcPlayerLog.d("lfj1110", "replay ");
                // Missing media info or data source falls back to a full startPrepare; otherwise
                // the core is prepared directly, so the request-id refresh normally done in
                // startPrepare is repeated here.
                if (mediaInfo == null || qualityChooser == null) {
                    VcPlayerLog.d("lfj1110", "replay mAliyunMediaInfo = null || mQualityChooser = null ");
                    startPrepare();
                } else {
                    if (firstPrepare) {
                        firstPrepare = false;
                    } else {
                        eventPublicParam.refreshRequestId();
                    }
                    prepareInternal();
                }

            }
        }
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * 设置循环播放
     */
    @Override
    public void setCirclePlay(boolean circlePlay) {
        // Stored so prepareInternal can re-apply it to each new core.
        this.circlePlay = circlePlay;
        if (nativePlayer != null) {
            nativePlayer.setCirclePlay(this.circlePlay);
        }
    }

    @Override
    public boolean isPlaying() {
        PlayerState state = getPlayerState();
        // Paused counts as playing; only these two states return true.
        if (state == PlayerState.Started || state == PlayerState.Paused) {
            return true;
        }
        return false;
    }

    @Override
    public String getCurrentQuality() {
        if (qualityChooser != null) {
            return qualityChooser.getCurrentQuality();
        }
        return null;
    }

    @Override
    public void changeQuality(String quality) {
        VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。");
        if (TextUtils.isEmpty(quality) || quality.equals(getCurrentQuality())) {
            VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。相同，就不切换");
            if (changeQualityListener != null) {
                changeQualityListener.onChangeQualityFail(3,
                    context.getString(OnChangeQualityListener.MSG_SAME_QUALITY));
            }
        } else {
            if (nativePlayer == null) {
                if (changeQualityListener != null) {
                    changeQualityListener.onChangeQualityFail(1,
                        context.getString(OnChangeQualityListener.MSG_NO_PALYER));
                }
            } else if (stateMachine == null) {
                if (changeQualityListener != null) {
                    changeQualityListener.onChangeQualityFail(2,
                        context.getString(OnChangeQualityListener.MSG_PLAYER_STATE_WRONG));
                }
            } else if (stateMachine.getState() == PlayerState.ChangeQuality) {
                VcPlayerLog.w(TAG, "切换清晰度。。changeQuality中。等待前一个切换有结果。。不切换");
            } else {
                if (!stateMachine.isActionAllowed(PlayerAction.ChangeQuality)) {
                    if (changeQualityListener != null) {
                        changeQualityListener.onChangeQualityFail(2,
                                context.getString(OnChangeQualityListener.MSG_PLAYER_STATE_WRONG));
                    }
                } else {
                    // Records the old quality and current position, marks the pending quality and
                    // enters ChangeQuality before stopping the core, so prepareInternal picks the
                    // pending track. Example: switching at 42000 ms stops the core, sets start
                    // position 42000, and InnerPreparedListener then starts playback and resets
                    // the saved position to 0.
                    SwitchDefinitionEvent.sendStartEvent(eventPublicParam);
                    previousQuality = getCurrentQuality();
                    saveChangeQualityPosition();
                    pendingQuality = quality;
                    stateMachine.setState(PlayerState.ChangeQuality);
                    if (nativePlayer != null) {
                        nativePlayer.stop();
                    }
                    nativePlayer.setStartPosition((int) changeQualityPosition);
                    mediaInfo = flow.getMediaInfo();
                    qualityChooser = flow.getDataSource();
                    targetQuality = flow.getTargetQuality();
                    prepareInternal();
                }
            }
        }
    }

    /**
     * Goes through getCurrentPosition, so after completion the saved position is the duration.
     */
    private void saveChangeQualityPosition() {
        changeQualityPosition = getCurrentPosition();
        VcPlayerLog.d(TAG, "切换清晰度 ... changeQualityPosition = " + changeQualityPosition);
    }

    @Override
    public void changeQuality(String quality, AliyunPlayAuth playAuth) {
        if (playAuth == null) {
            changeQuality(quality);
        } else {
            VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。auth。。");
            flow = DownloadSession.create(context, playAuth);
            if (TextUtils.isEmpty(quality) || quality.equals(getCurrentQuality())) {
                VcPlayerLog.w(TAG, "切换清晰度。。changeQuality。。。相同，就不切换");
                if (changeQualityListener != null) {
                     changeQualityListener.onChangeQualityFail(3,
                            context.getString(OnChangeQualityListener.MSG_SAME_QUALITY));
                }
            } else {
                if (nativePlayer == null) {
                    if (changeQualityListener != null) {
                        changeQualityListener.onChangeQualityFail(1,
                                context.getString(OnChangeQualityListener.MSG_NO_PALYER));
                    }
                } else if (stateMachine == null) {
                    if (changeQualityListener != null) {
                        changeQualityListener.onChangeQualityFail(2,
                                context.getString(OnChangeQualityListener.MSG_PLAYER_STATE_WRONG));
                    }
                } else if (stateMachine.getState() == PlayerState.ChangeQuality) {
                    VcPlayerLog.w(TAG, "切换清晰度。。changeQuality中。等待前一个切换有结果。。不切换");
                } else {
                    if (!stateMachine.isActionAllowed(PlayerAction.ChangeQuality)) {
                        if (changeQualityListener != null) {
                            changeQualityListener.onChangeQualityFail(2,
                                    context.getString(OnChangeQualityListener.MSG_PLAYER_STATE_WRONG));
                        }
                    } else {
                        // Unlike the one-argument form, no switch start event is sent and
                        // previousQuality is not updated; the new session fetches play info
                        // through startPrepare, and onPlayInfoReady then calls prepareInternal
                        // while the machine is still in ChangeQuality.
                        saveChangeQualityPosition();
                        pendingQuality = quality;
                        stateMachine.setState(PlayerState.ChangeQuality);
                        if (nativePlayer != null) {
                            nativePlayer.stop();
                        }
                        nativePlayer.setStartPosition((int) changeQualityPosition);
                        startPrepare();
                    }
                }
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (nativePlayer != null) {
            nativePlayer.setVideoSurface(this.surface);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        setSurface(sh.getSurface());
    }

    @Override
    public void setPlayingCache(boolean isCache, String saveDir, int expireDurationMs, long maxCacheSizeMB) {
        if (nativePlayer != null && stateMachine != null
            &&
            (stateMachine.getState().equals(PlayerState.Prepared)
            || stateMachine.getState().equals(PlayerState.Idle)
            || stateMachine.getState().equals(PlayerState.Stopped)
            || stateMachine.getState().equals(PlayerState.Released))) {
            updateUrlCache(isCache, saveDir, expireDurationMs, maxCacheSizeMB);
        } else {
            pendingCacheEnabled = isCache;
            pendingCacheUrl = saveDir;
            pendingCacheCount = expireDurationMs;
            pendingCacheSize = maxCacheSizeMB;
        }
    }

    @Override
    public void setPlaySpeed(float speed) {
        if (nativePlayer != null) {
            nativePlayer.setPlaySpeed(speed);
        }
    }

    @Override
    public void setScreenBrightness(int brightness) {
        // 注意有关权限
        if (this.context instanceof Activity) {
            Activity activity = (Activity) context;
            VcPlayerLog.d("Player", "setScreenBrightness mContext instanceof Activity brightness = " + brightness);
            if (brightness > 0) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = brightness / 100.0f;
                window.setAttributes(layoutParams);
            }
        } else {
            try {
                boolean suc;
                //切换为手动调节亮度模式
                suc = Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                //修改系统当前亮度
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        (int) (brightness * 2.55f));
                VcPlayerLog.d("Player", "setScreenBrightness suc " + suc);
            } catch (Exception e) {
                VcPlayerLog.e("Player", "cannot set brightness cause of no write_setting permission e = " + e.getMessage());
            }

        }
    }

    @Override
    public int getScreenBrightness() {
        if (this.context instanceof Activity) {
            Activity activity = (Activity) context;
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            float currentbrightness = layoutParams.screenBrightness;
            if (currentbrightness > 1.0f) {
                currentbrightness = 1.0f;
            } else if (currentbrightness < 0.1) {
                currentbrightness = 0.1f;
            }
            VcPlayerLog.d(TAG, "getActivityBrightness layoutParams.screenBrightness = " + currentbrightness);
            return (int) (currentbrightness * 100);
        } else {
            int currentbrightness = -1;
            try {
                currentbrightness = (int) (android.provider.Settings.System.getInt(
                        context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) * 100 / 255.0f);
            } catch (Settings.SettingNotFoundException e) {
                VcPlayerLog.e(TAG, "getScreenBrightness failed: " +  e.getMessage());
            }
            return currentbrightness;
        }
    }

    @Override
    public int getVideoWidth() {
        // Width and height read 0 until a core exists.
        if (nativePlayer == null) {
            return 0;
        }
        return nativePlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        if (nativePlayer == null) {
            return 0;
        }
        return nativePlayer.getVideoHeight();
    }

    @Override
    public void setMaxBufferDuration(int durationMs) {
        // Forwarded only to an existing core; not stored.
        if (nativePlayer != null) {
            nativePlayer.setMaxBufferDuration(durationMs);
        }
    }

    @Override
    public void setPublicParam(AlivcEventPublicParam param) {
        if (param != null) {
            eventPublicParam = param;
        }
    }

    @Override
    public void surfaceChanged() {
        // Lets the core react to a change in the surface it renders to; no effect without a core.
        if (nativePlayer != null) {
            nativePlayer.notifySurfaceChanged();
        }
    }

    @Override
    public Bitmap snapShot() {
        if (nativePlayer != null) {
            return nativePlayer.snapShot();
        } else {
            return null;
        }
    }

    @Override
    public void setVideoScalingMode(VideoScalingMode mode) {
        if (nativePlayer != null) {
            // Passes the enum's ordinal, so the order of VideoScalingMode constants must match the
            // integers the core expects.
            nativePlayer.setScalingMode(mode.ordinal());
        }
    }

    @Override
    public Map<String, String> getAllDebugInfo() {
        // Walks the three code ranges and lets putDebugInfo read and format each property into one
        // map of label to text.
        Map<String, String> allDebugInfo = new HashMap<>();

        for (int i = 10001; i <= 10003; i += 1) {
            allDebugInfo = putDebugInfo(i, allDebugInfo);
        }

        // The loop runs to 18004, but putDebugInfo only handles 18000 through 18003, so the last
        // code adds nothing.
        for (int i = 18000; i <= 18004; i += 1) {
            allDebugInfo = putDebugInfo(i, allDebugInfo);
        }

        for (int i = 20001; i <= 20024; i += 1) {
            allDebugInfo = putDebugInfo(i, allDebugInfo);
        }

        return allDebugInfo;
    }

    @Override
    public void enableNativeLog() {
        nativeLogEnabled = true;
        VcPlayerLog.enableLog();
        VodPlayerCore.enableLog();
    }

    @Override
    public void disableNativeLog() {
        nativeLogEnabled = false;
        VcPlayerLog.disableLog();
        VodPlayerCore.disableLog();
    }

    @Override
    public void setOnPreparedListener(IAliyunVodPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setOnRePlayListener(IAliyunVodPlayer.OnRePlayListener rePlayListener) {
        this.rePlayListener = rePlayListener;
    }

    @Override
    public void setOnAutoPlayListener(IAliyunVodPlayer.OnAutoPlayListener autoPlayListener) {
        this.autoPlayListener = autoPlayListener;
    }

    @Override
    public void setOnCompletionListener(IAliyunVodPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setOnInfoListener(IAliyunVodPlayer.OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IAliyunVodPlayer.OnVideoSizeChangedListener sizeChangedListener) {
        this.videoSizeChangedListener = sizeChangedListener;
    }

    @Override
    public void setOnBufferingUpdateListener(IAliyunVodPlayer.OnBufferingUpdateListener bufferingUpdateListener) {
        this.bufferingUpdateListener = bufferingUpdateListener;
    }

    @Override
    public void setOnStoppedListner(IAliyunVodPlayer.OnStoppedListener stoppedListener) {
        this.stoppedListener = stoppedListener;
    }

    @Override
    public void setOnSeekCompleteListener(IAliyunVodPlayer.OnSeekCompleteListener completeListener) {
        this.seekCompleteListener = completeListener;
    }

    @Override
    public void setOnPcmDataListener(IAliyunVodPlayer.OnPcmDataListener pcmDataListener) {
        this.pcmDataListener = pcmDataListener;
    }

    @Override
    public void setOnCircleStartListener(IAliyunVodPlayer.OnCircleStartListener circleStartListener) {
        this.circleStartListener = circleStartListener;
    }

    @Override
    public void setOnErrorListener(IAliyunVodPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setOnChangeQualityListener(IAliyunVodPlayer.OnChangeQualityListener changeQualityListener) {
        this.changeQualityListener = changeQualityListener;
        // Kept for the outcome of both forms of changeQuality; failures are reported synchronously
        // and success from InnerPreparedListener.
        VcPlayerLog.e(TAG, "切换清晰度 $ setChangeQualityListener = " + changeQualityListener);
    }

    @Override
    public void setOnLoadingListener(IAliyunVodPlayer.OnLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    @Override
    public void setOnFirstFrameStartListener(OnFirstFrameStartListener firstFrameStartListener) {
        this.firstFrameStartListener = firstFrameStartListener;
    }

    /**
     * Forwards the core's buffering percentage unchanged to the caller's listener.
     */
    private class InnerBufferingUpdateListener implements IAliyunVodPlayer.OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(int percent) {
            VcPlayerLog.d(TAG, "InnerBufferingUpdateListener $ onBufferingUpdate == percent = " + percent);
            if (bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(percent);
            }
        }
    }

    /**
     * Marks the machine Completed and sets completed, so getCurrentPosition reports the duration,
     * before telling the caller.
     */
    private class InnerCompletionListener implements IAliyunVodPlayer.OnCompletionListener {

        @Override
        public void onCompletion() {
            VcPlayerLog.d(TAG, " InnerCompletionListener $ onCompletion");
            if (stateMachine != null) {
                stateMachine.setState(PlayerState.Completed);
            }
            completed = true;
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    }

    /**
     * Moves the machine to Error before forwarding the core's code, event and message unchanged to
     * the caller's listener.
     */
    private class InnerErrorListener implements IAliyunVodPlayer.OnErrorListener {

        @Override
        public void onError(int errorCode, int errorEvent, String errorMsg) {
            if (stateMachine != null) {
                stateMachine.setState(PlayerState.Error);
            }
            VcPlayerLog.w(TAG, "InnerErrorListener $ onError == arg0 = " + errorCode + ", arg1 = " + errorEvent);
            if (errorListener != null) {
                errorListener.onError(errorCode, errorEvent, errorMsg);
            }
            if (getPlayerState() == PlayerState.Replay) {
                ReplayEvent.sendEndEvent(eventPublicParam, false);
            }
        }
    }

    /**
     * Fans the core's info codes out to the dedicated listeners, first frame and the three
     * buffering events, then passes every code, including those, to the general info listener.
     */
    private class InnerInfoListener implements IAliyunVodPlayer.OnInfoListener {

        @Override
        public void onInfo(int arg0, int arg1) {
            VcPlayerLog.d(TAG, "InnerInfoListener $ onInfo == arg0 = " + arg0 + ", arg1 = " + arg1);
            // 3: 首帧渲染, 101: 开始缓冲, 102: 缓冲结束, 105: 缓冲进度
            if (3 == arg0) {
                // During a quality switch the first frame is only logged; the switch was already
                // reported as done in InnerPreparedListener.
                if (stateMachine != null && stateMachine.getState() == PlayerState.ChangeQuality) {
                    VcPlayerLog.d(TAG, "切换清晰度 $ 首帧播放");
                }
                if (firstFrameStartListener != null) {
                    firstFrameStartListener.onFirstFrameStart();
                }
            } else if (101 == arg0) {
                VcPlayerLog.d(TAG, "开始缓冲");
                if (loadingListener != null) {
                    loadingListener.onLoadStart();
                }
            } else if (102 == arg0) {
                VcPlayerLog.d(TAG, "缓冲结束");
                if (loadingListener != null) {
                    loadingListener.onLoadEnd();
                }
            } else if (105 == arg0) {
                VcPlayerLog.d(TAG, "缓冲进度  " + arg1 + "%");
                if (loadingListener != null) {
                    loadingListener.onLoadProgress(arg1);
                }
            }
            if (infoListener != null) {
                infoListener.onInfo(arg0, arg1);
            }
        }
    }

    /**
     * Ends every native preparation: clears preparing, drops the event if the player was released,
     * tags the core with the current bit rate, then completes a quality switch, a replay or an
     * ordinary preparation depending on the state.
     */
    private class InnerPreparedListener implements IAliyunVodPlayer.OnPreparedListener {

        @Override
        public void onPrepared() {
            VcPlayerLog.d(TAG, "InnerPreparedListener $ onPrepared");
            preparing = false;
            if (stateMachine == null) {
                VcPlayerLog.w(TAG, "InnerPreparedListener $ onPrepared released, return");
                return;
            }
            // Assumes a data source is set; the bit rate of the current quality is handed to the
            // core as a tag.
            double bitRate = qualityChooser.getBitRate(getCurrentQuality(), false);
            Map<String, Object> tagMap = new HashMap<String, Object>();
            tagMap.put("bitRate", bitRate);
            nativePlayer.setTag(tagMap);
            if (stateMachine.getState() == PlayerState.ChangeQuality) {
                VcPlayerLog.d(TAG, "切换清晰度 $ onPrepared");
                stateMachine.setState(PlayerState.Prepared);
                // Playback starts before the saved position is reset and before success is
                // reported, so the listener sees the player already started.
                start();
                changeQualityPosition = 0;
                VcPlayerLog.e(TAG, "切换清晰度 $ onPrepared mOutChangeQualityListener = " + changeQualityListener);
                if (changeQualityListener != null) {
                    changeQualityListener.onChangeQualitySuccess(getCurrentQuality());
                }
                SwitchDefinitionEvent.sendEndEvent(eventPublicParam, previousQuality, getCurrentQuality());
            } else if (stateMachine.getState().equals(PlayerState.Replay)) {
                VcPlayerLog.d(TAG, "重播 $ onPrepared");
                // Replay goes straight to playback without consulting autoPlay, then reports
                // success and closes the replay event.
                stateMachine.setState(PlayerState.Prepared);
                start();
                if (rePlayListener != null) {
                    rePlayListener.onReplaySuccess();
                }
                ReplayEvent.sendEndEvent(eventPublicParam, true);
            } else {
                // The prepared listener runs before any auto-start, so it sees the Prepared state;
                // playback starts only when autoPlay is set.
                stateMachine.setState(PlayerState.Prepared);
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
                if (autoPlay) {
                    start();
                    if (autoPlayListener != null) {
                        autoPlayListener.onAutoPlayStarted();
                    }
                }
            }
        }
    }

    /**
     * Passes decoded PCM buffers and their size straight to the caller's listener.
     */
    private class InnerPcmDataListener implements IAliyunVodPlayer.OnPcmDataListener {
        @Override
        public void onPcmData(byte[] pcmData, int size) {
            if (pcmDataListener != null) {
                pcmDataListener.onPcmData(pcmData, size);
            }
        }
    }

    /**
     * Only forwards; the state machine is moved to Stopped by stop(), not here.
     */
    private class InnerStoppedListener implements IAliyunVodPlayer.OnStoppedListener {
        @Override
        public void onStopped() {
            if (stoppedListener != null) {
                stoppedListener.onStopped();
            }
        }
    }

    /**
     * Forwards seek completion; no state change is made.
     */
    private class InnerSeekCompleteListener implements IAliyunVodPlayer.OnSeekCompleteListener {

        @Override
        public void onSeekComplete() {
            VcPlayerLog.d(TAG, "InnerSeekCompleteListener $ onSeekComplete  ");
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete();
            }
        }
    }

    /**
     * Forwards the new width and height in the order the core reports them.
     */
    private class InnerVideoSizeChangedListener implements IAliyunVodPlayer.OnVideoSizeChangedListener {

        @Override
        public void onVideoSizeChanged(int width, int height) {
            VcPlayerLog.d(TAG, "InnerVideoSizeChangedListener $ onVideoSizeChanged  width = " + width + " , height = " + height);
            if (videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(width,height);
            }
        }
    }

    /**
     * Forwards the start of each loop when circular play is on; no state change is made.
     */
    private class InnerCircleStartListener implements IAliyunVodPlayer.OnCircleStartListener {
        @Override
        public void onCircleStart() {
            VcPlayerLog.d(TAG, "InnerCircleStartListener $ onCircleStart  ");
            if (circleStartListener != null) {
                circleStartListener.onCircleStart();
            }
        }
    }
}
