package com.dormevan.songs.lasthits;

/**
 * Receives the track info read for a track.
 */
interface TrackInfoCallback {

    /**
     * @param trackInfo The track's tags, or null when it has none.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
