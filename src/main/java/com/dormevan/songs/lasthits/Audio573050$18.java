package com.dormevan.songs.lasthits;

final class Audio573050$18 implements Runnable {

    final Audio573050 activity;
    final AudioItem item;

    Audio573050$18(Audio573050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same steps as the track info callback, but artist, title and album are always blank.
        this.activity.removeDialog(3);
        this.activity.resetPlayer();

        this.activity.trackPath = this.item.path;
        this.activity.trackArtist = "";
        this.activity.trackTitle = "";
        this.activity.trackAlbum = "";
        this.activity.trackLabel = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackDisplay();

        this.activity.trackInfoReady = true;

        this.activity.startPlayer();
        this.activity.showDialog(2);

    }
}
