package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StationServer;

/**
 * Radio131210's jobs where its path is not Radio131135's: its own playlist manager, and track
 * info through its Radio131210$15..$18. Its list expands to: 0 Tone (asset), 1 Song (file),
 * 2 Live (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131210Test {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131210.PlaylistManager";
    private static StationServer station;

    private ServiceHost host;
    private ActivityController<Radio131210> controller;
    private Radio131210 screen;

    @BeforeClass
    public static void station() throws Exception {
        station = StationServer.startShared();
    }

    @Before
    public void open() throws Exception {
        host = new ServiceHost();
        screen = start();
    }

    /** Opens the screen from the launcher. */
    @SuppressWarnings("unchecked")
    private Radio131210 start() throws Exception {
        controller = (ActivityController<Radio131210>) ScreenPrinter.openController(ScreenPrinter.startLauncher(), "Radio 131210");
        host.run();
        return controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private int rows(Radio131210 shown) {
        return ((RecyclerView) shown.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Long-presses the row and picks the context item of that group. */
    private void contextItem(int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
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
        Radio131210 again = start();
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
        assertNull(dialogText(R.id.shoutcast_text));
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
