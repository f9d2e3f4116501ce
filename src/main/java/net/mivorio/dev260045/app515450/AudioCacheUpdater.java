package net.mivorio.dev260045.app515450;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download made for a cache map other than the one in use (action SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY, PATH): the entry KEY of that map gets the file PATH, is
 * DOWNLOADED and pinned, and the map is saved. Broadcasts SAVED or ERROR with the extras it got
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "net.mivorio.dev260045.app515450.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.putCache(filename, map);
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
