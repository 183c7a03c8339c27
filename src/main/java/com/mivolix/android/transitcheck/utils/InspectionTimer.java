/*
 * Shows elapsed inspection time as minutes:seconds. A Runnable posted to a Handler recomputes the
 * time from startTime every 500 ms and hands the text to TimerListener. start resets the clock and
 * begins ticking, and stop cancels the ticks and clears the display. An ON_PAUSE event cancels the
 * ticks without clearing the display, and nothing restarts them on resume.
 */
package com.mivolix.android.transitcheck.utils;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.Locale;

/*
    This will count the elapsed time of the inspection and update the UI of the activity that it's attached to.

 */
public class InspectionTimer implements LifecycleObserver {
    public interface TimerListener {
        void onTimeUpdate(String time);
    }

    private final TimerListener listener;
    private boolean running;
    private long startTime = 0;

    private final Handler handler = new Handler();
    private final Runnable ticker = new Runnable() {
        public void run() {
            long currentTime = System.currentTimeMillis();
            // The time is recomputed from the wall clock on each tick, so late ticks cause no
            // drift. For example, 125 s shows as "2:05", and minutes are not capped, so 3725 s
            // shows as "62:05".
            int totalSecondsElapsed = (int)((currentTime - startTime) / 1000);

            int minutes = (totalSecondsElapsed / 60);
            int seconds = (totalSecondsElapsed % 60);

            listener.onTimeUpdate(String.format(Locale.US, "%d:%02d", minutes, seconds));
            handler.postDelayed(this, 500);
        }
    };

    public InspectionTimer(TimerListener listener) {
        this.listener = listener;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        handler.postDelayed(ticker,0);
        running = true;
    }

    public void stop() {
        handler.removeCallbacks(ticker);
        listener.onTimeUpdate("");
        running = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        handler.removeCallbacks(ticker);
        running = false;
    }

}
