package com.dormevan.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start (see README): launches the launcher activity with Robolectric as Android, runs the
 * services it starts, and prints the track list that the screen shows. -Dplay=N taps track N and
 * prints what is then playing; -Dcache=N long-presses it first. Robolectric's media shadows stand in
 * for the device's player and tag reader: every source plays for a second, and a song's tags are its
 * listed title with "Last Hits" as artist and album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AndroidHost host = new AndroidHost();
        host.answerBind(AudioCacheService.class);
        Audio573050 activity = Robolectric.buildActivity(Audio573050.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        host.runUntil(() -> list.getChildCount() > 0);
        Playlist playlist = Audio573050_PlaylistManager.getLastPlaylist();
        for (AudioItem item : playlist.tracks) {
            addTags(item.path, item);
        }
        System.out.println("Playlist: " + playlist.name);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            TextView description = list.getChildAt(i).findViewById(android.R.id.text2);
            System.out.println(i + ". " + title.getText() + " - " + description.getText());
        }
        int cache = Integer.getInteger("cache", -1);
        if (cache >= 0) {
            list.getChildAt(cache).performLongClick();
            String key = playlist.tracks.get(cache).path;
            AudioCacheService cacheService = host.service(AudioCacheService.class);
            host.runUntil(() -> cacheService.isCached(key));
            System.out.println("Cached: " + key + " -> " + cacheService.getFilePath(key));
            addTags(cacheService.getFilePath(key), playlist.tracks.get(cache));
        }
        int play = Integer.getInteger("play", -1);
        if (play >= 0) {
            list.getChildAt(play).performClick();
            host.runUntil(() -> activity.trackInfoReady || activity.errorPath != null);
            host.run();
            AudioService service = host.service(AudioService.class);
            System.out.println("Now playing: " + activity.trackTitle + " / " + activity.trackArtist + " / "
                    + activity.trackAlbum + " / " + activity.trackDescription);
            if (service.player == null) {
                System.out.println("Not playing" + (activity.errorPath != null ? ": no stream in " + activity.errorPath : ""));
            } else {
                String file = host.service(AudioCacheService.class).getFilePath(service.trackPath);
                boolean fromFile = Shadows.shadowOf(service.player).getDataSource().equals(DataSource.toDataSource(file));
                System.out.println("Player: " + Shadows.shadowOf(service.player).getState() + " " + service.trackPath
                        + (fromFile ? " from its cached file " + file : ""));
            }
        }
    }

    /** The tag reader's stand-in: the listed title, with "Last Hits" as artist and album. */
    private static void addTags(String source, AudioItem item) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Last Hits");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Last Hits");
    }
}
