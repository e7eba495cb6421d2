package com.dormevan.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files in the background.
 *
 * To use it, send an Intent with a parameter com.dormevan.songs.lasthits.extra.FROM_URI set to
 * the URL of the file to download. You also must specify a destination, using
 * com.dormevan.songs.lasthits.extra.TO_PATH and either pass in a pathname or a directory. If you
 * specify a directory, it will try to guess the filename from the URL.
 *
 * Progress, completion, errors and cancellation are reported through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * The local broadcast manager for this application. This is used to pass messages with data
     * back to activities.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Download progress listener.
     */
    DownloadProgressListener progressListener;

    /**
     * The FileDownload process has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The URI of the file that is currently (or was most recently) being downloaded.
     */
    private volatile String sourceUri;

    /**
     * The timestamp passed with the current request.
     */
    private volatile long timestamp;

    /**
     * IntentService runs onHandleIntent for one request at a time on a single worker thread, named
     * here. Later requests queue behind the current download.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file.
     *
     * @param sourceUri the URI of the file to download.
     * @param destinationPath the destination file to store the file to. If it's a directory, the
     *                        filename is guessed from the URI.
     * @param acceptHeader the Accept header to use for the request.
     * @param errorMimeTypes MIME types that are not acceptable for the download.
     * @param overwrite whether an existing file will be overwritten. If false and the file
     *                  already exists, the existing file is returned.
     * @param intent the original request intent.
     * @return the file that was downloaded, or null if it couldn't be downloaded
     */
    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader,
                              Collection<String> errorMimeTypes, boolean overwrite, Intent intent) {

        File targetFile = null;
        if (sourceUri != null && destinationPath != null) {

            targetFile = new File(destinationPath);

            if (targetFile.isDirectory()) {
                // Guess the filename. If it can't get a filename by the end, then ignore the request.
                String filename = URLUtil.guessFileName(sourceUri, null, null);
                if (filename == null) {
                    // This is not an IOException, so the catch below does not turn it into an
                    // error broadcast. It propagates to the caller.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }

            if (!overwrite) {
                // The existing file is returned without a DOWNLOADING broadcast, and
                // onHandleIntent then reports it as DOWNLOADED.
                if (targetFile.exists()) {
                    // Keep the existing file.
                    return targetFile;
                }
            }

            WifiManager wifi = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");

            // The finally block releases the Wi-Fi lock whether the download succeeds, fails with
            // an IOException or throws anything else.
            try {

                if (wl != null) {
                    // The lock is not reference counted, so the single release below frees it
                    // however often it was acquired.
                    wl.setReferenceCounted(false);
                    // Acquiring the WiFi lock may be unsupported.
                    try {
                        wl.acquire();
                    } catch (java.lang.UnsupportedOperationException e) {
                        // Continue without the lock.
                        e.printStackTrace();
                    }
                }

                String toPath = targetFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras are copied first so receivers can match the broadcast to
                    // their request. FROM_URI and TO_PATH are put afterwards and replace any
                    // copies, so TO_PATH carries the resolved absolute path, including a guessed
                    // file name.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Download the file to the given destination.
                progressListener = new DownloadProgressListener(sourceUri, new Intent(intent));
                // The listener is kept in a field so onStartCommand and onDestroy can abort it
                // while the download runs. It holds its own copy of the request intent for
                // progress broadcasts.
                Downloader.download(sourceUri, targetFile, acceptHeader, errorMimeTypes,
                        progressListener);

            } catch (IOException e) {
                e.printStackTrace();
                // The message may be null when the exception carries none.
                sendErrorBroadcast(sourceUri, e.getMessage(), intent);
                return null;
            } finally {
                // Release the lock if applicable
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }

            }
        }

        // This is also returned after a cancelled download. onHandleIntent checks the cancel flag
        // before treating a non-null file as success.
        return targetFile;

    }

    /**
     * Send broadcast that the action was cancelled.
     * @param fromUri the URI.
     * @param intent the original request intent.
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {  // A cancel may carry no extras.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Send an error broadcast.
     * @param fromUri the URI.
     * @param errorMessage the description of the error.
     * @param intent the original request intent.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, including stopSelf after a cancel, flags the running download to
        // abort at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.aborted = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was handled in onStartCommand; it is queued only so that the service
        // stops once the requests before it are done.
        if ("com.dormevan.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to the download that is running when it comes, not to later ones.
        cancelled = false;

        // These are stored in volatile fields because onStartCommand reads them on the main thread
        // while this method runs on the worker thread.
        sourceUri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dormevan.songs.lasthits.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.dormevan.songs.lasthits.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dormevan.songs.lasthits.extra.ACCEPT_HEADER");
        ArrayList<String> errorMimeTypes =
                intent.getStringArrayListExtra("com.dormevan.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.OVERWRITE", true);

        File f = null;

        if (sourceUri == null || destinationPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Now try and download the file, specifying what intent to come from.
        f = downloadFile(sourceUri, destinationPath, acceptHeader, errorMimeTypes,
                overwrite, intent);

        // This is checked before the success case, so a download that finished after a cancel
        // request is reported as CANCELLED, not DOWNLOADED.
        if (cancelled) {
            // Notify listeners that the download was cancelled.
            sendCancelledBroadcast(sourceUri, intent);
            return;
        }

        if (f != null) {

            // Broadcast to the application that it worked.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", sourceUri);
            broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", f.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests here, outside of the worker queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dormevan.songs.lasthits.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
                // A cancel request older than the current download does not apply to it.
                long cancelTimestamp = intent.getLongExtra("com.dormevan.songs.lasthits.extra.TIMESTAMP", 0);
                boolean isValid = true;
                // A zero timestamp on either side disables this check. For example, a download
                // started with 1000 ignores a cancel stamped 900 but honours one stamped 1000 or
                // 0.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    isValid = false;
                }

                // only cancel the file if:
                // * the URI wasn't specified, or it was specified and matches the source URI, and:
                //     * the timestamp wasn't specified, or
                //     * the cancel request is not older than the current download
                if ((uri == null || (uri.length() > 0 && uri.equals(sourceUri))) && isValid) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.aborted = true;
                    }
                    // onHandleIntent sends another CANCELLED broadcast when the interrupted
                    // download returns, so receivers may see two.
                    sendCancelledBroadcast(sourceUri, intent);

                    stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, still reaches the superclass, which queues it
        // for onHandleIntent; that skips a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts progress updates to the UI application.
     *
     */
    private final class DownloadProgressListener implements Downloader.ProgressListener {
        private long totalBytes;

        private String fromUri;

        private Intent requestIntent;

        /**
         * Set when the download should be aborted; returned from onProgress.
         */
        volatile boolean aborted;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is five percent of the total, but never below 2 MiB. That gives 5 MiB
            // for a 100 MiB file, and 2 MiB for a 10 MiB file or for an unknown total of 0.
            int totalBy20 = (int) (0.05 * totalBytes);
            int minSize = 2 * 1024 * 1024;
            return Math.max(totalBy20, minSize);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once aborted, no further progress broadcasts are sent.
            if (!aborted) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcastIntent.putExtras(requestIntent.getExtras());
                }
                broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.PROGRESS_BYTES", bytes);
                broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return aborted;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
