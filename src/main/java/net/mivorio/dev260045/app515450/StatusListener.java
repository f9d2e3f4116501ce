package net.mivorio.dev260045.app515450;

/**
 * Told when the cache state of an entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
