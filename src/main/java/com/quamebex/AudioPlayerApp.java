/*
 * Stores the application context when the process starts, for static helpers; getContext returns
 * null until onCreate has run.
 */
package com.quamebex;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context where code that is handed no Context reaches it (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioPlayerApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() { return context; }
}
