package com.dormevan.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo {

    final String artist;
    final String title;
    final String album;

    private TrackInfo(String artist, String title, String album) {
        this.artist = artist;
        this.title = title;
        this.album = album;
    }

    /**
     * Read the tags of a file or URL; blocks, so call it off the main thread.
     *
     * @param path File path or http(s) URL.
     * @return The track's tags, missing ones blank, or null when it has none.
     * @throws RuntimeException when the track can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if ((artist == null) && (title == null) && (album == null)) {
                return null;
            }
            return new TrackInfo(blankIfNull(artist), blankIfNull(title), blankIfNull(album));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    private static String blankIfNull(String value) {
        return (value != null) ? value : "";
    }
}
