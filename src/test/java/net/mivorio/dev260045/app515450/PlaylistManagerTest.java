package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StationServer;

/** Radio131135_PlaylistManager's jobs against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * M prefixes this manager's own actions and broadcasts; X prefixes the extras, whose names
     * carry no station id.
     */
    private static final String M = "net.mivorio.dev260045.app515450.Radio131135.PlaylistManager.";
    private static final String X = "net.mivorio.dev260045.app515450.PlaylistManager.extra.";
    private static final String FILE = "Radio131135_playlist.json";
    private static final String ID = "net.mivorio.dev260045.app515450.Radio131135";

    private Application app;
    private Radio131135_PlaylistManager manager;
    private LocalBroadcasts broadcasts;

    @BeforeClass
    public static void station() throws Exception {
        StationServer.startShared();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildIntentService(Radio131135_PlaylistManager.class).create().get();
        broadcasts = new LocalBroadcasts(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
                M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");
    }

    /** The empty list that Radio131135.expandPlaylist hands to the manager. */
    private Playlist template() {
        // An expander with only a folder path and the ID builds a list with no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio131135/radio_playlist_515450_260045_131135";
        expander.id = ID;
        return expander.build();
    }

    private Intent intent(String action) {
        // Each intent names the manager as its component and carries the FILENAME that the job
        // reads or writes.
        return new Intent(M + "action." + action, null, app, Radio131135_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // The four resource ids the expansion reads; SAVE_AFTER_EXPANDING makes it save too, hence
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Radio131135_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio131135_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio131135_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio131135_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private String uris(Playlist playlist) {
        // One line per track, its type then its URI, so whole lists compare as one string.
        StringBuilder uris = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            uris.append(playlist.getItem(i).type).append(' ').append(playlist.getUri(i)).append('\n');
        }
        return uris.toString();
    }

    /**
     * The three resource tracks, then the two tracks of the station's playlist, song.wav again and
     * song2.wav.
     */
    private static final String EXPANDED = "ASSET tone.wav\nFILE http://127.0.0.1:8765/song.wav\n"
            + "STREAM http://127.0.0.1:8765/stream\nFILE http://127.0.0.1:8765/song.wav\n"
            + "FILE http://127.0.0.1:8765/song2.wav\n";

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesTheList() throws Exception {
        Radio131135_PlaylistManager.setCurrentPlaylist(template());
        manager.onHandleIntent(expandIntent());

        assertEquals(Arrays.asList(M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(ID, broadcasts.last(M + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Radio131135_PlaylistManager.readStatus(app));
        Playlist expanded = Radio131135_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED, uris(expanded));
        // The fifth track takes its title from the station's playlist.
        assertEquals("Song 2", expanded.getItem(4).title);
        // The folder comes from the template the expansion started from.
        assertEquals("Radio131135/radio_playlist_515450_260045_131135", expanded.folder);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        Radio131135_PlaylistManager.setCurrentPlaylist(template());
        manager.onHandleIntent(intent("SAVE"));

        assertEquals(FILE, broadcasts.last(M + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Radio131135_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadGivesBackTheSavedList() throws Exception {
        // Built straight from the resources without the remote fetch and saved under the manager's
        // ID, so LOAD should give back exactly its URIs.
        Playlist saved = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Radio131135_track_files,
                R.array.Radio131135_track_titles, R.array.Radio131135_track_descriptions, R.array.Radio131135_track_types).build();
        saved.id = ID;
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        manager.onHandleIntent(intent("LOAD"));

        assertEquals(ID, broadcasts.last(M + "broadcast.PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        // A list just loaded is FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Radio131135_PlaylistManager.readStatus(app));
        assertEquals(uris(saved), uris(Radio131135_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsAQueuedExpansion() throws Exception {
        Playlist template = template();
        Radio131135_PlaylistManager.setCurrentPlaylist(template);
        // CANCEL goes to onStartCommand, not onHandleIntent, so it takes effect before the
        // expansion below is handled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());

        Intent error = broadcasts.last(M + "broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio131135_PlaylistManager.readStatus(app));
        // The same instance: a cancelled expansion leaves the current playlist as it was.
        assertSame(template, Radio131135_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Writes a list with the given timestamp and no tracks, clears the current playlist, loads
     * with MAX_AGE_MILLISECS, and returns "LOADED" or the NOT_LOADED status. last() also finds a
     * LOADED broadcast from an earlier call in the same test, so any call expected to be refused
     * must come before one that loads.
     */
    private String loadStatus(long savedAt, long maxAge) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(("{\"timestamp\":" + savedAt + ",\"id\":\"" + ID + "\",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
        }
        Radio131135_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
        Intent loaded = broadcasts.last(M + "broadcast.PLAYLIST_LOADED");
        return loaded != null ? "LOADED" : broadcasts.last(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS");
    }

    @Test
    public void aListOlderThanTheMaxAgeOrFromTheFutureIsStale() throws Exception {
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // With a max age of one day, 86,400,000 ms: saved 25 hours ago is STALE, one minute in the
        // future is STALE, one hour ago loads.
        assertEquals("STALE", loadStatus(now - day - 3600000L, day));
        assertEquals("STALE", loadStatus(now + 60000L, day));
        // A refused file leaves the current playlist null.
        assertNull(Radio131135_PlaylistManager.getCurrentPlaylist());
        assertEquals("LOADED", loadStatus(now - 3600000L, day));
    }

    @Test
    public void aMaxAgeOfZeroTakesAnyAgeAndAMissingFileIsNotFound() throws Exception {
        // A timestamp 1000 ms after the epoch still loads when the max age is 0.
        assertEquals("LOADED", loadStatus(1000L, 0L));
        app.deleteFile(FILE);
        // This LOAD carries no MAX_AGE_MILLISECS; with the file deleted, the status is NOT_FOUND.
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("NOT_FOUND", broadcasts.last(M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }
}
