package com.dormevan.songs.lasthits;

/**
 * Told of every status set on an entry of an {@link AudioCacheMap}.
 */
public interface StatusListener {

    /**
     * @param key the URI of the song whose entry changed.
     * @param status the status it was given.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
