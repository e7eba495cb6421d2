/*
 * Runs the playlist manager service through its expand, save, load and cancel requests and checks
 * both the local broadcasts it sends and the status it records, read back through readStatus and
 * the isExpanding-style queries. Most tests begin with expandAndSave, which expands a basic
 * playlist from the app's string arrays and saves it to FILE, giving later loads a known file.
 * setUp clears the last playlist and AudioService.playlist, which are static and would otherwise
 * carry over between tests; assertions then check that a successful expand or load sets both to
 * the same object.
 */
package com.dormevan.songs.lasthits;

import static com.dormevan.songs.lasthits.Audio573050_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** Audio573050_PlaylistManager with Playlist, its file and expander, run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the file expandAndSave writes, resolved in the app's private files folder by
     * getFileStreamPath.
     */
    private static final String FILE = "hits.playlist";
    /**
     * ARRAYS and EXTRAS pair up by index: the expand request carries each array's resource id
     * under the extra at the same position, and their order (files, titles, descriptions, track
     * types) matches the per-track order of fields().
     */
    private static final int[] ARRAYS = {R.array.playlist_files, R.array.playlist_titles,
            R.array.playlist_descriptions, R.array.playlist_track_types};
    private static final String[] EXTRAS = {EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
            EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);  // The broadcasts carry it.
        for (String action : List.of(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED,
                ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED, ACTION_ERROR)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Both are static, so clearing them keeps one test's playlist out of the next.
        setLastPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsSavesAndLoadsBack() {
        Playlist expanded = expandAndSave();
        // The six playlist fields come first, then for each track its four array entries in the
        // order fields() lists them.
        List<String> expected = new ArrayList<>(List.of("hits", "Last Hits", "The last hits",
                "Dormevan", "Music", "art.png"));
        // The files array sets the track count; e.g. with two entries, expected grows from 6 to 14
        // strings.
        for (int i = 0; i < app.getResources().getStringArray(ARRAYS[0]).length; i++) {
            for (int array : ARRAYS) {
                expected.add(app.getResources().getStringArray(array)[i]);
            }
        }
        assertEquals(expected, fields(expanded));
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        // Once saving is done, none of the in-progress queries still reports work.
        assertFalse(isSavingOrExpanding(app) || isLoadingOrExpanding(app) || isExpanding(app));

        // Saves the playlist again under a second name, giving two files to load back.
        assertEquals(List.of("PLAYLIST_SAVED"), perform(request(ACTION_SAVE, "copy.playlist")));
        for (String name : List.of(FILE, "copy.playlist")) {
            // Clearing first proves the fields compared next come from the file, not from the
            // earlier expand.
            setLastPlaylist(null);
            assertEquals(List.of("PLAYLIST_LOADED"), perform(createLoadIntent(app, name)));
            assertEquals(expected, fields(getLastPlaylist()));
            assertSame(getLastPlaylist(), AudioService.playlist);
            // A playlist just loaded is FRESH, while one just expanded and saved is SAVED.
            assertEquals(PlaylistStatus.FRESH, readStatus(app));
        }
    }

    @Test
    public void unusableFilesAreNotLoaded() throws Exception {
        Playlist expanded = expandAndSave();
        assertNotLoaded(createLoadIntent(app, "none.playlist"), PlaylistStatus.NOT_FOUND);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age used next, so that load
        // reports STALE.
        Thread.sleep(20);
        assertNotLoaded(createLoadIntent(app, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
                PlaylistStatus.STALE);
        Path file = app.getFileStreamPath(FILE).toPath();
        byte[] bytes = Files.readAllBytes(file);
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 5));  // Cut in its last track.
        assertNotLoaded(createLoadIntent(app, FILE), PlaylistStatus.ERROR_LOADING);
        // None of the failed loads replaced the last good playlist.
        assertSame(expanded, getLastPlaylist());
    }

    @Test
    public void cancelDuringLoad() throws Exception {
        Playlist expanded = expandAndSave();
        byte[] bytes = Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
        // The load reads from a pipe, which holds it until the test has cancelled it. The pipe
        // stays open until the load is over, since its data is lost when no end is open.
        File pipe = app.getFileStreamPath("pipe.playlist");
        // Needs the mkfifo command on the test machine; exit code 0 confirms the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        received.clear();
        try (RandomAccessFile out = new RandomAccessFile(pipe, "rw")) {
            // Only the first 10 bytes go in before the load starts, so its read stalls partway
            // through the file.
            out.write(bytes, 0, 10);
            host.start(createLoadIntent(app, "pipe.playlist"));
            long end = System.currentTimeMillis() + 10_000;
            // Polls for up to ten seconds until the status is LOADING, so the cancel arrives while
            // the read is blocked.
            while (readStatus(app) != PlaylistStatus.LOADING && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(isLoadingOrExpanding(app));
            assertFalse(isExpanding(app) || isSavingOrExpanding(app));
            host.start(request(ACTION_CANCEL, null));
            // Writing the rest unblocks the stalled read, and host.run then lets the load finish.
            out.write(bytes, 10, bytes.length - 10);
            host.run();
        }
        // The cancelled load ends with a single ERROR broadcast, not PLAYLIST_NOT_LOADED, and its
        // status extra names the cancellation.
        assertEquals(List.of("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertSame(expanded, getLastPlaylist());
    }

    @Test
    public void cancelBeforeExpandingEndsCancelledOnce() {
        // A playlist with only id and name set, enough for an expand request to act on.
        setLastPlaylist(new Playlist.PlaylistExpander("hits", "Last Hits").build());
        // The cancel is started before the expand, which then ends with one ERROR carrying
        // CANCELLED_EXPANDING.
        host.start(request(ACTION_CANCEL, null));
        assertEquals(List.of("ERROR"), perform(request(ACTION_EXPAND, FILE)));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    /** Expands a basic playlist from the app's arrays, saving it to FILE. */
    private Playlist expandAndSave() {
        Playlist.PlaylistExpander basic = new Playlist.PlaylistExpander("hits", "Last Hits");
        basic.description = "The last hits";
        basic.author = "Dormevan";
        basic.category = "Music";
        basic.imagePath = "art.png";
        setLastPlaylist(basic.build());
        // EXTRA_SAVE_AFTER_EXPANDING makes the one request both expand and save, hence two
        // broadcasts.
        Intent expand = request(ACTION_EXPAND, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        for (int i = 0; i < ARRAYS.length; i++) {
            expand.putExtra(EXTRAS[i], ARRAYS[i]);
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), perform(expand));
        // Returns the manager's stored playlist, the one the expand produced.
        return getLastPlaylist();
    }

    private void assertNotLoaded(Intent load, PlaylistStatus status) {
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), perform(load));
        // The status travels as its enum name in the broadcast and as the enum itself through
        // readStatus.
        assertEquals(status.name(), received.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(status, readStatus(app));
    }

    private Intent request(String action, String fileName) {
        // The action selects the operation and EXTRA_FILENAME the file, which is null for a
        // cancel.
        return new Intent(action, null, app, Audio573050_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, fileName);
    }

    /** Starts the request as the app does and returns the broadcasts it gave. */
    private List<String> perform(Intent request) {
        received.clear();
        app.startService(request);
        host.run();
        return actions();
    }

    private List<String> actions() {
        // Broadcast actions are the manager's action prefix plus "broadcast." plus a name such as
        // PLAYLIST_SAVED; only the name is kept.
        int start = (getActionPrefix() + "broadcast.").length();
        return received.stream().map(i -> i.getAction().substring(start)).toList();
    }

    private static List<String> fields(Playlist playlist) {
        // Flattens a playlist to strings so two playlists compare field by field, tracks following
        // in list order.
        List<String> fields = new ArrayList<>(List.of(playlist.id, playlist.name,
                playlist.description, playlist.author, playlist.category, playlist.imagePath));
        for (AudioItem track : playlist.tracks) {
            fields.addAll(List.of(track.path, track.title, track.description, track.trackType));
        }
        return fields;
    }
}
