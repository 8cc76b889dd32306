package com.bravano.vvportal.loading;

import com.bravano.vvportal.loading.event.LoadingEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Ends the loading screen of a book whose load failed: the screen showing that book stops waiting.
 */
public class LoadingHelper {

    public static void cancelLoading(int bookId) {
        // cancelled is always true here; only the screen whose bookId matches reacts.
        EventBus.getDefault().post(new LoadingEvent(true, bookId));
    }
}
