package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

/**
 * Where Radio131142's jobs take their own path: its playlist manager and its track-info
 * listeners $15..$18. The rest goes as in Radio131135Test. Its list expands to: 0 Station tone
 * (asset), 1 Song of the day (file), 2 On air (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131142Test {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.";
    private static final String FILE = "Radio131142_playlist.json";
    private static StationServer station;

    private ServiceHost host;
    private ActivityController<Radio131142> controller;
    private Radio131142 screen;

    @BeforeClass
    public static void station() throws Exception {
        station = StationServer.startShared();
    }

    @Before
    public void open() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Radio131142.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks its track-info entry (group 6). */
    private void trackInfo(int position) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == 6) {
                screen.onContextItemSelected(entry);
            }
        }
        host.run();
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }

    @Test
    public void itsManagerExpandsTheListOnOpenSavesItAndLoadsItNextTime() {
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals("Radio131142/radio_playlist_515450_260045_131142",
                Radio131142_PlaylistManager.getCurrentPlaylist().folder);
        assertEquals(PlaylistStatus.SAVED, Radio131142_PlaylistManager.readStatus(screen));
        controller.pause().stop().destroy();
        host.run();
        assertTrue(new File(screen.getFilesDir(), FILE).exists());

        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_EXPANDED");
        controller = Robolectric.buildActivity(Radio131142.class).setup();
        screen = controller.get();
        host.run();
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
