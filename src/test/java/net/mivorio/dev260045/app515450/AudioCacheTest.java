/*
 * Drives AudioCacheService through onStartCommand with DOWNLOAD, DELETE and SAVE_CACHE intents,
 * then runs the IntentServices it started (FileDownloader, AudioCacheLoader, AudioCacheSaver) on
 * the test thread through LocalBroadcasts.runStarted. The checks read the local broadcasts, the
 * service's cache items and the files on disk. Downloads fetch from the StationServer started once
 * for the class. Every action and extra name is built from the prefix P.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StationServer;

/** AudioCacheService's jobs: downloads through FileDownloader, deletes, saving and loading its map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix that every action, broadcast and extra name of the service shares.
     */
    private static final String P = "net.mivorio.dev260045.app515450.";
    private static StationServer station;

    private Application app;
    private AudioCacheService service;
    private LocalBroadcasts broadcasts;

    @BeforeClass
    public static void station() throws Exception {
        // Static and started once before all tests; each test asks it for URLs through
        // station.url.
        station = StationServer.startShared();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before any job runs so no broadcast is missed; last() idles the main looper
        // before searching, so broadcasts posted to it are caught too.
        broadcasts = new LocalBroadcasts(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndStartsTheAutoplayIntent() throws Exception {
        String url = station.url("/song.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The AUTOPLAY flag with its PendingIntent makes the finished download fire
        // "test.AUTOPLAY", which is checked through the application shadow's broadcast intents.
        service.onStartCommand(download(url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // onStartCommand only asks for a FileDownloader start; running it here does the download
        // and its broadcasts before the asserts. If no such start was asked for, runStarted fails
        // with a NullPointerException.
        LocalBroadcasts.runStarted(FileDownloader.class);

        Intent downloaded = broadcasts.last(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        // Compared with the length of the file the server sends, so a cut-off download fails the
        // test.
        assertEquals(new File("stubs/station/song.wav").length(), file.length());
        assertEquals(file.getPath(), service.getCachePath(url));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals("test.AUTOPLAY", Shadows.shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asked for again, the copy in the cache is reported and the download notification goes.
        service.onStartCommand(download(url), 0, 2);
        // The second request, startId 2, finds the item already DOWNLOADED and needs no
        // FileDownloader run, so the service leaves the foreground.
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageIsRefused() throws Exception {
        String url = station.url("/page.html");
        service.onStartCommand(download(url), 0, 1);
        LocalBroadcasts.runStarted(FileDownloader.class);

        // The ERROR broadcast carries the URL in its FILE extra, and no file may remain at the
        // cache path.
        Intent error = broadcasts.last(P + "AudioCache.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = station.url("/song2.wav");
        // The file is made by hand at the path the cache would choose and registered with setPath,
        // so DELETE has something to remove without a download first.
        String path = service.cache.createPath(url);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        service.cache.setPath(url, path);
        service.setPinned(url, true);
        // DELETE runs as an AsyncTask; a paused executor lets runAll do its background work here,
        // and idling the main looper then delivers its result and the DELETED broadcast.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
        background.runAll();
        ShadowLooper.idleMainLooper();

        assertEquals(path, broadcasts.last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // A deleted item goes back to READY and loses its pin.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).pinned);
    }

    @Test
    public void theMapIsSavedAndLoadedBack() throws Exception {
        String name = "audio_cache.dat";
        AudioCacheService.putCache(name, null);
        service.setCurrentFile(name);
        // setCurrentFile leads to an AudioCacheLoader start, run here so the map is loaded before
        // a status is set.
        LocalBroadcasts.runStarted(AudioCacheLoader.class);
        service.setStatus("http://127.0.0.1/a.wav", CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        LocalBroadcasts.runStarted(AudioCacheSaver.class);
        assertNotNull(broadcasts.last(P + "AudioCache.broadcast.SAVED"));

        // A second service instance reads the same file; its DOWNLOADED item shows the map
        // survived the save.
        ServiceController<AudioCacheService> later = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService.putCache(name, null);
        later.get().setCurrentFile(name);
        LocalBroadcasts.runStarted(AudioCacheLoader.class);

        // last() gives the newest LOADED broadcast, which is the one from this second load.
        assertEquals(name, broadcasts.last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, later.get().getCacheItem("http://127.0.0.1/a.wav").state);
    }
}
