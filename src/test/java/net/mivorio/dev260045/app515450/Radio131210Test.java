package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio131210's jobs where its path is not the walk's (ScreenWalkTest): its own playlist
 * manager, and track info through its Radio131210$17 and $18. Its list expands to: 0 Tone (asset), 1 Song (file),
 * 2 Live (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131210Test extends ScreenFixture<Radio131210> {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131210.PlaylistManager";

    public Radio131210Test() {
        super("Radio 131210");
    }

    @Test
    public void itsManagerKeepsTheAssetFolderWhenItExpands() {
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals("Radio131210/radio_playlist_515450_260045_131210", Radio131210_PlaylistManager.getCurrentPlaylist().folder);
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
