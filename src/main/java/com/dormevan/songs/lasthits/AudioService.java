package com.dormevan.songs.lasthits;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays the path it is started with; when a track ends, plays the next track of the playlist that
 * was last loaded or expanded. Stopping the service stops the player.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    /** The file or URL to play. */
    static final String EXTRA_PATH = "com.dormevan.songs.lasthits.AudioService.extra.PATH";
    /** The playlist track's path that EXTRA_PATH stands for, such as its cached file's URL. */
    static final String EXTRA_TRACK_PATH = "com.dormevan.songs.lasthits.AudioService.extra.TRACK_PATH";

    /** The playlist that playback goes on from. */
    static volatile Playlist playlist;

    MediaPlayer player;
    String trackPath;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = (intent != null) ? intent.getStringExtra(EXTRA_PATH) : null;
        if (path != null) {
            String track = intent.getStringExtra(EXTRA_TRACK_PATH);
            play(path, (track != null) ? track : path);
        }
        return START_NOT_STICKY;
    }

    private void play(String path, String track) {
        releasePlayer();
        trackPath = track;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /** Plays the track after the one that ended, if the playlist has one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current != null) {
            List<AudioItem> tracks = current.tracks;
            for (int i = 0; i < tracks.size() - 1; i++) {
                if (tracks.get(i).path.equals(trackPath)) {
                    String next = tracks.get(i + 1).path;
                    play(next, next);
                    return;
                }
            }
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
