/*
 * Keeps the cache map for one named cache file, turns download, save, load and delete requests
 * into work for the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services, and reports results as in-process broadcasts. Requests arrive as actions in
 * onStartCommand or through the AudioCacheApi methods reached via the binder. Results come back as
 * local broadcasts to four inner receivers, which update the map and rebroadcast AudioCache
 * events. A static registry keyed by cache filename lets the saver pick up a map, and lets
 * selectFile and the loader receiver find one already present. activeDownloads and
 * pendingDownloads keep the service in the foreground while downloads run, and three timestamps
 * decide whether the map needs saving when the last download ends, on an ONLY_IF_CHANGED save
 * request, or when the service is destroyed.
 */
package com.dormevan.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate, onStartCommand, onDestroy and the receivers registered through LocalBroadcastManager
 * all run on the main thread, so these paths take turns on the plain fields they share rather than
 * running at once.
 */
public class AudioCacheService extends Service
implements AudioCacheApi {
    /**
     * Each of the four receivers is created and registered once in onCreate behind a null check,
     * and is unregistered and set back to null in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Package-private and set first in onCreate; every broadcast this service sends or receives
     * goes through it, so none of them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Kept so that PROGRESS broadcasts can repost the foreground notification under its id.
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the "audio_cache"
        // channel id given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration, badge or lock-screen display keeps the
            // ongoing download notification quiet; the id "audio_cache" must match the one passed
            // to the builder in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this only replaces a null or the
        // shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        // The constructor takes only the delete listener, so the status callback is attached here;
        // without it status changes would neither be broadcast nor stamp lastActivityTime.
        this.cacheMap.statusListener = this.mapCallback;
        if (this.downloaderReceiver == null) {
            // The downloader reports its lifecycle with these five actions; all go to
            // FileDownloaderReceiver, which tells them apart by action string.
            IntentFilter filter = new IntentFilter("com.dormevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormevan.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormevan.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dormevan.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dormevan.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starting from an empty name means the first startSave for a real filename is not
                // taken for a save already in flight.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same as for saves: the first loadFile for a real filename is not taken for a
                // load already in flight.
                this.loadingFilename = "";
            }
        }
        // This early return skips only the updater registration; the three receivers above have
        // already been handled by then.
        if (this.updaterReceiver != null) return;
        IntentFilter filter = new IntentFilter("com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        this.updaterReceiver = new AudioCacheUpdaterReceiver();
        if (this.updaterReceiver == null) return;
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
    }

    /**
     * Name of the cache file the current map belongs to, empty until selectFile runs; it is the
     * fallback name for SAVE_CACHE and LOAD_CACHE, the AUDIO_CACHE_FILENAME sent with each
     * download, and the test for which downloader broadcasts belong to the current map.
     */
    String currentFilename = "";
    /**
     * Keys whose download was handed to the downloader or reported as downloading and has not yet
     * ended; created lazily and set back to null whenever it empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds; lastSaveTime moves only when a save is confirmed, and then to the
     * time that save started.
     */
    private long lastSaveTime = 0;
    private long saveStartTime = 0;
    /**
     * Stamped by every status change and by each completed load or merge; compared with
     * lastSaveTime by hasChangedSinceSave.
     */
    private long lastActivityTime = 0;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and the PROGRESS updates share one
     * builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Raised by each download queueDownload starts; ends reported for counted keys lower it, it is
     * reset to zero when it drops to or below zero, and reaching zero runs the save check and
     * stopForeground.
     */
    private int activeDownloads = 0;
    /**
     * Static, so one registry serves every component in the process and outlives a service
     * instance; putCacheMap creates it lazily and getCacheMap treats null as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Called back by the map after it tries to delete a file, turning the outcome into a DELETED
     * broadcast or an ERROR broadcast carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
                return;
            }
            AudioCacheService.this.broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Field initializers run in textual order, so mapListener already exists here; onCreate,
     * selectFile and the loader receiver may replace this map, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Filename of the save or load in flight, empty when there is none; startSave and loadFile
     * drop a request for that same name, and the saver and loader receivers ignore results for any
     * other name.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * When it holds a name, that file is loaded as soon as the running save ends, whether the save
     * succeeded, was cancelled or failed.
     */
    private String pendingFilename = "";
    /**
     * Optional second StatusListener, told of each status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private StatusListener listener;
    /**
     * Installed as the statusListener of each map that becomes current; each call marks the map as
     * changed through lastActivityTime and announces the new status name and the key.
     */
    private StatusListener mapCallback = new StatusListener(){

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            AudioCacheService audioCacheService = AudioCacheService.this;
            Intent intent = new Intent();
            intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dormevan.songs.lasthits.extra.STATUS", cacheStatus.name());
            intent.putExtra("com.dormevan.songs.lasthits.extra.FILE", key);
            audioCacheService.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, cacheStatus);
            }
        }
    };

    /**
     * A null or empty key is ignored and a null map removes the key's entry, so putCacheMap(name,
     * null) drops a map; the ConcurrentHashMap backing lets other components read it from their
     * own threads.
     */
    public static void putCacheMap(String key, AudioCacheMap audioCacheMap) {
        if (key != null) {
            if (key.length() <= 0) {
                return;
            }
        } else {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (audioCacheMap != null) {
            cacheMaps.put(key, audioCacheMap);
            return;
        }
        cacheMaps.remove(key);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null) return null;
        if (filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Reads the flag markNotFound writes into the private "AudioCacheService" preferences under
     * "notfound_" plus the key; an empty key or a missing entry gives false.
     */
    static boolean isNotFound(Context context, String key) {
        boolean val = false;
        if (key.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs != null) {
            val = prefs.getBoolean("notfound_" + key, false);
        }
        return val;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later isNotFound in this process already sees true.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null) {
            if (key.length() <= 0) {
                return;
            }
        } else {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Runs when the last counted download ends and from onDestroy; the current map is saved under
     * currentFilename only when there was activity after the last confirmed save.
     */
    private void saveCurrentIfChanged() {
        if (!this.hasChangedSinceSave()) {
            return;
        }
        this.startSave(this.currentFilename, cacheMap);
    }

    /**
     * A null or empty filename, a null map, or a save already running for the same filename
     * returns without starting anything; a save of a different filename replaces savingFilename,
     * so the earlier save's result is then ignored.
     */
    private void startSave(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null) {
            if (filename.length() <= 0) {
                return;
            }
        } else {
            return;
        }
        if (audioCacheMap == null) {
            return;
        }
        if (filename.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // the saver service picks the map up from the shared registry
        AudioCacheService.putCacheMap(filename, audioCacheMap);
        intent.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
        this.savingFilename = filename;
        // A confirmed save covers the changes made up to here, not those made while it runs.
        this.saveStartTime = System.currentTimeMillis();
        // Starting the saver as a foreground service lets it start while the app is in the
        // background on API 26 and later; it answers with the SAVED, CANCELLED and ERROR
        // broadcasts handled by AudioCacheSaverReceiver.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * This compares two wall-clock stamps that both start at 0, so nothing counts as changed until
     * a status change or load sets lastActivityTime. Example: activity at 1000 and a save
     * started at 1200 give false once it is confirmed. New activity at 1500, even while that save
     * runs, then gives true.
     */
    private boolean hasChangedSinceSave() {
        if (this.lastActivityTime <= this.lastSaveTime) return false;
        return true;
    }

    /**
     * The channel id matches the one created in onCreate; setOnlyAlertOnce keeps repeated PROGRESS
     * updates from alerting again, setOngoing keeps the notification from being swiped away, and
     * setShowWhen(false) hides its timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder != null) return this.notificationBuilder;
        this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return this.notificationBuilder;
    }

    /**
     * The set holds each key once, so a key reported several times still counts once in isPending.
     */
    private void trackPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Carries an empty FILE and no message, for failures not tied to one key; broadcastFileError
     * is the keyed form with a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevan.songs.lasthits.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which need not equal currentFilename.
     */
    final void saveCache(String filename) {
        this.startSave(filename, cacheMap);
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has set it to null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap == null) return;
        cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheStatus cacheStatus) {
        if (cacheMap == null) return;
        cacheMap.setStatus(key, cacheStatus);
    }

    /**
     * Shared by the downloader and updater receivers to announce a finished download with its
     * source key and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for filename, an empty map is made current, registered under that
     * name and loadFile is started for it; otherwise the registered map gets this service's
     * listeners and, with merge true, the entries of the map in use are merged into it before it
     * becomes current. currentFilename changes only after loadFile has started the loader, and the
     * loader receiver checks it later when LOADED arrives.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(this.mapListener);
            cacheMap.statusListener = this.mapCallback;
            AudioCacheService.putCacheMap(filename, cacheMap);
            this.loadFile(filename);
        } else {
            audioCacheMap.deleteListener = this.mapListener;
            audioCacheMap.statusListener = this.mapCallback;
            // The identity check keeps a map from merging into itself when the same map is
            // selected again.
            if (merge && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * A key that is already pending returns true at once, without a second foreground start or
     * count increment. Otherwise each call that starts a download takes the foreground
     * notification and raises activeDownloads. The downloader and updater receivers lower the
     * count on completion, cancel or error, and when it reaches zero they save and stop foreground.
     */
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (this.isPending(key)) {
            return true;
        }
        if (cacheMap != null) {
            if (key != null) {
                if (key.length() <= 0) {
                    return false;
                }
            } else {
                return false;
            }
            // With overwrite false, a cached key whose file still exists is set READY and reported
            // as ALREADY_IN_CACHE without downloading; a cached key whose file is gone falls
            // through to a fresh download.
            if (!overwrite && cacheMap.isCached(key)) {
                String localPath = cacheMap.getFilePath(key);
                File cachedFile = new File(localPath);
                if (cachedFile.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", key);
                    intent.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", localPath);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network the call returns false and leaves the map, the count and the
            // foreground state as they were.
            if (NetworkUtil.isAvailable()) {
                // Each started download calls startForeground with the same notification id, which
                // updates one notification rather than adding another. Example: two keys queued
                // back to back leave activeDownloads at 2 and a single notification.
                this.startForeground(R.id.audio_download_notification, this.getNotificationBuilder().setContentText("").build());
                ++this.activeDownloads;
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                File cacheFolder = new File(cacheMap.getFolder());
                // mkdirs also creates missing parent folders and simply returns false when the
                // folder already exists.
                cacheFolder.mkdirs();
                // The new name is stored on the entry first; the TO_PATH extra below is then read
                // back through getFilePath.
                String outFile = cacheMap.makeFileName(key);
                cacheMap.setFileName(key, outFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", key);
                intent.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.dormevan.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFilename to tell whether
                // the download still belongs to the map in use.
                intent.putExtra("com.dormevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.dormevan.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                // The downloader and updater receivers send the AUTOPLAY_INTENT found on their
                // broadcasts when AUTOPLAY is true.
                if (pendingIntent != null) {
                    intent.putExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.dormevan.songs.lasthits.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dormevan.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);
                // The key becomes pending only after the downloader has been started.
                this.trackPending(key);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same guard as startSave: a null or empty name, or the name already loading, returns at once;
     * the outcome arrives through AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null) {
            if (filename.length() <= 0) {
                return;
            }
        } else {
            return;
        }
        if (filename.equals(this.loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
        this.loadingFilename = filename;
        this.startService(intent);
        // A pendingFilename equal to the name just sent to the loader is cleared, since its load
        // is now under way.
        if (filename.equals(this.pendingFilename) == false) return;
        this.pendingFilename = "";
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", key);
        intent.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setFileSaved(String key, boolean isFileSaved) {
        if (cacheMap == null) return;
        cacheMap.setFileSaved(key, isFileSaved);
    }

    /**
     * Keyed form of the ERROR broadcast, with the source key in FILE and a readable message.
     */
    final void broadcastFileError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevan.songs.lasthits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dormevan.songs.lasthits.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means a client that binds after all clients have unbound gets onRebind,
        // and onBind is not called again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers no intent
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        // START only makes sure the service has been created and does nothing more; SET_ITEM below
        // behaves the same.
        if (action.equals("com.dormevan.songs.lasthits.AudioCache.action.START")) return START_NOT_STICKY;
        // Every branch returns START_NOT_STICKY, so a killed service is not restarted until
        // something starts it again.
        if (action.equals("com.dormevan.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; when both are empty the
            // name stays empty or null and startSave rejects it.
            if ((filename == null || filename.length() <= 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no activity since the last confirmed save, nothing is
            // saved.
            if (onlyIfChanged && !this.hasChangedSinceSave()) return START_NOT_STICKY;
            this.saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.dormevan.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String fileToLoad = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
            // Same fallback as for saving; a null or empty result makes loadFile return without
            // starting the loader.
            if ((fileToLoad == null || fileToLoad.length() <= 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                fileToLoad = this.currentFilename;
            }
            this.loadFile(fileToLoad);
            return START_NOT_STICKY;
        }
        if (action.equals("com.dormevan.songs.lasthits.AudioCache.action.SET_ITEM")) return START_NOT_STICKY;
        // Goes through queueDownload with the overwrite flag and optional autoplay PendingIntent
        // from the intent; its return value is dropped.
        if (action.equals("com.dormevan.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY_INTENT");
            this.queueDownload(key, forceOverwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.dormevan.songs.lasthits.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
            this.deleteCachedFile(key);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Used for both save and load cancellations, identified by cache filename rather than by key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key or a null pending set gives false.
     */
    final boolean isPending(String key) {
        Set<String> pending = this.pendingDownloads;
        if (pending == null) return false;
        if (key == null) return false;
        if (!pending.contains(key)) return false;
        return true;
    }

    @Override
    public final boolean startDownload(String key) {
        // A plain download with no overwrite, no autoplay and no PendingIntent.
        return this.queueDownload(key, false, false, null);
    }

    /**
     * This returns false, changing nothing, when there is no map, the key is null or empty, or the
     * key is not cached. It returns true in every other case, even before the background delete
     * has finished.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        if (key.length() <= 0) {
            return false;
        }
        if (!cacheMap.isCached(key)) {
            return false;
        }
        final String filePath = this.cacheMap.getFilePath(key);
        if (filePath != null && filePath.length() > 0) {
            File cachedFile = new File(filePath);
            if (cachedFile.exists()) {
                // The delete runs through FileDeleteTask; its callback clears the saved flag, sets
                // the entry back to READY and sends DELETED on success, or sends a keyed error on
                // failure.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                    @Override
                    public final void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cacheMap.setFileSaved(key, false);
                            AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(key, filePath);
                            return;
                        }
                        AudioCacheService.this.broadcastFileError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                });
                deleteTask.execute(new String[]{filePath});
                return true;
            }
            // When the file is already gone the entry is reset at once and no DELETED broadcast is
            // sent.
            this.cacheMap.setFileSaved(key, false);
            this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            return true;
        }
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Before a map exists or after onDestroy, these getters return CacheItem.empty(), false or
        // an empty path instead of reaching into a null map.
        if (cacheMap == null) return CacheItem.empty();
        return cacheMap.getItem(key);
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap == null) return false;
        return cacheMap.isTracked(key);
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap == null) return false;
        return cacheMap.isCached(key);
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap == null) return "";
        return cacheMap.getFilePath(key);
    }

    /**
     * Announces that the named cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results arriving later from the saver, loader, downloader or
        // updater reach no handler in this instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename also stops startSave from treating the final save below as a
            // duplicate of one still in flight.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save runs under currentFilename only if something changed; its result
        // broadcast is not received, since the saver receiver is already unregistered.
        this.saveCurrentIfChanged();
        // The map can stay reachable through the static registry after this service is gone, so
        // its listeners are cleared and it stops calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts with
     * SET_DOWNLOADED for downloads belonging to another cache file; SAVED, CANCELLED and ERROR
     * each need a non-empty KEY.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dormevan.songs.lasthits.extra.KEY");
                if (key == null) return;
                if (key.length() <= 0) return;
                String filePath = intent.getStringExtra("com.dormevan.songs.lasthits.extra.PATH");
                if (intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException canceledException) {}
                    }
                }
                // The count drops only for a key still pending; when FileDownloaderReceiver has
                // already handled the DOWNLOADED for a key and removed it, this broadcast only
                // reports DOWNLOADED again and the count is not lowered twice.
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, filePath);
                    --AudioCacheService.this.activeDownloads;
                    // Example: with 2 active, the first end leaves 1 and returns; the second
                    // reaches 0, saves the current map if it changed and removes the foreground
                    // notification.
                    if (AudioCacheService.this.activeDownloads > 0) return;
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveCurrentIfChanged();
                    AudioCacheService.this.stopForeground(true);
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, filePath);
                return;
            }
            if ("com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dormevan.songs.lasthits.extra.KEY");
                if (key == null) return;
                if (key.length() <= 0) return;
                // Cancellations and errors from the updater only settle the count for pending keys
                // and send no broadcast of their own.
                if (AudioCacheService.this.isPending(key) == false) return;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                --AudioCacheService.this.activeDownloads;
                if (AudioCacheService.this.activeDownloads > 0) return;
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveCurrentIfChanged();
                AudioCacheService.this.stopForeground(true);
                return;
            }
            if (!"com.dormevan.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) return;
            String key = intent.getStringExtra("com.dormevan.songs.lasthits.extra.KEY");
            if (key == null) return;
            if (key.length() <= 0) return;
            if (AudioCacheService.this.isPending(key) == false) return;
            if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(key);
                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                    AudioCacheService.this.pendingDownloads = null;
                }
            }
            --AudioCacheService.this.activeDownloads;
            if (AudioCacheService.this.activeDownloads > 0) return;
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveCurrentIfChanged();
            AudioCacheService.this.stopForeground(true);
        }
    }

    /**
     * Handles saver results; each action ignores any filename other than savingFilename.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormevan.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
                if (filename == null) return;
                // A result for an older save that was replaced by a save under another name fails
                // here, so it neither moves lastSaveTime nor clears savingFilename.
                if (!filename.equals(AudioCacheService.this.savingFilename)) return;
                AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                AudioCacheService audioCacheService = AudioCacheService.this;
                Intent intent2 = new Intent();
                intent2.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.SAVED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.dormevan.songs.lasthits.extra.FILENAME", filename);
                audioCacheService.localBroadcastManager.sendBroadcast(intent2);
                AudioCacheService.this.savingFilename = "";
                // With the save finished, a waiting file name is loaded; CANCELLED and ERROR run
                // the same follow-up, so a failed save does not hold the load back.
                if (AudioCacheService.this.pendingFilename == null) return;
                if (AudioCacheService.this.pendingFilename.length() <= 0) return;
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
                return;
            }
            if ("com.dormevan.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
                if (filename == null) return;
                if (!filename.equals(AudioCacheService.this.savingFilename)) return;
                // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                // changed and the next check saves it again.
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.pendingFilename == null) return;
                if (AudioCacheService.this.pendingFilename.length() <= 0) return;
                AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                AudioCacheService.this.pendingFilename = "";
                return;
            }
            if (!"com.dormevan.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) return;
            String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
            if (filename == null) return;
            if (filename.equals(AudioCacheService.this.savingFilename) == false) return;
            // Save errors go out through the generic broadcastError, which names no file.
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.savingFilename = "";
            if (AudioCacheService.this.pendingFilename == null) return;
            if (AudioCacheService.this.pendingFilename.length() <= 0) return;
            AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
        }
    }

    /**
     * Handles downloader events for the map in use; each is acted on when the broadcast's cache
     * file is the current one or the current map tracks the key.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // downloads started for the cache file in use are handled even if the key is not tracked
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("com.dormevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.dormevan.songs.lasthits.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marking the key pending here lets a download reported as started be matched
                    // by its later end, which may then lower activeDownloads; the reset to zero
                    // keeps the count from going negative.
                    AudioCacheService.this.trackPending(fromUri);
                    AudioCacheService audioCacheService = AudioCacheService.this;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.dormevan.songs.lasthits.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.dormevan.songs.lasthits.extra.TO_PATH", toPath);
                    audioCacheService.localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.dormevan.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.dormevan.songs.lasthits.extra.TO_PATH");
                        // The file is recorded as present and the status set to DOWNLOADED before
                        // any autoplay PendingIntent is sent.
                        AudioCacheService.this.cacheMap.setFileSaved(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.dormevan.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {}
                            }
                        }
                        // wasPending is read before the key is removed below; a download belonging
                        // to the current file is counted even if its key was not in the set.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService audioCacheService = AudioCacheService.this;
                            audioCacheService.activeDownloads = audioCacheService.activeDownloads - 1;
                            // Resetting to zero at or below zero keeps the count from going
                            // negative when an uncounted download ends.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // record the download in the cache file it was started for
                        String toPath = intent.getStringExtra("com.dormevan.songs.lasthits.extra.TO_PATH");
                        // All three values must be non-empty; without a cache file name there is
                        // nowhere to record the download, and nothing is sent.
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent intent3 = new Intent("com.dormevan.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT along;
                                // the three puts after it override any extras of the same name.
                                intent3.putExtras(intent.getExtras());
                            }
                            intent3.putExtra("com.dormevan.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
                            intent3.putExtra("com.dormevan.songs.lasthits.extra.KEY", fromUri);
                            intent3.putExtra("com.dormevan.songs.lasthits.extra.PATH", toPath);
                            // Started as a foreground service like the saver; its outcome arrives
                            // at AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent3);
                        }
                    }
                }
            } else if ("com.dormevan.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri))) {
                    // Both sizes default to 0 when the broadcast leaves them out.
                    long progressBytes = intent.getLongExtra("com.dormevan.songs.lasthits.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dormevan.songs.lasthits.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.dormevan.songs.lasthits.extra.TO_PATH");
                    // show only the last path segment
                    String shownName = "";
                    if (toPath != null) {
                        shownName = toPath;
                        // Example: "/sdcard/Music/a.mp3" shows "a.mp3" and "C:\x\b.mp3" shows
                        // "b.mp3"; a backslash is looked for only when there is no slash, and a
                        // path with neither is shown whole.
                        int n = toPath.lastIndexOf('/');
                        if (n < 0) {
                            n = toPath.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            shownName = toPath.substring(n + 1);
                        }
                    }
                    // totalBytes becomes the bar's maximum and progressBytes its position; with
                    // both at 0 the progress bar is removed.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(shownName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Posting under the foreground id updates the same notification that
                    // startForeground showed.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dormevan.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
                // A download started for a cache file since switched away from is not in the live
                // map, but it is still counted.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) || AudioCacheService.this.isPending(fromUri))) {
                    // The status is set only where the key belongs to the map in use; a key that
                    // is only pending has just its count settled below.
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        --audioCacheService.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dormevan.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FROM_URI");
                // A download started for a cache file since switched away from is not in the live
                // map, but it is still counted.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri) || AudioCacheService.this.isPending(fromUri))) {
                    if (isCurrent || AudioCacheService.this.cacheMap.isTracked(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    }
                    // The downloader's message, when present, goes out keyed by the source key;
                    // otherwise the generic error broadcast is sent.
                    String errorMessage = intent.getStringExtra("com.dormevan.songs.lasthits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dormevan.songs.lasthits.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.dormevan.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.dormevan.songs.lasthits.extra.FILE", fromUri);
                        audioCacheService.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService audioCacheService = AudioCacheService.this;
                        --audioCacheService.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; with MERGE_AND_DELETE the loaded map is folded into the current one
     * and its file removed, without that the load selects the current file's map.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
                if (filename == null) return;
                if (filename.length() <= 0) return;
                if (intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    // merge the loaded map into the current one and delete its file
                    boolean merged = false;
                    // A merge is done only for a file other than the current one with a map
                    // registered under its name; otherwise nothing changes and no LOADED is sent.
                    if (!filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                        if (loadedMap != null) {
                            loadedMap.deleteListener = AudioCacheService.this.mapListener;
                            loadedMap.statusListener = AudioCacheService.this.mapCallback;
                            if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                // The current map's entries go into the loaded map, which then
                                // becomes current and is registered under currentFilename, so the
                                // registry entry for the current file points at the merged map.
                                loadedMap.merge(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                            // getFileStreamPath resolves the name in the app's private files
                            // folder; the delete runs in FileDeleteTask and its outcome is
                            // ignored.
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            String absolutePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                    @Override
                                    public final void onDeleteResult(boolean deleted) {
                                    }
                                });
                                fileDeleteTask.execute(new String[]{absolutePath});
                            }
                            // Once marked, isNotFound reports true for this name, and dropping it
                            // from the registry means getCacheMap no longer returns its map.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // The merge changed the current map, so this stamp makes the next save
                        // check see it as changed.
                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        return;
                    }
                } else {
                    // The load has ended, also for a file that is no longer the current one.
                    if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.loadingFilename = "";
                    }
                    // A load for a file that is no longer current ends here without a LOADED
                    // broadcast.
                    if (filename.equals(AudioCacheService.this.currentFilename) == false) return;
                    // selectFile takes the map registered for the file and, with merge true, folds
                    // in what the map in use held.
                    AudioCacheService.this.selectFile(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
                if (filename == null) return;
                // Only the load in flight can be cancelled; a stale cancellation is ignored.
                if (filename.equals(AudioCacheService.this.loadingFilename) == false) return;
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.loadingFilename = "";
                return;
            }
            if ("com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
                // A merge source that does not exist is only marked not found; nothing is
                // broadcast and loadingFilename stays as it is.
                if (intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null) return;
                    if (!filename.equals(AudioCacheService.this.loadingFilename)) return;
                    // For a regular load the missing file is reported through the generic error
                    // broadcast.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if (!"com.dormevan.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) return;
            String filename = intent.getStringExtra("com.dormevan.songs.lasthits.extra.FILENAME");
            // Errors during a merge load are dropped without any broadcast or state change.
            if (intent.getBooleanExtra("com.dormevan.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                return;
            }
            if (filename == null) return;
            if (!filename.equals(AudioCacheService.this.loadingFilename)) return;
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFilename = "";
        }
    }

}
