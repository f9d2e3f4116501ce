package net.mivorio.dev260045.app515450;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(); the screens blink the
 * paused time with it. Starting a running timer starts it over, so it never ticks twice as often.
 */
public class BlinkTimer {

    private static final long PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
