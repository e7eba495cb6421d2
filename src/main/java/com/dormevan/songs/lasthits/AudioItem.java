package com.dormevan.songs.lasthits;

/**
 * One track of a playlist.
 */
final class AudioItem {

    /** Track type of an item that is played as a stream, without track info. */
    static final String TYPE_STREAM = "stream";

    final String path;  // URL or file path of the track.
    final String title;
    final String description;
    final String trackType;  // TYPE_STREAM, or a song whose track info is read.

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
