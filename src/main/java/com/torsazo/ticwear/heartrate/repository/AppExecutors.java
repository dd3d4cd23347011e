/*
 * Lazily creates, under the class lock, one HandlerThread and a Handler on its looper. Every
 * caller posts to that one queue, so tasks run one at a time in the order posted.
 */
package com.torsazo.ticwear.heartrate.repository;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for loads that block.
 */
public class AppExecutors {
    private static AppExecutors instance;

    private final Handler backgroundHandler;

    private AppExecutors() {
        HandlerThread thread = new HandlerThread("hr.background");
        // Started first because getLooper returns null for a thread that is not alive.
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
    }

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }
}
