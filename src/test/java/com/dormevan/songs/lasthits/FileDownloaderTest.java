/*
 * Tests the FileDownloader service end to end: each test builds request intents, starts them
 * through the application, lets AndroidHost run the service, and compares the collected local
 * broadcasts against an expected sequence of action names. An HTTP server on a system-chosen
 * loopback port answers by path: a 404, an HTML page, the song, or a slow body that stalls after
 * one MiB until the test releases it. Two latches link the server thread to the test: requested
 * tells the test the stall has begun, and release lets the server send the rest. setUp registers
 * the receiver, starts the server and creates the download folder; tearDown undoes the first two.
 */
package com.dormevan.songs.lasthits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** FileDownloader with Downloader, against an HTTP server on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of every extra key the tests set and read; a key is this prefix plus a name such as
     * FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.dormevan.songs.lasthits.extra.";
    /**
     * Prefix of the broadcast actions, which actions() strips so assertions compare bare names
     * like DOWNLOADED; replacing "broadcast" with "action" in it gives the CANCEL command's
     * action.
     */
    private static final String BROADCAST = "com.dormevan.songs.lasthits.FileDownloader.broadcast.";
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Filled by the receiver and cleared by perform, so indices count from the first broadcast of
     * the latest request.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final byte[] song = new byte[2 * MIB + 1000];  // Just over one progress step.
    /**
     * Counted down by the server once /slow.mp3 has sent its first MiB, so the cancel test acts
     * mid-download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread for each request and read on the test thread, hence volatile; it
     * holds the latest request's Accept header, or null if none was sent.
     */
    private volatile String accept;
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // The fixed seed gives the same content on every run, and random bytes make a truncated or
        // reordered copy fail the array comparison.
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        // A cached pool gives each exchange its own thread, so a stalled /slow.mp3 handler blocks
        // only that thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);  // The broadcasts carry it.
        for (String action : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        dir = new File(app.getFilesDir(), "downloads");
        // The assertion confirms the folder did not exist yet, so later checks see only files this
        // test made.
        assertTrue(dir.mkdirs());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees a handler still stalled on /slow.mp3, so it does not wait out its ten seconds
        // after the test ends.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsToFolderUnlessKept() throws IOException {
        File file = new File(dir, "song.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With OVERWRITE false and the file already present, DOWNLOADED is the only broadcast and
        // the old three bytes stay.
        assertEquals(List.of("DOWNLOADED"),
                perform(request("/song.mp3").putExtra(EXTRA + "OVERWRITE", false)));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));

        Intent request = request("/song.mp3").putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // Without OVERWRITE the existing file is replaced; at 2 MiB + 1000 bytes the song yields
        // exactly one PROGRESS broadcast.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), perform(request));
        assertEquals("audio/*", accept);
        // The order DOWNLOADING, PROGRESS, DOWNLOADED puts the progress report at index 1 and the
        // completion at index 2.
        assertEquals(2L * MIB, received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.length, received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // TO_PATH was sent as the folder; the completion reports the file inside it, dir/song.mp3.
        assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresBroadcastErrorAndLeaveNoFile() {
        assertEquals(List.of("DOWNLOADING", "ERROR"), perform(request("/missing.mp3")));
        // The server labels /page.mp3 "text/html; charset=utf-8", so listing "text/html" as
        // unacceptable must also reject the type when it carries a parameter.
        Intent page = request("/page.mp3").putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(List.of("text/html")));
        assertEquals(List.of("DOWNLOADING", "ERROR"), perform(page));
        Intent noUri = request("/song.mp3");
        noUri.removeExtra(EXTRA + "FROM_URI");
        // Without a source URI the request is refused before any download starts, so no
        // DOWNLOADING precedes the ERROR.
        assertEquals(List.of("ERROR"), perform(noUri));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // None of the three failures leaves a file behind in the folder.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelStopsCurrentDownload() throws Exception {
        // Started with host.start rather than perform, so the test keeps control while the
        // download is under way.
        host.start(request("/slow.mp3"));
        // The server has sent the first MiB; the worker thread waits for the rest.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel command names the same URI as the running download.
        host.start(new Intent(BROADCAST.replace("broadcast", "action") + "CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/slow.mp3")));
        host.destroy(FileDownloader.class);  // As Android does after its stopSelf.
        release.countDown();
        // Broadcasts reach the receiver only when the main looper is idled, so the loop idles it
        // every 10 ms, for up to ten seconds, until three have arrived.
        long end = System.currentTimeMillis() + 10_000;
        while (received.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One CANCELLED from the request, one from the stopped download.
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "CANCELLED"), actions());
        // No file for the cancelled download remains in the folder.
        assertFalse(new File(dir, "slow.mp3").exists());
    }

    @Test
    public void cancelWhileIdleSparesTheNextDownload() {
        // A cancel with no FROM_URI, sent while nothing is downloading.
        Intent cancel = new Intent(BROADCAST.replace("broadcast", "action") + "CANCEL", null, app, FileDownloader.class);
        assertEquals(List.of("CANCELLED"), perform(cancel));
        // The worker takes a request queued before the service is destroyed.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), perform(request("/song.mp3")));
    }

    /**
     * Builds an explicit service intent; TO_PATH names the target folder, not the file.
     */
    private Intent request(String path) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(path)).putExtra(EXTRA + "TO_PATH", dir.getPath());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the request as the app does and returns the broadcasts it gave. */
    private List<String> perform(Intent request) {
        // Clearing first makes the returned list hold only this request's broadcasts.
        received.clear();
        app.startService(request);
        host.run();
        return actions();
    }

    private List<String> actions() {
        // Drops the prefix, e.g. com.dormevan.songs.lasthits.FileDownloader.broadcast.ERROR
        // becomes ERROR.
        return received.stream().map(i -> i.getAction().substring(BROADCAST.length())).toList();
    }

    /** The server: /slow.mp3 sends its first MiB, then waits for the test's release. */
    private void answer(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        boolean slow = path.equals("/slow.mp3");
        // Only /slow.mp3 and /song.mp3 serve the song; any other path gets ten zero bytes, sent
        // with status 404 for /missing.mp3.
        byte[] body = (slow || path.equals("/song.mp3")) ? song : new byte[10];
        String type = path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg";
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the full body even for /slow.mp3, so the client waits for the
            // rest after the stall.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            int first = slow ? MIB : body.length;
            out.write(body, 0, first);
            out.flush();
            if (slow) {
                requested.countDown();
                // Sends the remaining bytes once released, or after ten seconds at most.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }
}
