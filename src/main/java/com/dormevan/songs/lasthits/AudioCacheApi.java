package com.dormevan.songs.lasthits;

/**
 * What a bound client may ask of the audio cache. {@link AudioCacheService} implements it and
 * hands itself out through the {@link ServiceBinder} returned by its onBind.
 *
 * A key is the URI a song is downloaded from.
 */
public interface AudioCacheApi {

    /**
     * Queues the download of a song into the cache.
     *
     * @param key the URI of the song.
     * @return true if the song is queued, pending or already cached; false when it can't be
     *         queued (no key or no network).
     */
    boolean startDownload(String key);

    /**
     * @param key the URI of the song.
     * @return the cache entry of the key, or {@link CacheItem#empty()} when it has none.
     */
    CacheItem getCacheItem(String key);

    /**
     * @param key the URI of the song.
     * @return whether the cache has an entry for the key, cached or not.
     */
    boolean isTracked(String key);

    /**
     * @param key the URI of the song.
     * @return whether the key's file has been saved to the cache.
     */
    boolean isCached(String key);

    /**
     * @param key the URI of the song.
     * @return the path of the key's file in the cache folder, or "" when it has none.
     */
    String getFilePath(String key);
}
