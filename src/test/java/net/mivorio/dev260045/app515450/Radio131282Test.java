package net.mivorio.dev260045.app515450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Radio131282's jobs take their own path, beside ScreenWalkTest's walk: its manager and its track-info helper TrackInfoRunnable.
 * Its list expands to: 0 Station tone (asset), 1 Song of the day (file), 2 On air (stream),
 * then the station's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131282Test extends ScreenFixture<Radio131282> {
    private static final String PM = "net.mivorio.dev260045.app515450.Radio131282.PlaylistManager.";

    public Radio131282Test() {
        super("Radio 131282");
    }

    @Test
    public void itsManagerKeepsTheAssetFolderWhenItExpands() {
        assertEquals(3 + 2, list().getAdapter().getItemCount());
        assertEquals("Radio131282/radio_playlist_515450_260045_131282",
                Radio131282_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void aCancelBeforeTheExpansionEndsItAsCancelled() {
        Radio131282_PlaylistManager manager = Robolectric.buildIntentService(Radio131282_PlaylistManager.class).create().get();
        Playlist template = Radio131282_PlaylistManager.getCurrentPlaylist();
        LocalBroadcasts broadcasts = new LocalBroadcasts(PM + "broadcast.ERROR", PM + "broadcast.PLAYLIST_EXPANDED");
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
        assertEquals("[" + PM + "broadcast.ERROR]", broadcasts.actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio131282_PlaylistManager.getStatus(screen));
        assertSame(template, Radio131282_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
        item(0).uri = "missing.wav";
        contextItem(0, 6);
        assertEquals("Station tone", dialogText(R.id.title_text));
        assertEquals("The station's tone, from the app", dialogText(R.id.description_text));
        assertNull(screen.pendingItem);
    }
}
