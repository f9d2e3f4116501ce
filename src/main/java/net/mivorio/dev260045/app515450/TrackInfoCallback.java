package net.mivorio.dev260045.app515450;

/**
 * Receives the tags that an {@link AssetInfoTask} or {@link StreamInfoTask} read, on the UI
 * thread; null when the file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
