package com.dormevan.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves an audio cache map in the background.
 *
 * To use it, register the map with {@link AudioCacheService#putCacheMap(String, AudioCacheMap)}
 * and start this service (it runs in the foreground) with com.dormevan.songs.lasthits.extra.FILENAME
 * set to the name it is registered under. The map is written to the app's private file of that
 * name, and SAVED, CANCELLED or ERROR is broadcast locally with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Id of the foreground notification; not the download notification's id, so that stopping
     * this service's foreground state does not remove the download progress.
     */
    private static final int NOTIFICATION_ID = 0x41435301;

    /**
     * Set when the service is destroyed; a save not yet written is then reported as CANCELLED.
     */
    private volatile boolean cancelled;

    /**
     * One request at a time, on the worker thread named here.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the app's private file of that name. It is written to a temporary file
     * first and then put in place, so a save that fails part way leaves the previous file intact.
     * Saves of the saver and the updater run one at a time.
     *
     * @throws IOException when the file can't be written.
     */
    static synchronized void writeMap(Context context, String filename, AudioCacheMap map)
            throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        context.getFilesDir();  // creates the folder when missing
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * @return the notification the cache services show while they run in the foreground.
     */
    static Notification makeNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go to the foreground at once, on the main thread,
        // not when the worker gets to the request.
        startForeground(NOTIFICATION_ID, makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null
                ? intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME") : null;
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (cancelled) {
                result = "CANCELLED";
            } else if (map != null) {
                writeMap(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the name holds a path separator.
            e.printStackTrace();
        } finally {
            stopForeground(true);
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormevan.songs.lasthits.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
