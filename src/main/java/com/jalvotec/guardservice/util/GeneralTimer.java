/*
 * Runs a callback at a fixed interval on an Android Handler, passing the AppInfo most recently
 * given to setApp. startTimer posts the first run, each run reposts itself, resetTimer cancels
 * pending runs and restarts the full delay, and stopTimer cancels them.
 */
package com.jalvotec.guardservice.util;

import android.os.Handler;

import com.jalvotec.guardservice.bean.AppInfo;

public class GeneralTimer {
    private Handler handler;
    private long delayMillis;

    private OnTimeEvent event;

    private AppInfo app;

    public GeneralTimer(long delayMillis, OnTimeEvent event) {
        // Creating the Handler with no arguments ties it to the constructing thread's Looper, so
        // the timer must be built on a thread that has one, and callbacks run on that thread.
        handler = new Handler();
        this.delayMillis = delayMillis;
        this.event = event;
    }


    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // With a null event the timer still keeps rescheduling itself.
            if (event != null) {
                event.onTimeEvent(app);
            }
            // Reposting itself repeats the event every delayMillis until stopTimer removes it.
            handler.postDelayed(runnable, delayMillis);
        }
    };

    public AppInfo getApp() {
        return app;
    }

    public void setApp(AppInfo app) {
        this.app = app;
    }

    public void startTimer() {
        handler.postDelayed(runnable, delayMillis);
    }

    public void resetTimer() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMillis);
    }


    public void stopTimer() {
        handler.removeCallbacks(runnable);
    }


    public interface OnTimeEvent {
        void onTimeEvent(AppInfo appInfo);
    }
}
