/*
 * Fills NoPlayerScreenTest's hooks for Radio131203 and passes "131203" to it. Each override hands
 * the shared tests a piece of this screen's own state: its playlist manager's status and playlist,
 * the flag for shown track info, the item waiting for info, and the running lookup task.
 */
package net.mivorio.dev260045.app515450;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio131203, a screen without a player, from the launcher (see NoPlayerScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class Radio131203Test extends NoPlayerScreenTest<Radio131203> {
    public Radio131203Test() {
        super("131203");
    }

    @Override
    PlaylistStatus status() {
        return Radio131203_PlaylistManager.getStatus(screen);
    }

    @Override
    Playlist managerPlaylist() {
        return Radio131203_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }

    @Override
    void hideTrackInfo() {
        screen.showingTrackInfo = false;
    }

    @Override
    AudioItem pendingItem() {
        return screen.gettingTrackInfo;
    }

    @Override
    TrackInfoTask task() {
        return screen.pendingTask;
    }
}
