/*
 * Each intent is handled on the worker thread, after onCreate has moved the service to the
 * foreground. The static helpers are shared: AudioCacheUpdater uses notification() for its own
 * foreground notice and save() to write the map it updated.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under extra FILENAME (AudioCacheService.getCache) to that
 * file in the app's files and broadcasts SAVED or ERROR with FILENAME. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "net.mivorio.dev260045.app515450.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache job, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same notification id is used by AudioCacheUpdater, so both services show one notice
        // rather than two.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "SAVED";
        try {
            // getCache gives null when no map is registered under this name; save turns that into
            // an IOException, which is reported as ERROR.
            save(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        if (map == null) {
            throw new IOException("No cache map registered as " + filename);
        }
        // MODE_PRIVATE replaces any earlier contents of the file, and the stream is closed even
        // when write throws.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
