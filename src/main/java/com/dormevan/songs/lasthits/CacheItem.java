package com.dormevan.songs.lasthits;

/**
 * One entry of the audio cache: where a song's download stands and the file it is kept in.
 *
 * Items are immutable, so one handed out by {@link AudioCacheMap#getItem(String)} stays as it was
 * while the map goes on changing; the map replaces an entry's item on every change.
 */
public final class CacheItem {

    /**
     * Where a song's download stands.
     */
    public enum CacheStatus {
        /** Nothing is going on: the file is cached or may be downloaded. */
        READY,
        /** A download was requested and waits for the downloader. */
        QUEUED,
        /** The downloader is fetching the file. */
        DOWNLOADING,
        /** The file was downloaded into the cache. */
        DOWNLOADED,
        /** The download was cancelled. */
        CANCELLED,
        /** The download failed. */
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem(CacheStatus.READY, 0, "", false);

    final CacheStatus status;
    final int progress;  // As last set; the cache itself does not set it.
    final String fileName;  // Name of the file in the cache folder, "" when none is assigned.
    final boolean fileSaved;  // Whether the file is in the cache folder.

    CacheItem(CacheStatus status, int progress, String fileName, boolean fileSaved) {
        this.status = status;
        this.progress = progress;
        this.fileName = fileName;
        this.fileSaved = fileSaved;
    }

    /**
     * @return the item of a key the cache doesn't know: READY, no file.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
