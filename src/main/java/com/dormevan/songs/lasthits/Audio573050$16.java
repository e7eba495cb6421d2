package com.dormevan.songs.lasthits;

/**
 * Receives the loaded playlist and status changes for an item.
 */
final class Audio573050$16 implements PlaylistDownloader.PlaylistCallback {

    /**
     * The activity and item are captured when the request is made and used when the callback
     * fires.
     */
    final Audio573050 activity;
    final AudioItem item;

    Audio573050$16(Audio573050 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called with the loaded playlist; hands it with the item to the activity.
     *
     * @param playlist Loaded playlist.
     */
    @Override
    public final void onPlaylistReady(LoadedPlaylist playlist) {
        this.activity.playFromPlaylist(this.item, playlist);
    }

    /**
     * Called when the status of the request has changed.
     *
     * @param path Path of file or url.
     * @param status Status code; the path is kept for -1 and -3.
     */
    @Override
    public final void onStatusChanged(String path, int status) {
        // Only statuses -3 and -1 record the path as errorPath. Every other status is ignored and
        // leaves errorPath unchanged.
        if (status == -3 || status == -1) {
            this.activity.errorPath = path;
        }
    }

}
