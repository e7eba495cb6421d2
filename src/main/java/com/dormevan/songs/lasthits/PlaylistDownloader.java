package com.dormevan.songs.lasthits;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a stream's .m3u or .pls playlist in the background and reads its entries. The callback
 * is answered on the main thread.
 */
final class PlaylistDownloader {

    /** Status: the playlist could not be downloaded. */
    static final int STATUS_DOWNLOAD_FAILED = -1;
    /** Status: the playlist holds no entry. */
    static final int STATUS_NO_ENTRY = -3;

    /**
     * Receives the loaded playlist, or the status of a request that gave none.
     */
    interface PlaylistCallback {
        void onPlaylistReady(LoadedPlaylist playlist);

        void onStatusChanged(String path, int status);
    }

    private PlaylistDownloader() {
    }

    /**
     * Whether the path names a playlist rather than the stream itself.
     */
    static boolean isPlaylist(String path) {
        String name = nameOf(path);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    /** The path in lower case, without its query. */
    private static String nameOf(String path) {
        String name = path.toLowerCase(Locale.US);
        int query = name.indexOf('?');
        return (query >= 0) ? name.substring(0, query) : name;
    }

    /**
     * Download and read the playlist at the URL.
     *
     * @param context Context whose cache folder holds the download.
     * @param url URL of the .m3u or .pls file.
     * @param callback Answered on the main thread.
     */
    static void download(final Context context, final String url, final PlaylistCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            LoadedPlaylist playlist = null;
            int status = STATUS_DOWNLOAD_FAILED;
            try {
                File file = File.createTempFile("playlist", null, context.getCacheDir());
                try {
                    Downloader.download(url, file,
                            "audio/x-mpegurl, audio/mpegurl, audio/x-scpls, text/plain, */*", null, null);
                    List<String> entries = readEntries(file, nameOf(url).endsWith(".pls"));
                    if (entries.isEmpty()) {
                        status = STATUS_NO_ENTRY;
                    } else {
                        playlist = new LoadedPlaylist(entries);
                    }
                } finally {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            final LoadedPlaylist result = playlist;
            final int failure = status;
            handler.post(() -> {
                if (result != null) {
                    callback.onPlaylistReady(result);
                } else {
                    callback.onStatusChanged(url, failure);
                }
            });
        }, "PlaylistDownloader").start();
    }

    /**
     * The entries of a .pls (each FileN= line) or an .m3u (each line that is not blank or a #
     * comment) file.
     */
    private static List<String> readEntries(File file, boolean pls) throws IOException {
        List<String> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    if (line.regionMatches(true, 0, "File", 0, 4) && (equals > 4)) {
                        entries.add(line.substring(equals + 1).trim());
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    entries.add(line);
                }
            }
        }
        return entries;
    }
}
