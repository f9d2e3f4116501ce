package net.mivorio.dev260045.app515450;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. Only what the playlist model needs is here; the player service fills the
 * rest.
 */
public class AudioService extends Service {

    /** What the player is doing with its list. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers when a saved list was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // filled by the player service
    }

    /** Called by the playlist managers with the list as it was before it was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // filled by the player service
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
