package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Where Radio131142's jobs take their own path, beside ScreenWalkTest's walk: its playlist
 * manager and its track-info listeners $17 and $18. Its list expands to: 0 Station tone
 * (asset), 1 Song of the day (file), 2 On air (stream), then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131142Test extends ScreenFixture<Radio131142> {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131142.PlaylistManager.";

    public Radio131142Test() {
        super("Radio 131142");
    }

    /** Long-presses the row and picks its track-info entry (group 6). */
    private void trackInfo(int position) {
        contextItem(position, 6);
    }

    @Test
    public void itsManagerKeepsTheAssetFolderWhenItExpands() {
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals("Radio131142/radio_playlist_515450_260045_131142",
                Radio131142_PlaylistManager.getCurrentPlaylist().folder);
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
