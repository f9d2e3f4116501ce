/*
 * Runs AudioService under Robolectric on a three-track Playlist built from the first three entries
 * of Radio131135's resource arrays, and checks play, pause, stop, previous, next, repeat, shuffle,
 * errors, cached copies and a playlist that has to be loaded first. Each command goes through
 * onStartCommand and then idles the main looper, so the shadow MediaPlayer's callbacks run before
 * the asserts. A local receiver records each STATE_CHANGED, TRACK_CHANGED and ERROR broadcast in
 * events as a short string, and the tests compare events.toString() with the sequence they expect.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player plays Radio131135's placeholder list: 0 asset, 1 file, 2 live stream. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "net.mivorio.dev260045.app515450.extra.";
    /**
     * Shared by the media info provider and playToEnd, which idles 10 ms past it so the completion
     * callback fires.
     */
    private static final int DURATION = 3000;

    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each medium lasts DURATION ms and is ready at once, as the host would report it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("net.mivorio.dev260045.app515450.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g.
                // "net.mivorio.dev260045.app515450.broadcast.TRACK_CHANGED" becomes
                // "TRACK_CHANGED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(EXTRA + "STATE");
                String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A STATE extra wins and is logged as the state name, e.g. "Playing"; an error is
                // logged as e.g. "ERROR Unable to play Live"; anything else as the bare action
                // name.
                events.add(state != null ? state : error != null ? action + " " + error : action);
            }
        }, filter);
        // The tracks before the remote playlist entry, as the manager's expansion gives them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("net.mivorio.dev260045.app515450.Radio131135", "Radio");
        expander.path = "Radio131135/radio_playlist_515450_260045_131135";
        // Index 0 is Tone (an asset), 1 is Song (a file given by URL) and 2 is Live (a stream).
        list = expander.expand(first3(R.array.Radio131135_track_files), first3(R.array.Radio131135_track_titles),
                first3(R.array.Radio131135_track_descriptions), first3(R.array.Radio131135_track_types)).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
    }

    private String[] first3(int res) {
        // Truncates the resource array to its first three entries.
        return Arrays.copyOf(app.getResources().getStringArray(res), 3);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // An index of -1 sends no TRACK_INDEX extra, as pause, stop, previous and next are sent.
        send(index >= 0 ? intent.putExtra(EXTRA + "TRACK_INDEX", index) : intent);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling runs the player callbacks and broadcasts that the command posted, so events is
        // complete when the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        events.clear();
        // Events are cleared first so only what happens at the track's end is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    @Test
    public void playsFromAnIndexPausesResumesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, TRACK_CHANGED, Playing]", events.toString());
        assertEquals("Song", service.getNowPlayingText());
        // The file at index 1 is played from its URL, so it counts as streaming.
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        // Play after pause adds only "Playing": the paused track resumes with no new Preparing or
        // TRACK_CHANGED.
        assertEquals("[Preparing, TRACK_CHANGED, Playing, Paused, Playing, Stopped]", events.toString());
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
    }

    @Test
    public void previousAndNextPlayTheTracksAround() {
        send(service.getPlayAction(), 1);
        // From index 1, previous goes to index 0, the asset Tone.
        send(service.getPrevAction(), -1);
        assertEquals("Tone", service.getCurrentItem().title);
        assertTrue("an asset is not streamed", service.isPlaying() && !service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationOpensThePlayingScreen() {
        send(service.getPlayAction(), 2);
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals(list.id, open.getComponent().getClassName());
        // The tapped notification reopens the list's screen with index 2 in AutoPlayTrack and the
        // fromNotification flag set.
        assertEquals(2, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        // With ONE_TRACK the ended track is prepared and announced again while the index stays at
        // 1.
        assertEquals("[Preparing, TRACK_CHANGED, Playing]", events.toString());
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        // With ALL_TRACKS the end of the last track, index 2, wraps to index 0.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        playToEnd();
        // With OFF the end of the last track only stops playback and the index stays at 2.
        assertEquals("[Stopped]", events.toString());
        assertEquals(2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 2);
        playToEnd();
        // Shuffle picks another track; with three tracks the test can only require that it is not
        // index 2.
        assertTrue(service.isPlaying() && list.getCurrentIndex() != 2);
    }

    @Test
    public void aFileThatEndedTheListPlaysAgainFromItsStart() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(list.id, list.title);
        expander.path = list.folder;
        // Only the first two entries are kept, so Song at index 1 is the last track.
        Playlist twoTracks = expander.expand(Arrays.copyOf(first3(R.array.Radio131135_track_files), 2),
                Arrays.copyOf(first3(R.array.Radio131135_track_titles), 2), Arrays.copyOf(first3(R.array.Radio131135_track_descriptions), 2),
                Arrays.copyOf(first3(R.array.Radio131135_track_types), 2)).build();
        service.setPlaylist(twoTracks);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // The last track's end stops the service; played again, it starts from position 0 rather
        // than from its end.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void playerErrorsAndMissingAssetsStopWithAnError() {
        // Setting the data source of track 2 throws IOException, which the service reports as
        // Stopped followed by an ERROR naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUri(2)), new IOException("gone"));
        send(service.getPlayAction(), 2);
        assertEquals("[Preparing, TRACK_CHANGED, Stopped, ERROR Unable to play Live]", events.toString());

        // An asset folder that does not exist makes the asset at index 0 fail the same way.
        list.folder = "missing";
        events.clear();
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, TRACK_CHANGED, Stopped, ERROR Unable to play Tone]", events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aCachedCopyIsPlayedInsteadOfTheUrl() throws Exception {
        String uri = list.getUri(1);
        // Only the copy's data source has media info, so playback succeeds only if the service
        // plays the cached file; isStreaming being false confirms a local path was used.
        File copy = ServiceHost.cachedCopy(uri);
        // Only the copy can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(copy.getPath()))
                ? new ShadowMediaPlayer.MediaInfo(DURATION, 0) : null);
        send(service.getPlayAction(), 1);
        AudioCacheService.putCache("audio_cache.dat", null);
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void playOfAnotherListWaitsForItsManagerToLoadIt() throws Exception {
        // The list is saved first so the manager started by the load intent can read it; with the
        // service's playlist null, play has to wait.
        new Playlist.PlaylistLoader(list).save(app, "Radio131135_playlist.json");
        service.setPlaylist(null);
        Intent load = Radio131135_PlaylistManager.createLoadIntent(app, "Radio131135_playlist.json");
        // Without a playlist the service fires PLAYLIST_LOAD_INTENT, and TITLE supplies the
        // now-playing text meanwhile.
        send(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", list.id).putExtra(EXTRA + "TITLE", "Song")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("Song", service.getNowPlayingText());
        assertTrue(service.getState() == AudioService.PlaybackState.Preparing && service.getPlaylist() == null);

        // Running the manager's load hands the list to the service, which then plays the index it
        // was asked for.
        LocalBroadcasts.runStarted(Radio131135_PlaylistManager.class);
        assertTrue(service.isPlaying() && list.isSamePlaylist(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
