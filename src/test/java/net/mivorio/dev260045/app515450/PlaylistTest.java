/*
 * Exercises Playlist on its own, without a screen. The list helper builds playlists through
 * PlaylistExpander from a row of track types. Each test then reads back the items' types, the
 * indexes that next and previous return under the advance, repeat and shuffle modes, and what
 * build gives after a failed or cancelled expansion. The Robolectric application is used only for
 * the isExpandable check on the resource arrays.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StationServer;

/** The rules the jobs rest on: track types, the cursor's steps, cancelled and failed expansions. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist whose item i has types[i] as its type. With no arguments it builds an
     * empty list, which the last step of nextAndPreviousFollowRepeatMode relies on.
     */
    private Playlist list(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("asset") ? "a" + i + ".wav" : "http://127.0.0.1/" + i;
        }
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void trackTypesAreParsedWithoutCase() {
        assertTrue(Playlist.isExpandable(app, R.array.Radio131135_track_types, R.array.Radio131135_track_files));
        // Mixed case is given on purpose, and "unknown" is expected to come back as FILE, as the
        // last assertion checks.
        Playlist playlist = list("Asset", "FILE", "stream", "unknown");
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(0).isRemote());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertFalse(playlist.getItem(2).isDownloadable());
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(3).type);
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = list("file", "file", "file");
        // Expected steps with the repeat mode left as built: the first automatic step gives 0,
        // previous from 0 wraps to the last index 2, an automatic step past the end gives -1 but
        // keeps index 2, and a manual step from 2 wraps to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        // With ONE_TRACK an automatic step stays on 0, but a manual step still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.MANUAL));
        // With ALL_TRACKS an automatic step from the last index 2 wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        // An empty playlist gives -1 even for a manual step.
        assertEquals(-1, list().next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = list("file", "file", "file");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Twenty steps over three tracks, starting at index 1; each step must land on an index
        // other than the one that was current just before it.
        for (int i = 0; i < 20; i++) {
            int current = playlist.getCurrentIndex();
            assertNotEquals(current, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        }
    }

    @Test
    public void aCancelledOrFailedExpansionGivesNoList() throws Exception {
        // Points at a path on the shared station server that the expansion of the single
        // "playlist" entry is expected to fail on.
        String missing = StationServer.startShared().url("/missing.m3u");
        String[] files = {missing};
        Playlist.PlaylistExpander failed = new Playlist.PlaylistExpander("id", "title");
        // A failed expansion builds null and is not reported as cancelled, which keeps the two
        // outcomes apart.
        assertNull(failed.expand(files, files, files, new String[] {"playlist"}).build());
        assertFalse(failed.isCancelled());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // The cancel comes after an asset-only expansion that would succeed, yet build must still
        // return null.
        cancelled.expand(new String[] {"a.wav"}, files, files, new String[] {"asset"}).cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }
}
