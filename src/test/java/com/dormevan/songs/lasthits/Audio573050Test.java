/*
 * Drives the launcher activity end to end under Robolectric, with a loopback HTTP server serving
 * the tracks and stream playlists and AndroidHost running every service the app starts. setUp
 * fills the served bodies, fakes one second of playback for any source and answers the cache
 * service's bind. All tests but the first save a five-track playlist of server URLs before
 * launching, so rows 0 to 4 are a song, a stream, a good .m3u, a missing .m3u and an empty .pls.
 * Tests act on list rows by child index, then check activity fields, dialogs, toasts and the
 * AudioService player's shadow.
 */
package com.dormevan.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The 2000dp-tall screen gives the RecyclerView room to lay out every row as a child view, which
 * title(), tap() and getChildAt rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio573050Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Maps a request path to its body; any path not present is answered 404.
     */
    private final Map<String, String> bodies = new HashMap<>();
    private HttpServer server;
    private String base;
    private Audio573050 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body != null) ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends no body, which covers both the 404 and an empty body.
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (bytes.length > 0) ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bodies.put("/song.wav", "RIFF song");
        // The #EXTM3U header and the blank line are skipped when the playlist is read, leaving
        // live.wav and then other.wav, so live.wav is the entry that plays.
        bodies.put("/radio.m3u", "#EXTM3U\n\n" + base + "/live.wav\n" + base + "/other.wav\n");
        // No FileN= line is present, so reading it gives no entry and the tap ends with the
        // playlist URL as the error path.
        bodies.put("/empty.pls", "[playlist]\nNumberOfEntries=0\n");
        // The provider gives every data source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The activity binds to AudioCacheService, and this makes that bind return the service's
        // own onBind binder.
        host.answerBind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Saves a playlist of the test server's tracks, as an earlier start would have. */
    private void savePlaylist() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        // The four arrays run in parallel, one index per track, and that index is the row the
        // tests tap.
        Playlist playlist = expander.expand(
                new String[] {base + "/song.wav", base + "/live.wav", base + "/radio.m3u", base + "/missing.m3u", base + "/empty.pls"},
                new String[] {"Song", "Live", "Radio", "Missing", "Empty"},
                new String[] {"A song", "A stream", "A stream playlist", "", ""},
                new String[] {"song", "stream", "stream", "stream", "stream"}).build();
        // Writing under the activity's own file name means launch loads these five tracks rather
        // than expanding the resource arrays.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                app.openFileOutput(Audio573050.PLAYLIST_FILE_NAME, 0)))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    /**
     * setup() runs the activity through create, start and resume, but the rows appear only after
     * the playlist work finishes, hence the wait, which fails after ten seconds.
     */
    private void launch() throws InterruptedException {
        activity = Robolectric.buildActivity(Audio573050.class).setup().get();
        list = activity.findViewById(R.id.track_list);
        assertTrue(host.runUntil(() -> list.getChildCount() > 0));
    }

    private String title(int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * The flag is cleared first so that a true value left by an earlier tap cannot end the wait at
     * once. The extra run() delivers work posted after the condition became true.
     */
    private void tap(int position, BooleanSupplier done) throws InterruptedException {
        activity.trackInfoReady = false;
        list.getChildAt(position).performClick();
        assertTrue(host.runUntil(done));
        host.run();
    }

    /**
     * Fails unless the player has reached STARTED, then returns what it plays.
     */
    private DataSource playing() {
        AudioService service = host.service(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        return shadowOf(service.player).getDataSource();
    }

    @Test
    public void firstStartExpandsTheArraysAndTheNextLoadsTheSavedPlaylist() throws Exception {
        launch();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[1], title(1));
        assertTrue(app.getFileStreamPath(Audio573050.PLAYLIST_FILE_NAME).exists());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.playlist_image)).getTag());
        // Clearing the in-memory playlist makes the second launch read the file the first launch
        // wrote, and that file is young enough to report FRESH.
        Audio573050_PlaylistManager.setLastPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, Audio573050_PlaylistManager.readStatus(activity));
        assertEquals(titles[3], title(3));
    }

    @Test
    public void tappingASongShowsItsTagsPlaysItAndStopStopsIt() throws Exception {
        savePlaylist();
        launch();
        String song = base + "/song.wav";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        // The progress dialog is shown during the click itself, while the tags are still being
        // read in the background.
        list.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.runUntil(() -> activity.trackInfoReady));
        host.run();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Artist", ((TextView) activity.findViewById(R.id.track_artist)).getText().toString());
        assertEquals("Title", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The album tag was never added, so it reads as blank rather than null.
        assertEquals("", activity.trackAlbum);
        assertEquals(DataSource.toDataSource(song), playing());
        // The song ends: the next track of the playlist plays.
        AudioService service = host.service(AudioService.class);
        // Ending the song moves playback on to row 1's live.wav.
        shadowOf(service.player).invokeCompletionListener();
        host.run();
        assertEquals(DataSource.toDataSource(base + "/live.wav"), playing());
        AlertDialog nowPlaying = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the now-playing dialog stops playback, which leaves the service
        // with no player.
        nowPlaying.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertNull(host.service(AudioService.class).player);
    }

    @Test
    public void aSongWhoseTagsCannotBeReadGivesAToast() throws Exception {
        savePlaylist();
        launch();
        // The retriever throws for this source, so reading the tags fails and the activity shows a
        // toast instead of setting trackInfoReady.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/song.wav"), new IllegalArgumentException());
        tap(0, () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoReady);
    }

    @Test
    public void streamsPlayWithBlankTagsAndStreamPlaylistsPlayTheirFirstEntry() throws Exception {
        savePlaylist();
        launch();
        tap(1, () -> activity.trackInfoReady);
        assertEquals("", activity.trackArtist);
        assertEquals("A stream", activity.trackDescription);
        assertEquals(DataSource.toDataSource(base + "/live.wav"), playing());
        // Row 2 is radio.m3u, so its downloaded playlist is read and its first entry becomes the
        // track path, while the description stays the playlist row's.
        tap(2, () -> activity.trackInfoReady);
        assertEquals(base + "/live.wav", activity.trackPath);
        assertEquals("A stream playlist", activity.trackDescription);
        // The server has no missing.m3u and answers 404, so the activity records that playlist URL
        // as its error path.
        tap(3, () -> activity.errorPath != null);
        assertEquals(base + "/missing.m3u", activity.errorPath);
        // errorPath still holds missing.m3u from the previous tap, so waiting for a .pls ending
        // waits for this tap's own error.
        tap(4, () -> activity.errorPath.endsWith(".pls"));
        assertEquals(base + "/empty.pls", activity.errorPath);
    }

    @Test
    public void aLongPressCachesTheSongWhichThenPlaysFromItsFile() throws Exception {
        savePlaylist();
        launch();
        String song = base + "/song.wav";
        list.getChildAt(0).performLongClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.runUntil(() -> cache.isCached(song)));
        File file = new File(cache.getFilePath(song));
        assertTrue(file.exists());
        tap(0, () -> activity.trackInfoReady);
        // After caching, the player is given the cached file's path instead of the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), playing());
    }
}
