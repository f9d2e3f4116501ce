package net.mivorio.dev260045.app515450;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: screen views are only written to
 * the log.
 */
final class Analytics {
    private Analytics() {
    }

    static void screenView(String type, String title) {
        Log.i("Analytics", type + ": " + title);
    }
}
