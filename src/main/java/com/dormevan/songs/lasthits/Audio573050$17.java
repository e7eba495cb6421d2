package com.dormevan.songs.lasthits;

/**
 * Receives the track info for an item.
 */
final class Audio573050$17 implements TrackInfoCallback {

    final Audio573050 activity;
    final AudioItem item;

    Audio573050$17(Audio573050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Update the track attributes with the received values; empty if none were received.
     *
     * @param trackInfo TrackInfo instance with information about track, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the player reset before any track field changes.
        this.activity.removeDialog(3);
        this.activity.resetPlayer();

        this.activity.trackPath = this.item.path;

        // A null trackInfo leaves blank strings rather than null, so the display always receives
        // non-null text. The label is always cleared.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackTitle = trackInfo.title;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackTitle = "";
            this.activity.trackAlbum = "";
        }
        this.activity.trackLabel = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackDisplay();

        // The flag is set only after the fields and display are updated, and before the player
        // starts.
        this.activity.trackInfoReady = true;

        this.activity.startPlayer();
        this.activity.showDialog(2);
    }

}
