package com.dormevan.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map in the background.
 *
 * To use it, start it with com.dormevan.songs.lasthits.extra.FILENAME set to the name of the
 * app's private file the map was saved to. The map read is registered under that name with
 * {@link AudioCacheService#putCacheMap(String, AudioCacheMap)}, and LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR is broadcast locally with the same FILENAME and the request's
 * com.dormevan.songs.lasthits.extra.MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is destroyed; a map read after that is not registered.
     */
    private volatile boolean cancelled;

    /**
     * One request at a time, on the worker thread named here.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map from the app's private file of that name. The map has no listeners.
     *
     * @throws FileNotFoundException when there is no such file.
     * @throws IOException when the file can't be read or holds no map.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
        String result;
        try {
            if (filename == null || filename.length() <= 0) {
                result = "ERROR";
            } else {
                AudioCacheMap map = readMap(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the name holds a path separator.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.dormevan.songs.lasthits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
