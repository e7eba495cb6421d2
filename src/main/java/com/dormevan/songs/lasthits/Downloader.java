package com.dormevan.songs.lasthits;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a listener.
 *
 * The download runs on the calling thread, so call it from a background thread.
 */
final class Downloader {

    /** Size of the buffer the body is copied through. */
    private static final int BUFFER_SIZE = 8192;

    /** Time allowed to connect, and between two reads of the body. */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Receives the progress of a download, and can stop it.
     */
    interface ProgressListener {

        /**
         * @return the number of bytes between two calls of {@link #onProgress(long)}; 0 or less
         *         turns progress reports off.
         */
        int getUpdateThreshold();

        /**
         * Called each time another {@link #getUpdateThreshold()} bytes have been written.
         *
         * @param bytes the number of bytes written so far.
         * @return true to stop the download; the partial file is then removed.
         */
        boolean onProgress(long bytes);

        /**
         * Called once the answer has arrived, before any progress.
         *
         * @param totalBytes the length of the body, or 0 if the server did not give it.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Download a URL to a file.
     *
     * Nothing is written when the server answers with an error or an unacceptable content type.
     * A download that fails part way, or that the listener stops, leaves no file behind.
     *
     * @param uri the URL to download.
     * @param target the file to write the body to; it is replaced if it exists.
     * @param acceptHeader the Accept header to send, or null to send none.
     * @param errorMimeTypes content types (without parameters such as charset) that make the
     *                       download fail, or null.
     * @param listener receives the total size and progress, or null.
     * @throws IOException if the request fails, the status is not 2xx, the content type is in
     *                     errorMimeTypes, or the file can't be written.
     */
    static void download(String uri, File target, String acceptHeader,
                         Collection<String> errorMimeTypes, ProgressListener listener)
            throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " for " + uri);
            }

            String mimeType = mimeTypeOf(connection.getContentType());
            if (mimeType != null && errorMimeTypes != null) {
                for (String errorMimeType : errorMimeTypes) {
                    if (mimeType.equalsIgnoreCase(errorMimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }

            // An unknown length (-1) is passed on as 0.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            // Read after setTotalBytes, since the threshold may depend on the total.
            int threshold = (listener != null) ? listener.getUpdateThreshold() : 0;

            boolean stopped = false;
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long bytes = 0;
                long nextUpdate = threshold;
                while (true) {
                    // Reads end exactly at each threshold, so progress comes in whole steps.
                    int length = buffer.length;
                    if (threshold > 0) {
                        length = (int) Math.min(length, nextUpdate - bytes);
                    }
                    int count = in.read(buffer, 0, length);
                    if (count < 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (threshold > 0 && bytes == nextUpdate) {
                        nextUpdate += threshold;
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                complete = true;
            } finally {
                // Remove what was written of a failed or stopped download.
                if (stopped || !complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The MIME type of a Content-Type header, without its parameters.
     *
     * @param contentType the header value, such as "text/html; charset=utf-8", or null.
     * @return the lower-case MIME type, such as "text/html", or null if there is none.
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        mimeType = mimeType.trim().toLowerCase(Locale.ROOT);
        return mimeType.isEmpty() ? null : mimeType;
    }
}
