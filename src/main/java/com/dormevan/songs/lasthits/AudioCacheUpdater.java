package com.dormevan.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one in use.
 *
 * To use it, start it (it runs in the foreground) with the action
 * com.dormevan.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED and the extras
 * com.dormevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME (the cache file), KEY (the URI
 * downloaded) and PATH (the file it was saved to, in the cache folder). The key is marked saved
 * under that file in the map registered under the cache file's name, or else in the map read from
 * that file (a new one when there is no such file), and the map is saved to the file. SAVED,
 * CANCELLED or ERROR is broadcast locally with the request's extras, KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Id of the foreground notification; neither the download notification's nor the saver's.
     */
    private static final int NOTIFICATION_ID = 0x41435302;

    /**
     * Set when the service is destroyed; an update not yet written is then reported as CANCELLED.
     */
    private volatile boolean cancelled;

    /**
     * One request at a time, on the worker thread named here.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null || !"com.dormevan.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED"
                    .equals(intent.getAction())) {
                return;
            }
            String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.dormevan.songs.lasthits.extra.KEY");
            String path = intent.getStringExtra("com.dormevan.songs.lasthits.extra.PATH");
            String result = "ERROR";
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                    && path != null && path.length() > 0) {
                try {
                    setDownloaded(filename, key, path);
                    result = "SAVED";
                } catch (CancelledException e) {
                    result = "CANCELLED";
                } catch (IOException | IllegalArgumentException e) {
                    // IllegalArgumentException: the name holds a path separator.
                    e.printStackTrace();
                }
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras (autoplay and its PendingIntent among them) go back with the
            // result; KEY and PATH are put again in case they were missing.
            if (intent.getExtras() != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.KEY", key);
            broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.PATH", path);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } finally {
            stopForeground(true);
        }
    }

    private void setDownloaded(String filename, String key, String path) throws IOException {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            try {
                map = AudioCacheLoader.readMap(this, filename);
            } catch (FileNotFoundException e) {
                // The cache file was never saved: it starts with this entry.
                map = new AudioCacheMap(null);
            }
        }
        if (cancelled) {
            throw new CancelledException();
        }
        // The files all go in the cache folder, so the entry keeps the file's name only.
        map.setFileName(key, new File(path).getName());
        map.setFileSaved(key, true);
        map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.writeMap(this, filename, map);
    }

    /**
     * The update was given up because the service was destroyed.
     */
    private static final class CancelledException extends IOException {
    }
}
