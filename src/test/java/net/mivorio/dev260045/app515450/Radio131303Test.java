/*
 * Fills NoPlayerScreenTest's hooks for Radio131303 and passes "131303" to it. Each override hands
 * the shared tests a piece of this screen's own state: its playlist manager's status and last
 * playlist, the trackInfoReady flag, the item waiting for info, and the running lookup task.
 */
package net.mivorio.dev260045.app515450;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio131303, a screen without a player, from the launcher (see NoPlayerScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class Radio131303Test extends NoPlayerScreenTest<Radio131303> {
    public Radio131303Test() {
        super("131303");
    }

    @Override
    PlaylistStatus status() {
        return Radio131303_PlaylistManager.getStatus(screen);
    }

    @Override
    Playlist managerPlaylist() {
        return Radio131303_PlaylistManager.getLastPlaylist();
    }

    @Override
    boolean showingTrackInfo() {
        return screen.trackInfoReady;
    }

    @Override
    void hideTrackInfo() {
        screen.trackInfoReady = false;
    }

    @Override
    AudioItem pendingItem() {
        return screen.pendingTrackInfoItem;
    }

    @Override
    TrackInfoTask task() {
        return screen.trackInfoTask;
    }
}
