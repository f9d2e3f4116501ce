/*
 * Tests the tasks that fetch track information. MetadataTask is checked against a station status
 * page, and AssetInfoTask and StreamInfoTask read tags through MediaMetadataRetriever. AsyncTasks
 * go to a paused executor, so nothing runs until finish() drains it and idles the main looper,
 * where results arrive. Both listeners append to one list, so each test checks both what was
 * reported and in what order.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds AsyncTask work until runAll(), so a test controls when background work and delivery
     * happen.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * An error adds its URL and then its code; a result or tag callback adds the object itself,
     * null included.
     */
    private final List<Object> reported = new ArrayList<>();
    private StationServer station;

    private final MetadataTask.ResultListener statusListener = new MetadataTask.ResultListener() {
        @Override
        public void onError(String url, int code) {
            reported.add(url);
            reported.add(code);
        }

        @Override
        public void onResult(TrackInfo2 info) {
            reported.add(info);
        }
    };
    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            reported.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Must come before any execute() so the tasks queue onto the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 picks a free port; the stream's WAV file is read from this folder.
        station = new StationServer(0, Paths.get("stubs/station"));
    }

    @After
    public void tearDown() {
        station.stop();
    }

    /** Runs the task's background work, then what it posts to the UI thread. */
    private void finish() {
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveStreamStatusComesFromTheStationsStatusPage() throws Exception {
        // Reading one byte makes sure the server has counted this connection, so the status shows
        // one current listener.
        InputStream listener = new URL(station.url("/stream")).openStream();
        listener.read();
        new MetadataTask(statusListener).execute(station.url("/stream"));
        finish();
        // The stream is closed only after finish(), so the listener stays connected while the
        // status is read.
        listener.close();

        TrackInfo2 info = (TrackInfo2) reported.get(0);
        assertEquals(1, reported.size());
        // The server reports 1 while it is serving.
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(station.peakListeners(), info.peakListeners);
        assertEquals(station.uniqueListeners(), info.uniqueListeners);
        assertEquals(station.maxListeners, info.maxListeners);
        assertEquals(station.bitrate, info.bitrate);
        assertEquals(station.title, info.getSongTitle());
    }

    @Test
    public void serverWithoutStatusPageIsReportedWithItsUrlThenEmptyStatus() throws Exception {
        // A server with no handlers stands in for a host without a status page.
        HttpServer icecast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icecast.start();
        String url = "http://127.0.0.1:" + icecast.getAddress().getPort() + "/live";
        new MetadataTask(statusListener).execute(url);
        finish();
        icecast.stop(0);

        // onError comes first with the given URL and code -1, then the empty status arrives as a
        // result; assertSame needs the shared TrackInfo2.empty() instance.
        assertEquals(url, reported.get(0));
        assertEquals(-1, reported.get(1));
        assertSame(TrackInfo2.empty(), reported.get(2));
    }

    @Test
    public void assetTagsAreReadFromItsFileDescriptor() throws Exception {
        File song = new File("stubs/station/song.wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY), 0, song.length());
        // The shadow returns these tags only for an equal data source, so the task has to read
        // this descriptor from offset 0 over the full length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, song.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(tagsCallback).execute(asset);
        finish();

        TrackInfo info = (TrackInfo) reported.get(0);
        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        // No album was registered, so it stays null.
        assertNull(info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteFileTagsAreReadFromItsUrl() {
        String url = station.url("/song2.wav");
        // The data source is keyed by the URL with no headers; only the album is set.
        DataSource source = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new StreamInfoTask(tagsCallback).execute(url);
        finish();

        assertEquals("Album", ((TrackInfo) reported.get(0)).album);
    }

    @Test
    public void cancelledTaskReportsNothing() {
        MetadataTask task = new MetadataTask(statusListener);
        task.execute(station.url("/stream"));
        // The background work finishes, but cancelling before the looper idles keeps its result
        // from the listener.
        background.runAll();
        task.cancel(true);
        ShadowLooper.idleMainLooper();

        assertTrue(reported.isEmpty());
    }

    @Test
    public void unreadableFileGivesNoTags() {
        String url = station.url("/page.html");
        // The retriever throws for this URL; the task should report a single null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, null), new IllegalArgumentException());
        new StreamInfoTask(tagsCallback).execute(url);
        finish();

        assertEquals(Collections.singletonList(null), reported);
    }

    @Test
    public void statusLineHoldsSevenFieldsAndTheTitleMayHoldCommas() {
        // The fields are current, status, peak, max, unique and bitrate, then the title; the title
        // takes everything after the sixth comma, so its own comma survives.
        TrackInfo2 info = TrackInfo2.parse("<html><body>12,1,45,100,10,128,Artist, The - Title</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(45, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals("Artist, The - Title", info.getSongTitle());

        // Six fields, a non-numeric count, or a body that isn't a status line each give null.
        assertNull(TrackInfo2.parse("<html><body>12,1,45,100,10,128</body></html>"));
        assertNull(TrackInfo2.parse("<html><body>12,1,many,100,10,128,Title</body></html>"));
        assertNull(TrackInfo2.parse("<html><body>Not Found</body></html>"));
    }
}
