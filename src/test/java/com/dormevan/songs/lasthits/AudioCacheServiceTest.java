/*
 * setUp serves the same 3 MiB body for every path except those ending in missing.mp3, which get
 * 404. It then creates the cache service through AndroidHost and registers two local receivers.
 * One copies each AudioCache broadcast into events, and the other samples the download
 * notification's progress on each FileDownloader progress broadcast. A test selects a cache file,
 * clears events, starts intents through host.start or the binder API and runs the host, then
 * checks the statuses, extras, files and saved maps. tearDown unregisters the receivers, destroys
 * the services and resets the static map of each name in NAMES, so no test sees another's state.
 */
package com.dormevan.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The audio cache as the app uses it: AudioCacheService with the downloader, saver, loader and
 * updater it starts, against songs served on a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix for every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.dormevan.songs.lasthits.";
    /**
     * Every cache file name the tests select; tearDown resets the static map of each.
     */
    private static final String[] NAMES = {"cache_a", "cache_b", "cache_1", "cache_2"};
    /**
     * 3 MiB is 3,145,728 bytes, so the download reports exactly one progress value of 2,097,152
     * against a maximum of 3,145,728, as downloadCachesSavesAndDeletes asserts.
     */
    private static final int SIZE = 3 * 1024 * 1024;  // one progress step of 2 MiB

    private final AndroidHost host = new AndroidHost();
    /**
     * Holds a copy of every AudioCache broadcast in arrival order; events(), statuses() and
     * extra() filter it.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Each pair is read from the posted notification at the moment a progress broadcast arrives.
     */
    private final List<int[]> progress = new ArrayList<>();  // notification progress, max
    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    private LocalBroadcastManager lbm;  // one for the whole run: it outlives each test's app
    private BroadcastReceiver progressReceiver;
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(new Intent(intent));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // The cast keeps the low eight bits, so the bytes cycle from 0 to 255 and the body is
            // the same on every run.
            body[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends the exchange on both branches, including the 404 that has no body stream to
            // close.
            exchange.close();
        });
        server.start();
        service = host.service(AudioCacheService.class);
        // Registered after the service's receivers, so these see the service's answer first.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Each category an intent carries must be in the filter for it to match, so the default
        // category is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(eventReceiver, filter);
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is read inside the receiver so that each entry records the
                // progress as it stood when that broadcast was sent.
                Notification n = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                progress.add(new int[]{n.extras.getInt(Notification.EXTRA_PROGRESS),
                        n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        }, progressFilter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Receivers left registered would answer the next test's broadcasts.
        lbm.unregisterReceiver(eventReceiver);
        lbm.unregisterReceiver(progressReceiver);
        // Destroys every service the cache may have started; destroy ignores any class that was
        // never created.
        for (Class<? extends android.app.Service> cls : Arrays.asList(AudioCacheService.class,
                FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class)) {
            host.destroy(cls);
        }
        for (String name : NAMES) {
            // The cache maps are kept statically by name and would otherwise carry over into the
            // next test.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/" + name;
    }

    /**
     * The URI may be null, as for SAVE_CACHE and LOAD_CACHE, which act on the whole map.
     */
    private Intent action(String action, String uri) {
        return new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private List<Intent> events(String action) {
        return events.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + action))
                .collect(Collectors.toList());
    }

    /**
     * Gives the status names broadcast for one key, in order, so the test can check the whole
     * sequence of states.
     */
    private List<String> statuses(String key) {
        return events("STATUS_CHANGE").stream()
                .filter(i -> key.equals(i.getStringExtra(P + "extra.FILE")))
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    /**
     * Asserts that exactly one broadcast matched before reading its extra, so a doubled broadcast
     * fails the test.
     */
    private String extra(List<Intent> intents, String name) {
        assertEquals(1, intents.size());
        return intents.get(0).getStringExtra(P + "extra." + name);
    }

    @Test
    public void downloadCachesSavesAndDeletes() throws Exception {
        // The work selectFile starts runs to its end before events is cleared, so its broadcasts
        // are not counted as the download's.
        service.selectFile("cache_a", false);
        host.run();
        events.clear();
        String song = url("song.mp3");
        // The service is expected to send this immutable broadcast once the autoplay download
        // completes, which the check on test.AUTOPLAY confirms.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD", song).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.run();

        File file = new File(service.getFilePath(song));
        assertEquals(service.cacheMap.getFolder(), file.getParent());
        assertEquals(SIZE, file.length());
        assertTrue(service.isCached(song));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        assertEquals(file.getPath(), extra(events("DOWNLOADED"), "TO_PATH"));
        assertEquals(1, progress.size());
        assertEquals(2 * 1024 * 1024, progress.get(0)[0]);
        assertEquals(SIZE, progress.get(0)[1]);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // Once no download is left, the map is saved to its cache file.
        assertEquals("cache_a", extra(events("SAVED"), "FILENAME"));
        // Reads the saved cache file back on its own, so the check covers what was written to disk
        // and not just the live map.
        assertTrue(AudioCacheLoader.readMap(app, "cache_a").isCached(song));

        events.clear();
        // A second request for a song already cached answers ALREADY_IN_CACHE with the same path
        // and starts no download.
        host.start(action("DOWNLOAD", song));
        host.run();
        assertEquals(file.getPath(), extra(events("ALREADY_IN_CACHE"), "TO_PATH"));
        assertTrue(events("DOWNLOADED").isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());  // No download is left to show.

        events.clear();
        host.start(action("DELETE", song));
        // Deletion finishes on the app's own threads, so the host runs until the DELETED broadcast
        // arrives.
        assertTrue(host.runUntil(() -> !events("DELETED").isEmpty()));
        assertEquals(file.getPath(), extra(events("DELETED"), "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(song));
    }

    @Test
    public void apiThroughBinderReportsFailedAndGoodDownloads() {
        // onBind returns a ServiceBinder, and the cast to its type parameter is unchecked.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        service.selectFile("cache_b", false);
        host.run();
        events.clear();
        String missing = url("missing.mp3");
        assertTrue(api.startDownload(missing));
        host.run();
        // A 404 still goes through QUEUED and DOWNLOADING before ERROR, and the key stays tracked
        // without being cached.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(missing));
        assertEquals(1, events("ERROR").size());
        assertEquals(CacheItem.CacheStatus.ERROR, api.getCacheItem(missing).status);
        assertTrue(api.isTracked(missing));
        assertFalse(api.isCached(missing));

        String good = url("good.mp3");
        assertFalse(api.isTracked(good));
        // An untracked key returns the shared empty item itself, so identity is checked rather
        // than equality.
        assertTrue(api.getCacheItem(good) == CacheItem.empty());
        assertTrue(api.startDownload(good));
        host.run();
        assertTrue(api.isCached(good));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getCacheItem(good).status);
        assertEquals(SIZE, new File(api.getFilePath(good)).length());
    }

    @Test
    public void cacheFilesRecordLateDownloadsMergeAndLoad() throws Exception {
        service.selectFile("cache_1", false);
        host.run();
        String one = url("one.mp3");
        host.start(action("DOWNLOAD", one));
        host.start(action("DOWNLOAD", url("missing.mp3")));
        // The app moves to another cache file before the downloads end.
        service.selectFile("cache_2", false);
        host.run();
        assertTrue(shadowOf(service).isForegroundStopped());  // The failed one is counted too.
        // Only one.mp3 downloads; missing.mp3 fails, so exactly one DOWNLOADED broadcast is
        // expected.
        String path = extra(events("DOWNLOADED"), "TO_PATH");
        assertEquals(SIZE, new File(path).length());
        assertFalse(service.isCached(one));
        AudioCacheMap first = AudioCacheLoader.readMap(app, "cache_1");
        assertTrue(first.isCached(one));
        assertEquals(path, first.getFilePath(one));

        // That cache file is merged into the current one and deleted.
        events.clear();
        // The loader merges cache_1 into the current map and deletes its file, and the host runs
        // until that file is gone.
        host.start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "cache_1")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        File firstFile = app.getFileStreamPath("cache_1");
        assertTrue(host.runUntil(() -> !firstFile.exists()));
        assertEquals("cache_1", extra(events("LOADED"), "FILENAME"));
        assertTrue(service.isCached(one));
        assertEquals(path, service.getFilePath(one));

        // A null URI is enough, since SAVE_CACHE writes the whole current map, here cache_2.
        host.start(action("SAVE_CACHE", null));
        host.run();
        assertEquals("cache_2", extra(events("SAVED"), "FILENAME"));

        // A new service, whose map of cache_2 is still empty, loads the saved one.
        host.destroy(AudioCacheService.class);
        // The static map for cache_2 is replaced with an empty one, so the new service starts with
        // nothing tracked and has to load the file.
        AudioCacheService.putCacheMap("cache_2", new AudioCacheMap(null));
        AudioCacheService second = host.service(AudioCacheService.class);
        second.selectFile("cache_2", false);
        assertFalse(second.isTracked(one));
        events.clear();
        host.start(action("LOAD_CACHE", null));
        host.run();
        assertEquals("cache_2", extra(events("LOADED"), "FILENAME"));
        assertTrue(second.isCached(one));
        assertEquals(path, second.getFilePath(one));
    }

    @Test
    public void mergeKeepsSavedEntriesAndDeletesTheOthersDoubledFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // The listener records each report as key, path and deleted flag, so the test can check
        // that only one file is reported.
        AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        AudioCacheMap other = new AudioCacheMap(null);
        File doubled = new File(map.getFolder(), "both-other.mp3");
        doubled.getParentFile().mkdirs();
        assertTrue(doubled.createNewFile());
        // Both maps hold a saved "both" entry; the merge keeps this map's file and deletes the
        // other map's duplicate.
        saved(map, "both", "both.mp3");
        saved(other, "both", doubled.getName());
        saved(map, "ours", "ours.mp3");
        // This map has "ours" saved while the other map has it in error, and the saved entry
        // stays.
        other.setStatus("ours", CacheItem.CacheStatus.ERROR);
        saved(other, "theirs", "theirs.mp3");
        // The other map has "theirs" saved while this one only has it queued, so the merge takes
        // the saved file name.
        map.setStatus("theirs", CacheItem.CacheStatus.QUEUED);
        // A key only the other map has is added with its QUEUED status.
        other.setStatus("new", CacheItem.CacheStatus.QUEUED);

        map.merge(other);
        assertTrue(map.getFilePath("both").endsWith("/both.mp3"));
        assertTrue(map.isCached("ours"));
        assertTrue(map.isCached("theirs"));
        assertTrue(map.getFilePath("theirs").endsWith("/theirs.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getItem("new").status);
        assertFalse(doubled.exists());
        // The only report is the deletion of the other map's duplicate file for "both".
        assertEquals(Arrays.asList("both " + doubled.getAbsolutePath() + " true"), reports);
    }

    /**
     * Marks a key as downloaded, names its file and flags it as saved; merge() treats such an
     * entry as a saved download.
     */
    private static void saved(AudioCacheMap map, String key, String fileName) {
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        map.setFileName(key, fileName);
        map.setFileSaved(key, true);
    }
}
