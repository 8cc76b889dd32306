/*
 * Owns one background HandlerThread and a Handler on its Looper, so posted work runs one item at a
 * time off the main thread. shutdown drops queued messages and quits the thread; work posted
 * afterwards is not run.
 */
package com.bravano.vvportal.download3;

import android.os.Handler;
import android.os.HandlerThread;

public class TaskQueueManager {

    private final HandlerThread taskThread;
    private final Handler handler;

    public TaskQueueManager() {
        taskThread = new HandlerThread("TaskQueueManager");
        taskThread.start();
        handler = new Handler(taskThread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        taskThread.quit();
    }
}
