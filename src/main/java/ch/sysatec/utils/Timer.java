/*
 * Runs onTimeout on the main thread once or repeatedly. interval is 0 when idle, -1 for a single
 * shot, or the period. ready refuses a new schedule unless idle.
 */
package ch.sysatec.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class Timer {

    private int interval = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        public void run() {
            // only periodic schedules (positive interval) repost themselves
            if (interval > 0) {
                // Reposting before onTimeout lets onTimeout call stop to end the series.
                handler.postDelayed(this, interval);
            } else {
                interval = 0;
            }
            onTimeout();
        }
    };

    public abstract void onTimeout();

    public void scheduleOnce(int delayMs) {
        if (ready() && delayMs > 0) {
            interval = -1;
            handler.postDelayed(runnable, delayMs);
        }
    }

    public void schedulePeriodically(int intervalMs) {
        if (ready() && intervalMs > 0) {
            interval = intervalMs;
            // The first onTimeout comes at once, then every intervalMs; 500 gives calls at about
            // 0, 500 and 1000 ms.
            handler.post(runnable);
        }
    }

    public void stop() {
        interval = 0;
        handler.removeCallbacks(runnable);
    }

    public boolean ready() {
        return (interval == 0);
    }
}
