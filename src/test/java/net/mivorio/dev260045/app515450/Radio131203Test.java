package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio131203, a screen without a player, from the launcher: its list through its manager and
 * the track info through its Radio131203$15..$18. Its list expands to: 0 Tone (asset), 1 Song
 * (file), 2 Live (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131203Test extends ScreenFixture<Radio131203> {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131203.PlaylistManager.";

    public Radio131203Test() {
        super("Radio 131203");
    }

    @Test
    public void itsManagerExpandsTheListOnOpenRefreshesItSavesItOnStopAndLoadsItNextTime() throws Exception {
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio131203_PlaylistManager.getStatus(screen));

        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_EXPANDED");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        assertEquals("[" + PM + "broadcast.PLAYLIST_EXPANDED]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.SAVED, Radio131203_PlaylistManager.getStatus(screen));

        new File(screen.getFilesDir(), "Radio131203_playlist.json").delete();
        controller.pause().stop().destroy();
        host.run();
        assertTrue("saved on stop", new File(screen.getFilesDir(), "Radio131203_playlist.json").exists());

        reopen();
        assertEquals("[" + PM + "broadcast.PLAYLIST_EXPANDED, " + PM + "broadcast.PLAYLIST_LOADED]", broadcasts.actions().toString());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatusAndItsRowOffersNothingElse() {
        assertFalse("no player entries", contextItem(2, 14));
        contextItem(2, 6);
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + station.title, dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Bitrate: " + station.bitrate + " kbps"));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/song.wav"),
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextItem(1, 6);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A song from the station", dialogText(R.id.description_text));
        assertNull("the lookup is done", screen.gettingTrackInfo);
    }

    @Test
    public void trackInfoOfAnAssetOrWithoutItsFileShowsTheRowAndWithoutAnItemAToast() {
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone from the app", dialogText(R.id.description_text));
        assertNull(screen.pendingTask);

        Radio131203_PlaylistManager.getCurrentPlaylist().folder = "missing";
        screen.showingTrackInfo = false;
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertTrue(screen.showingTrackInfo);

        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
