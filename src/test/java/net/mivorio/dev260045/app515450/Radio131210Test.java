package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
 * Radio131210's jobs where its path is not Radio131135's: its own playlist manager, and track
 * info through its Radio131210$15..$18. Its list expands to: 0 Tone (asset), 1 Song (file),
 * 2 Live (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131210Test extends ScreenFixture<Radio131210> {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131210.PlaylistManager";

    public Radio131210Test() {
        super("Radio 131210");
    }

    private int rows(Radio131210 shown) {
        return ((RecyclerView) shown.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void listIsExpandedByItsManagerOnOpenSavedOnStopAndLoadedNextTime() throws Exception {
        assertEquals(3 + 2, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Radio131210_PlaylistManager.readStatus(screen));
        assertEquals("Radio131210/radio_playlist_515450_260045_131210", Radio131210_PlaylistManager.getCurrentPlaylist().folder);
        controller.pause().stop().destroy();
        host.run();
        assertTrue(new File(screen.getFilesDir(), "Radio131210_playlist.json").exists());

        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + ".broadcast.PLAYLIST_LOADED", PM + ".broadcast.PLAYLIST_EXPANDED");
        Radio131210 again = reopen();
        assertEquals("[" + PM + ".broadcast.PLAYLIST_LOADED]", broadcasts.actions().toString());
        assertEquals(5, rows(again));
    }

    @Test
    public void aCancelBeforeTheExpansionEndsItCancelled() {
        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + ".broadcast.ERROR");
        host = new ServiceHost(); // a manager that has expanded nothing yet
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        screen.startService(new Intent(PM + ".action.CANCEL", null, screen, Radio131210_PlaylistManager.class));
        host.run();
        assertEquals(1, broadcasts.actions().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.last(PM + ".broadcast.ERROR")
                .getStringExtra("net.mivorio.dev260045.app515450.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio131210_PlaylistManager.readStatus(screen));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatus() {
        contextItem(2, 6);
        assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + station.title, dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Bitrate: " + station.bitrate + " kbps"));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedAgain() {
        Radio131210_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://127.0.0.1:1/stream";
        contextItem(2, 6);
        assertEquals("http://127.0.0.1:1/stream", screen.lastBadHtml);
        assertEquals("Live", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(station.url("/song.wav"),
                Collections.<String, String>emptyMap()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextItem(1, 6);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A song from the station", dialogText(R.id.description_text));
        assertNull("the lookup is done", screen.pendingAudioItem);
    }

    @Test
    public void trackInfoOfAnAssetOrWithoutItsFileShowsTheRow() {
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone from the app", dialogText(R.id.description_text));
        assertNull(screen.currentTrackInfoTask);

        Radio131210_PlaylistManager.getCurrentPlaylist().folder = "missing";
        screen.showingTrackInfo = false;
        contextItem(0, 6);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertTrue(screen.showingTrackInfo);

        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
