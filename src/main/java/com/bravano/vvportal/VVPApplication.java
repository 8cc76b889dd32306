package com.bravano.vvportal;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.bitmap.BitmapMemoryCache;
import com.bravano.vvportal.bitmap.DiskBitmapCache;
import com.bravano.vvportal.bitmap.ImageCacheAdapter;
import com.bravano.vvportal.model.AppInfo;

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
        requestQueue = Volley.newRequestQueue(this, new HurlStack());
        memoryCache = new BitmapMemoryCache();
        diskCache = new DiskBitmapCache();
        imageLoader = new ImageLoader(requestQueue, new ImageCacheAdapter());
    }

    public void updateTheme(int backgroundColor, String loginCoverUrl) {
        theme.backgroundColor = backgroundColor;
        theme.loginCoverUrl = loginCoverUrl;
    }

    public static class Theme {
        public int backgroundColor;
        public String loginCoverUrl;
    }
}
