/*
 * Each intent is handled on IntentService's worker thread, one at a time. The map is registered
 * with putCache before the broadcast goes out, so a receiver of LOADED can fetch it at once with
 * AudioCacheService.getCache.
 */
package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved under extra FILENAME in the app's files, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.mivorio.dev260045.app515450.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // A missing file is reported as FILE_NOT_FOUND, and no map is registered for it.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // A stream that fails to read, or JSON that AudioCacheMap.read rejects, gives ERROR
            // and registers nothing; the stream is closed either way.
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        // An absent flag is passed on as false.
        done.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
