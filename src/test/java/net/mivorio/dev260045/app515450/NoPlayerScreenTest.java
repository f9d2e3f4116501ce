/*
 * Shared tests for the screens without a player, run by each subclass through ScreenFixture's
 * screen, controller, host, station and helpers such as list, menu, contextItem and dialogText.
 * The abstract methods let these tests read the screen's playlist status, its manager's list and
 * its track-info state. They cover the manager's expand, save-on-stop and load cycle, and the
 * track-info dialog for stream, file and asset rows.
 */
package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A screen without a player (Radio131203, Radio131303, Radio131315), from the launcher: its list
 * through its manager and the track info through its $15..$18. Each list expands to: 0 Tone
 * (asset), 1 Song (file), 2 Live (stream), then the station's playlist. A subclass names the
 * screen's own fields and its manager's calls.
 */
abstract class NoPlayerScreenTest<T extends Activity> extends ScreenFixture<T> {
    /**
     * The manager's action prefix for this screen, e.g.
     * "net.mivorio.dev260045.app515450.Radio131203.PlaylistManager." for id 131203; file is the
     * name its list is saved under.
     */
    private final String pm;
    private final String file;

    NoPlayerScreenTest(String id) {
        super("Radio " + id);
        pm = "net.mivorio.dev260045.app515450.Radio" + id + ".PlaylistManager.";
        file = "Radio" + id + "_playlist.json";
    }

    abstract PlaylistStatus status();

    abstract Playlist managerPlaylist();

    abstract boolean showingTrackInfo();

    abstract void hideTrackInfo();

    abstract AudioItem pendingItem();

    abstract TrackInfoTask task();

    @Test
    public void itsManagerExpandsTheListOnOpenRefreshesItSavesItOnStopAndLoadsItNextTime() throws Exception {
        // Three tracks from the resources plus the two the station's playlist adds.
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, status());

        // Registered after the screen opened, so only broadcasts from the refresh on are recorded.
        LocalBroadcasts broadcasts = new LocalBroadcasts(pm + "broadcast.PLAYLIST_LOADED", pm + "broadcast.PLAYLIST_EXPANDED");
        menu(R.id.refresh);
        assertEquals("[" + pm + "broadcast.PLAYLIST_EXPANDED]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.SAVED, status());

        // The saved file is deleted first, so its existence after stop proves the stop wrote it
        // again.
        new File(screen.getFilesDir(), file).delete();
        controller.pause().stop().destroy();
        host.run();
        assertTrue("saved on stop", new File(screen.getFilesDir(), file).exists());

        reopen();
        // Reopening loads the saved list instead of expanding it, so PLAYLIST_LOADED follows the
        // refresh's PLAYLIST_EXPANDED.
        assertEquals("[" + pm + "broadcast.PLAYLIST_EXPANDED, " + pm + "broadcast.PLAYLIST_LOADED]", broadcasts.actions().toString());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatusAndItsRowOffersNothingElse() {
        assertFalse("no player entries", contextItem(2, 14));
        contextItem(2, 6);
        // The title field holds the track title, a blank line, then the station's title.
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + station.title, dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        // The station is on the air, so the status text starts with "Online" and names its bitrate
        // in kbps.
        assertTrue(status, status.startsWith("Online") && status.contains("Bitrate: " + station.bitrate + " kbps"));
        assertTrue(showingTrackInfo());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/song.wav"),
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextItem(1, 6);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A song from the station", dialogText(R.id.description_text));
        // Once the tag lookup is done, no item is left waiting for it.
        assertNull("the lookup is done", pendingItem());
    }

    @Test
    public void trackInfoOfAnAssetOrWithoutItsFileShowsTheRowAndWithoutAnItemAToast() {
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone from the app", dialogText(R.id.description_text));
        // An asset row's dialog opens without starting a TrackInfoTask.
        assertNull(task());

        // Hiding the dialog first makes the next context item open it anew, now with an asset
        // folder that does not exist.
        managerPlaylist().folder = "missing";
        hideTrackInfo();
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertTrue(showingTrackInfo());

        // Showing the dialog directly, with no item to show, gives the toast instead.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
