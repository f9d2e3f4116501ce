/*
 * Fills NoPlayerScreenTest's hooks for Radio131315 and passes "131315" to it. Each override hands
 * the shared tests a piece of this screen's own state: the status from readStatus and the
 * manager's playlist, the flag for shown track info, the item waiting for info, and the running
 * lookup task.
 */
package net.mivorio.dev260045.app515450;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio131315, a screen without a player, from the launcher (see NoPlayerScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class Radio131315Test extends NoPlayerScreenTest<Radio131315> {
    public Radio131315Test() {
        super("131315");
    }

    @Override
    PlaylistStatus status() {
        return Radio131315_PlaylistManager.readStatus(screen);
    }

    @Override
    Playlist managerPlaylist() {
        return Radio131315_PlaylistManager.getCurrentPlaylist();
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
        return screen.gettingTrackInfoItem;
    }

    @Override
    TrackInfoTask task() {
        return screen.trackInfoTask;
    }
}
