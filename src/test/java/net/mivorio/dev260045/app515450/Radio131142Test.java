package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Where Radio131142's jobs take their own path: its playlist manager and its track-info
 * listeners $15..$18. The rest goes as in Radio131135Test. Its list expands to: 0 Station tone
 * (asset), 1 Song of the day (file), 2 On air (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131142Test extends ScreenFixture<Radio131142> {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.";
    private static final String FILE = "Radio131142_playlist.json";

    public Radio131142Test() {
        super("Radio 131142");
    }

    /** Long-presses the row and picks its track-info entry (group 6). */
    private void trackInfo(int position) {
        contextItem(position, 6);
    }

    @Test
    public void itsManagerExpandsTheListOnOpenSavesItAndLoadsItNextTime() throws Exception {
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals("Radio131142/radio_playlist_515450_260045_131142",
                Radio131142_PlaylistManager.getCurrentPlaylist().folder);
        assertEquals(PlaylistStatus.SAVED, Radio131142_PlaylistManager.readStatus(screen));
        controller.pause().stop().destroy();
        host.run();
        assertTrue(new File(screen.getFilesDir(), FILE).exists());

        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_EXPANDED");
        reopen();
        assertEquals("[" + PM + "broadcast.PLAYLIST_LOADED]", broadcasts.actions().toString());
        assertEquals("Station tone", item(0).title);
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void aCancelBeforeTheExpansionEndsItAsCancelled() {
        Radio131142_PlaylistManager manager = Robolectric.buildIntentService(Radio131142_PlaylistManager.class).create().get();
        Playlist template = Radio131142_PlaylistManager.getCurrentPlaylist();
        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + "broadcast.ERROR", PM + "broadcast.PLAYLIST_EXPANDED");
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
        assertEquals("[" + PM + "broadcast.ERROR]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio131142_PlaylistManager.readStatus(screen));
        assertSame(template, Radio131142_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatus() {
        trackInfo(2);
        assertEquals("On air" + System.lineSeparator() + System.lineSeparator() + station.title, dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Bitrate: " + station.bitrate + " kbps"));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedAgain() {
        item(2).uri = "http://127.0.0.1:1/stream";
        trackInfo(2);
        assertEquals("http://127.0.0.1:1/stream", screen.lastHtml);
        assertEquals("On air", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/song.wav"),
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        trackInfo(1);
        assertEquals("Song of the day", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Today's song from the station", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetIsReadFromTheApp() {
        trackInfo(0);
        assertEquals("Station tone", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.artist_text).getVisibility());
        assertNull(screen.metadataTask);
        assertNull(screen.pendingItem);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
        item(0).uri = "missing.wav";
        trackInfo(0);
        assertEquals("Station tone", dialogText(R.id.title_text));
        assertEquals("The station's tone, from the app", dialogText(R.id.description_text));
        assertNull(screen.pendingItem);
    }

    @Test
    public void withNoTrackTheLookupEndsWithAToast() {
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
