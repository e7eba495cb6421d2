/*
 * Shows a playlist of tracks and plays the one the user taps. The playlist comes from a service
 * started in onCreate, and the result arrives as a local broadcast; when nothing was saved, a
 * basic playlist is built and sent off to be expanded. A tap goes through onTrackSelected along
 * one of three paths: a stream playlist is downloaded and its first entry played, a plain stream
 * starts at once, and a song has its track info read on a worker thread before the result is
 * posted back to the main thread. Each path that plays ends with the same steps: close progress
 * dialog 3, stop the player, fill the track fields, refresh the views, start AudioService and show
 * now-playing dialog 2. The audio cache service is bound in onCreate, and cacheApi stays null
 * until it connects.
 */
package com.dormevan.songs.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The player screen: lists the playlist's tracks and plays the one tapped; a long press caches a
 * song for offline play.
 */
public class Audio573050 extends Activity {

    /** Private file that the playlist is saved to and loaded from. */
    static final String PLAYLIST_FILE_NAME = "audio573050_playlist";
    /** Private file of the audio cache. */
    static final String CACHE_FILE_NAME = "audio573050_cache";

    /** Path of the last stream playlist that gave no stream to play. */
    String errorPath;
    /**
     * The track's path as it appears in the playlist, not the cached copy; startPlayer resolves it
     * through sourceOf each time.
     */
    String trackPath;
    String trackArtist = "";
    String trackTitle = "";
    String trackAlbum = "";
    String trackLabel = "";
    String trackDescription = "";
    /**
     * Set to true by TrackInfoReceiver and StreamStarter once the track fields are filled and just
     * before the player starts.
     */
    boolean trackInfoReady;

    /**
     * Bound to the main looper, so results from the track info worker thread run where views and
     * dialogs may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheApi cacheApi;
    private ImageView playlistImage;
    private RecyclerView trackList;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView labelView;
    private TextView descriptionView;

    /**
     * NOT_LOADED means nothing was saved, so the basic playlist is built; LOADED and EXPANDED both
     * show whatever playlist the manager holds last.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio573050_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBasicPlaylist();
            } else {
                showPlaylist(Audio573050_PlaylistManager.getLastPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast works only if the service's onBind returns a ServiceBinder
            // wrapping an AudioCacheService.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file is selected before cacheApi is published, so no caller sees the
            // service without its file.
            service.selectFile(CACHE_FILE_NAME, false);
            cacheApi = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheApi null, sourceOf plays from the plain path and long presses are ignored.
            cacheApi = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio573050);
        playlistImage = (ImageView) findViewById(R.id.playlist_image);
        trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        titleView = (TextView) findViewById(R.id.track_title);
        artistView = (TextView) findViewById(R.id.track_artist);
        albumView = (TextView) findViewById(R.id.track_album);
        labelView = (TextView) findViewById(R.id.track_label);
        descriptionView = (TextView) findViewById(R.id.track_description);

        IntentFilter filter = new IntentFilter(Audio573050_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio573050_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio573050_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, because a local broadcast sent
        // while no receiver is registered is not delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audio573050_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist was saved: start from the basic playlist and expand it from the string arrays,
     * saving the result.
     */
    private void expandBasicPlaylist() {
        Playlist.PlaylistExpander basic = new Playlist.PlaylistExpander("audio573050", getString(R.string.app_name));
        basic.description = "";
        basic.author = "";
        basic.category = "";
        basic.imagePath = "android.resource://" + getPackageName() + "/" + R.drawable.playlist_cover;
        // The basic playlist is stored as the manager's last playlist before the expand request is
        // started.
        Audio573050_PlaylistManager.setLastPlaylist(basic.build());
        Intent intent = new Intent(Audio573050_PlaylistManager.ACTION_EXPAND, null, this, Audio573050_PlaylistManager.class);
        intent.putExtra(Audio573050_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio573050_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio573050_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio573050_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audio573050_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        // The expanded playlist is to be saved to PLAYLIST_FILE_NAME, so a later start can load it
        // instead of expanding again.
        intent.putExtra(Audio573050_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the list and image as they were.
        if (playlist == null) {
            return;
        }
        // Each call installs a new adapter over the playlist's own track list, replacing the
        // previous one.
        trackList.setAdapter(new TrackAdapter(this, playlist.tracks));
        Glide.with(this).load(playlist.imagePath).into(playlistImage);
    }

    /**
     * Play the tapped track: a stream playlist is downloaded first, a song's track info is read.
     */
    void onTrackSelected(final AudioItem item) {
        // The choice is made in order: a TYPE_STREAM item whose path PlaylistDownloader.isPlaylist
        // accepts is downloaded first and shows no progress dialog; any other stream starts at
        // once; everything else is treated as a song whose track info must be read.
        boolean stream = AudioItem.TYPE_STREAM.equals(item.trackType);
        if (stream && PlaylistDownloader.isPlaylist(item.path)) {
            PlaylistDownloader.download(this, item.path, new StreamPlaylistCallback(this, item));
            return;
        }
        // Dialog 3 is the progress dialog; StreamStarter, TrackInfoReceiver and TrackInfoFailure
        // each close it with removeDialog(3).
        showDialog(3);
        if (stream) {
            // Posting rather than calling directly lets the progress dialog be shown before the
            // stream starts.
            handler.post(new StreamStarter(this, item));
            return;
        }
        // The source is resolved on the main thread before the worker starts, so a cached song's
        // info is read from its local file.
        final String source = sourceOf(item.path);
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(source);
                // Both the success and the failure result are posted back to the main looper, so
                // the activity's fields and views are changed on that thread alone.
                handler.post(() -> new TrackInfoReceiver(this, item).onTrackInfo(trackInfo));
            } catch (RuntimeException e) {
                handler.post(new TrackInfoFailure(this));
            }
        }, "TrackInfo").start();
    }

    /**
     * Cache the song for offline play.
     */
    void onTrackLongPressed(AudioItem item) {
        // Only non-stream items are cached, and only once the cache service has connected.
        if ((cacheApi != null) && !AudioItem.TYPE_STREAM.equals(item.trackType)) {
            cacheApi.startDownload(item.path);
        }
    }

    /**
     * Play the first entry of a downloaded stream playlist as a stream of the item.
     */
    void playFromPlaylist(AudioItem item, LoadedPlaylist playlist) {
        // The new item takes its path from the first entry of the downloaded playlist, keeps the
        // tapped item's title and description, and is typed as a stream.
        handler.post(new StreamStarter(this,
                new AudioItem(playlist.entries.get(0), item.title, item.description, AudioItem.TYPE_STREAM)));
    }

    /** The cached file of the path, or the path itself when it is not cached. */
    private String sourceOf(String path) {
        // For example, a path the cache reports as cached yields its file in the cache folder;
        // otherwise, or before the service connects, the path is returned unchanged.
        return ((cacheApi != null) && cacheApi.isCached(path)) ? cacheApi.getFilePath(path) : path;
    }

    void startPlayer() {
        Intent intent = new Intent(this, AudioService.class);
        // EXTRA_PATH is what gets played, either the cached file or the original path, while
        // EXTRA_TRACK_PATH always carries the playlist path.
        intent.putExtra(AudioService.EXTRA_PATH, sourceOf(trackPath));
        intent.putExtra(AudioService.EXTRA_TRACK_PATH, trackPath);
        startService(intent);
    }

    void resetPlayer() {
        // Stops AudioService; it is called before every new start and by the Stop button of dialog
        // 2.
        stopService(new Intent(this, AudioService.class));
    }

    void updateTrackDisplay() {
        titleView.setText(trackTitle);
        artistView.setText(trackArtist);
        albumView.setText(trackAlbum);
        labelView.setText(trackLabel);
        descriptionView.setText(trackDescription);
    }

    private String nowPlayingText() {
        // Four lines: title, artist, album and description. The label is not included.
        return trackTitle + "\n" + trackArtist + "\n" + trackAlbum + "\n" + trackDescription;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 3 is the indeterminate progress dialog, id 2 is the now-playing alert, and any
        // other id goes to the superclass.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.now_playing)
                    .setMessage(nowPlayingText())
                    .setPositiveButton(R.string.stop, (dialog, which) -> resetPlayer())
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onCreateDialog runs only the first time an id is shown, so the message is set again here
        // to match the current track each time dialog 2 is shown.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(nowPlayingText());
        }
    }

    /**
     * Receives the loaded playlist and status changes for an item.
     */
    static final class StreamPlaylistCallback implements PlaylistDownloader.PlaylistCallback {

        final Audio573050 activity;
        final AudioItem item;

        StreamPlaylistCallback(Audio573050 activity, AudioItem item) {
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
         * @param status Status code; the path is kept for a failed download and a missing entry.
         */
        @Override
        public final void onStatusChanged(String path, int status) {
            // Only these two statuses record the path as errorPath. Every other status is ignored
            // and leaves errorPath unchanged.
            if (status == PlaylistDownloader.STATUS_NO_ENTRY || status == PlaylistDownloader.STATUS_DOWNLOAD_FAILED) {
                this.activity.errorPath = path;
            }
        }

    }

    /**
     * Receives the track info for an item.
     */
    static final class TrackInfoReceiver implements TrackInfoCallback {

        final Audio573050 activity;
        final AudioItem item;

        TrackInfoReceiver(Audio573050 activity, AudioItem item) {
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
            // The order matters: trackPath must be set before startPlayer reads it, and the
            // previous player is stopped before the new one starts.
            this.activity.removeDialog(3);
            this.activity.resetPlayer();

            this.activity.trackPath = this.item.path;

            // A null trackInfo clears artist, title and album instead of keeping the previous
            // track's values.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackTitle = trackInfo.title;
                this.activity.trackAlbum = trackInfo.album;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackTitle = "";
                this.activity.trackAlbum = "";
            }
            // The label is always cleared, and the description always comes from the playlist
            // item, not from the track info.
            this.activity.trackLabel = "";
            this.activity.trackDescription = this.item.description;
            this.activity.updateTrackDisplay();

            this.activity.trackInfoReady = true;

            this.activity.startPlayer();
            this.activity.showDialog(2);
        }

    }

    static final class StreamStarter implements Runnable {

        final Audio573050 activity;
        final AudioItem item;

        StreamStarter(Audio573050 activity, AudioItem item) {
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
            // When this item came from playFromPlaylist, this is the description of the tapped
            // playlist item.
            this.activity.trackDescription = this.item.description;
            this.activity.updateTrackDisplay();

            this.activity.trackInfoReady = true;

            this.activity.startPlayer();
            this.activity.showDialog(2);

        }
    }

    static final class TrackInfoFailure implements Runnable {

        final Audio573050 activity;

        TrackInfoFailure(Audio573050 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only closes the progress dialog and shows a toast; the current track fields and any
            // running playback stay as they were.
            this.activity.removeDialog(3);
            // Unable to get track info.
            Toast.makeText(this.activity,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Shows each track's title and description; a tap plays it, a long press caches it.
     */
    static final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {

        private final Audio573050 activity;
        private final List<AudioItem> tracks;

        TrackAdapter(Audio573050 activity, List<AudioItem> tracks) {
            this.activity = activity;
            this.tracks = tracks;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // android.R.layout.simple_list_item_2 provides the text1 and text2 views that Holder
            // looks up.
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The listeners are set again on every bind because holders are recycled, so each
            // lambda captures the item now at this position.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.itemView.setOnClickListener(view -> activity.onTrackSelected(item));
            holder.itemView.setOnLongClickListener(view -> {
                activity.onTrackLongPressed(item);
                // Returning true consumes the long press, so a tap is not also delivered for it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the playlist's list as passed in, with no copy made.
            return tracks.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView description;

            Holder(View view) {
                super(view);
                title = (TextView) view.findViewById(android.R.id.text1);
                description = (TextView) view.findViewById(android.R.id.text2);
            }
        }
    }
}
