package com.bravano.vvportal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import cn.touchv.aj37cv1.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bitmap.BitmapMemoryCache;
import com.bravano.vvportal.bitmap.DiskBitmapCache;
import com.bravano.vvportal.bitmap.ImageCacheAdapter;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.model.BookTag;
import com.bravano.vvportal.multimedia.playback.model.PlaybackItem;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.ThemePreferences;
import com.bravano.vvportal.startup.VersionUpgrader;
import com.bravano.vvportal.util.FileCacheUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application: holds the state and the shared services the rest of the app reads through
 * {@link #instance}.
 */
public class VVPApplication extends Application {
    /**
     * Set first in onCreate; code run before it, such as content providers, sees null here.
     */
    public static VVPApplication instance;
    public static Context appContext;

    // One pool runs all background work (database, parsing, files, downloads); a download may hold
    // a thread for long, so threads are made as needed.
    public Executor executor;

    /**
     * These four are made in onCreate and stay null until then.
     */
    public RequestQueue requestQueue;
    public ImageLoader imageLoader;
    public BitmapMemoryCache memoryCache;
    public DiskBitmapCache diskCache;

    // The current member (the install's guest member, type 2, until someone signs in), which also
    // carries the app's identity on the server (ids, tokens, device) that requests send.
    public AppInfo user;
    // The install's default (guest) member, whose app identity a newly applied member takes over.
    public AppInfo defaultAppInfo;
    // A third-party (QQ) sign-in waiting for a phone number to be bound, with its avatar.
    public AppInfo thirdUser;
    public Bitmap thirdUserLogo;

    // Sequence number of the next request (X-SEQ), kept in preferences across runs.
    public int requestSeq;

    // Set once a book opened in the viewer was put on the shelf (DbTaskRunner.setCurrentBookAsync).
    public boolean currentBookSet;
    /**
     * The book that currentBookSet refers to.
     */
    public int currentBookId;

    // The app's settings from the server, kept in preferences (startup.AppPreferences).
    public AppConfig appConfig = new AppConfig();

    // The market channel this build was published to, sent with requests and statistics.
    public String marketId;
    public StatInfo statInfo = new StatInfo();

    // The company's theme: background colour and login cover.
    public Theme theme = new Theme();

    // Server clock in ms, from the last answer that carried it.
    public long serverTime;

    // Minimum ms between two accepted actions or clicks (util.DisplayUtil throttles).
    public long actionInterval = 500;
    public long clickInterval = 500;

    // Set when a web record marks the company's web list changed.
    public boolean webListChanged;

    // The viewer's session: a purchase or sign-in started from the viewer and its outcome, the book
    // being read or opened, and a switch to another book.
    public boolean payFromViewer;
    public boolean viewerPaySuccess;
    public int viewerPayItemId;
    public BookTag viewerPayPeriodGoods;
    public boolean loginFromViewer;
    public boolean viewerLoggedIn;
    public boolean openFromViewer;
    public boolean viewerClosing;
    public boolean activityTransitioning;
    public int transitionType;
    /**
     * Starts at -1, unlike the other book ids here, which start at 0.
     */
    public int pendingBookId = -1;
    public boolean pendingBookFlag;
    public boolean bookOpened;
    public int openedBookId;
    public boolean isReading;
    public int readingBookId;
    public boolean isNetworkVideoPlayed;
    // True while a channel page reloads.
    public boolean isRefreshing;

    // Playback details fetched for a media item, by its key (PlaybackController).
    public HashMap<String, PlaybackItem> playbackItemCache = new HashMap<>();

    // Push messages shown since the notification was last opened or cleared.
    public ArrayList<String> pushTitles = new ArrayList<>();
    /**
     * Parallel to pushTitles: addPushMessage adds to both, so index i of each list is one message.
     */
    public ArrayList<String> pushContents = new ArrayList<>();

    // Activities started and not yet stopped.
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code run from here on can reach the application through
        // them.
        instance = this;
        appContext = getApplicationContext();
        // Registered before any activity starts, so the count begins at zero and stays in step.
        registerActivityLifecycleCallbacks(new ForegroundCounter());
        // Unbounded: a new thread when none is idle; threads idle for 60 s end.
        executor = Executors.newCachedThreadPool();
        try {
            // The own package is always found; if not, the error is logged and versionName stays
            // null.
            appConfig.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }
        requestQueue = Volley.newRequestQueue(this, new HurlStack());
        memoryCache = new BitmapMemoryCache();
        diskCache = new DiskBitmapCache();
        // Made after the request queue it sends image requests through.
        imageLoader = new ImageLoader(requestQueue, new ImageCacheAdapter());
        marketId = FileCacheUtil.getMarketChannel(1526448599);
        // The install starts as the guest (member 0, type 2, as ResponseParser sets it when no
        // member is signed in) on this device, until the database or the server gives its member.
        long now = System.currentTimeMillis();
        user = new AppInfo(0, 2, 1, now, 0, "", "", "", "", "", "", "", 1, 1, now);
        // The Android release string, for example "8.1.0".
        user.osEdition = Build.VERSION.RELEASE;
        // The built-in server from resources; every file URL points at it too until the server
        // names its own.
        setServerUrl(getString(R.string.server_url));
        // Read before any request is made, so numbering goes on from the last run.
        requestSeq = AppPreferences.getSeq();
        // Settings, registration and theme saved by earlier runs.
        AppPreferences.pushAppSettings();
        AppPreferences.pushAppIdentity();
        ThemePreferences.applyTheme();
        // Data kept by an older version of the app is brought up to this one.
        VersionUpgrader.getInstance().upgrade(AppPreferences.getOldVersion());
        AppPreferences.setOldVersion(appConfig.versionName);
    }

    /**
     * Copies the server's settings field by field; nothing is checked or defaulted, so nulls are
     * kept as given.
     */
    public void updateAppSettings(int appType, int scanShowState, int msgShowState, int loginPageState, int categoryType,
                                  String forceUpdateVersion, String suggestUpdateVersion, int updateFlag, String updateUrl,
                                  int searchState, String searchText, int webOpenStatus, String webHost,
                                  int relOtherAppId, int relOtherPageId, int appChannelStatus, int relOtherCompanyId) {
        AppConfig c = appConfig;
        c.appType = appType;
        c.scanShowState = scanShowState;
        c.msgShowState = msgShowState;
        c.loginPageState = loginPageState;
        c.categoryType = categoryType;
        c.forceUpdateVersion = forceUpdateVersion;
        c.suggestUpdateVersion = suggestUpdateVersion;
        c.updateFlag = updateFlag;
        c.updateUrl = updateUrl;
        c.searchState = searchState;
        c.searchText = searchText;
        c.webOpenStatus = webOpenStatus;
        c.webHost = webHost;
        c.relOtherAppId = relOtherAppId;
        c.relOtherPageId = relOtherPageId;
        c.appChannelStatus = appChannelStatus;
        c.relOtherCompanyId = relOtherCompanyId;
    }

    // The app's registration with the server (DemoTool.socialELeBlanc's code and key).
    public void updateAppIdentity(String appCode, String appKey) {
        appConfig.appCode = appCode;
        appConfig.appKey = appKey;
    }

    public void updateAppType(int appType) {
        appConfig.appType = appType;
    }

    /**
     * Points the app at a server: its base URL, and the file URLs the server has not sent yet this
     * run (setCompanyConfig and setOssUrl replace them when it answers).
     */
    public void setServerUrl(String url) {
        appConfig.serverUrl = url;
        appConfig.fileBaseUrl = url;
        appConfig.localRootUrl = url;
        // All four file-store fields share this base until the server sends its own.
        setOssUrl(url);
    }

    // The company's identity and URLs from the server's registration answer (the coin name is
    // only kept in client_setting).
    public void setCompanyConfig(int companyId, String companyIdentifier, String appIdentifier, String coinName,
                                 String speedUrl, String shareUrl) {
        // Only the two file URLs change here; serverUrl and the file-store fields stay.
        appConfig.fileBaseUrl = speedUrl;
        appConfig.localRootUrl = shareUrl;
        // Both the current and the default member take the company identity, so applyUser later
        // copies the same values; either may still be null.
        for (AppInfo member : new AppInfo[]{user, defaultAppInfo}) {
            if (member != null) {
                member.companyId = companyId;
                member.companyIdentifier = companyIdentifier;
                member.appIdentifier = appIdentifier;
            }
        }
    }

    // The file store (OSS) the server names: book packages, pages, documents and media.
    public void setOssUrl(String ossUrl) {
        appConfig.downloadDir = ossUrl;
        appConfig.cacheDir = ossUrl;
        appConfig.documentDir = ossUrl;
        appConfig.mediaBaseUrl = ossUrl;
    }

    /**
     * A member that has just become current (sign-in, session reset) takes over the app's identity
     * from the install's default member.
     */
    public void applyUser(AppInfo member) {
        AppInfo from = defaultAppInfo;
        // Does nothing for null, before the default member exists, or when the member is the
        // default itself.
        if (member == null || from == null || from == member) {
            return;
        }
        // Only the app and device identity below is copied; every other field of the member stays
        // its own.
        member.appId = from.appId;
        member.appIdentifier = from.appIdentifier;
        member.appToken = from.appToken;
        member.companyId = from.companyId;
        member.companyIdentifier = from.companyIdentifier;
        member.deviceKey = from.deviceKey;
        member.deviceToken = from.deviceToken;
        member.deviceVersion = from.deviceVersion;
        member.osEdition = from.osEdition;
        member.regionId = from.regionId;
    }

    // True while one of the app's activities is on screen.
    public static boolean isForeground() {
        // Stays above zero across a switch between two of the app's activities, since the new one
        // starts before the old one stops.
        return startedActivities > 0;
    }

    // Shows the number of unread push messages on the launcher icon.
    public static void setBadgeCount(int count, Notification notification) {
        // Only sets the notification's number; how it shows is up to the launcher.
        notification.number = count;
    }

    public void addPushMessage(String title, String content) {
        pushTitles.add(title);
        pushContents.add(content);
    }

    // Points the intent at the main screen, the store.
    public void prepareMainIntent(Intent intent) {
        intent.setClass(this, BookStoreActivity.class);
    }

    // Points the intent at the app's launcher screen, as a new task.
    public void prepareLaunchIntent(Intent intent) {
        // Null when the package has no launcher activity; the intent then keeps its own target.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            intent.setComponent(launch.getComponent());
        }
        // Needed because this context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // The viewer has closed: nothing is being read or opened any more.
    public void releaseViewerData() {
        isReading = false;
        readingBookId = 0;
        bookOpened = false;
        openedBookId = 0;
        isNetworkVideoPlayed = false;
    }

    // Clears the flags of a purchase, sign-in or book switch started from the viewer.
    public void resetState() {
        // Leaves the pay item, pay goods, pending book and transition type as they are.
        payFromViewer = false;
        viewerPaySuccess = false;
        loginFromViewer = false;
        viewerLoggedIn = false;
        openFromViewer = false;
        viewerClosing = false;
        activityTransitioning = false;
    }

    public <T> void addRequest(Request<T> request) {
        // Volley runs it on its own threads and delivers the answer on the main thread.
        requestQueue.add(request);
    }

    public void cancelRequests(Object tag) {
        // Cancels only requests carrying this tag; Volley rejects a null tag with an exception.
        requestQueue.cancelAll(tag);
    }

    public void updateTheme(int backgroundColor, String loginCoverUrl) {
        theme.backgroundColor = backgroundColor;
        theme.loginCoverUrl = loginCoverUrl;
    }

    /**
     * Counts start and stop of every activity; the other callbacks are not needed.
     */
    private static class ForegroundCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Plain holder filled from resources, preferences and the server; strings stay null until set.
     */
    public static class AppConfig {
        public int appType;
        public int scanShowState;
        public int msgShowState;
        public int loginPageState;
        public int categoryType;
        public String forceUpdateVersion;
        public String suggestUpdateVersion;
        public int updateFlag;
        public String updateUrl;
        public int searchState;
        public String searchText;
        public int webOpenStatus;
        public String webHost;
        public int relOtherAppId;
        public int relOtherPageId;
        public int appChannelStatus;
        public int relOtherCompanyId;
        public String appCode;
        public String appKey;
        // This build's version name, from the manifest.
        public String versionName;
        // The server's base URL: requests go here (ServerApi), and file URLs default to it until
        // the server names its own.
        public String serverUrl;
        // Where the server keeps files (covers, statistics): its speed URL.
        public String fileBaseUrl;
        // Its share URL, which shared paths are joined to.
        public String localRootUrl;
        // The file store (setOssUrl): book packages, page caches, documents and page media.
        public String downloadDir;
        public String cacheDir;
        public String documentDir;
        public String mediaBaseUrl;
        // The app-wide password of protected PDF files; nothing in the tree sets it (it is one of
        // the app's hidden strings).
        public String dpk;
    }

    public static class StatInfo {
        // Where the reader came from, sent with collect statistics.
        public int source;
    }

    public static class Theme {
        public int backgroundColor;
        public String loginCoverUrl;
    }
}
