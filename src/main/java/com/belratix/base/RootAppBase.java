/*
 * Keeps the running Application in a static so code without a Context can reach it, and posts work
 * to the main thread.
 */
package com.belratix.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class RootAppBase extends Application {
    private static RootAppBase instance;

    public static RootAppBase instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so instance() gives null until the Application's onCreate has run.
        instance = this;
    }

    /**
     * Posts to the main looper; API results are delivered there.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Always queued, even when called on the main thread, so the runnable runs later rather
        // than inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
