package com.bravano.vvportal.activity;

import android.app.Activity;
import android.os.Bundle;

import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.util.DisplayUtil;

/**
 * Base of the app's activities.
 */
public abstract class BaseActivity extends Activity {
    // When this activity was created, in ms (the splash screen times itself from it).
    protected long createTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTime = System.currentTimeMillis();
        DisplayUtil.applyOrientation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DisplayUtil.releaseOrientation(this);
    }

    // True where the activity sets its own orientation rules (util.DisplayUtil.applyOrientation).
    public boolean hasCustomOrientation() {
        return false;
    }

    // Hook for a channel and series loaded for this screen.
    protected void onDataLoaded(Channel channel, Series series) {
    }
}
