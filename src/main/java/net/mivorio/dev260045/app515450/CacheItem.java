package net.mivorio.dev260045.app515450;

/**
 * One entry of the download cache: its state, whether the cached file is kept for playing
 * (pinned), the file's name inside the cache directory and the bytes downloaded so far.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName;
    public int progress;

    /** An entry that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
