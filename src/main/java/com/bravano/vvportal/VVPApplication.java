package com.bravano.vvportal;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.bitmap.BitmapMemoryCache;
import com.bravano.vvportal.bitmap.DiskBitmapCache;
import com.bravano.vvportal.bitmap.ImageCacheAdapter;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AppInfo;
import com.bravano.vvportal.startup.AppPreferences;
import com.bravano.vvportal.startup.ThemePreferences;
import com.bravano.vvportal.util.FileCacheUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The application: holds the state and the shared services the rest of the app reads through
 * {@link #instance}.
 */
public class VVPApplication extends Application {
    public static VVPApplication instance;
    public static Context appContext;

    // One pool runs all background work (database, parsing, files, downloads); a download may hold
    // a thread for long, so threads are made as needed.
    public Executor executor;

    public RequestQueue requestQueue;
    public ImageLoader imageLoader;
    public BitmapMemoryCache memoryCache;
    public DiskBitmapCache diskCache;

    // The app's identity on the server, and the signed-in user.
    public AppInfo appInfo;
    public AppInfo user;

    // Set once a book opened in the viewer was put on the shelf (DbTaskRunner.setCurrentBookAsync).
    public boolean currentBookSet;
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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        executor = Executors.newCachedThreadPool();
        try {
            appConfig.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }
        requestQueue = Volley.newRequestQueue(this, new HurlStack());
        memoryCache = new BitmapMemoryCache();
        diskCache = new DiskBitmapCache();
        imageLoader = new ImageLoader(requestQueue, new ImageCacheAdapter());
        marketId = FileCacheUtil.getMarketChannel(1526448599);
        // Settings, registration and theme saved by earlier runs.
        AppPreferences.pushAppSettings();
        AppPreferences.pushAppIdentity();
        ThemePreferences.applyTheme();
    }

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

    public void updateTheme(int backgroundColor, String loginCoverUrl) {
        theme.backgroundColor = backgroundColor;
        theme.loginCoverUrl = loginCoverUrl;
    }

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
        // Where the server keeps files (covers, statistics).
        public String fileBaseUrl;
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
