package com.dormevan.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load and save playlists.
 * <p/>
 * Performs load, save and expand tasks on background thread.
 * Central status indicator is held as persistent shared preference.
 * This also signals the task is still running if the UI has been destroyed.
 */
public class Audio573050_PlaylistManager extends IntentService {

    /** Default maximum age of a loaded playlist file. */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /** Name for shared preferences xml file to hold status. */
    private static final String SHARED_PREFS_NAME = "com.example.songs.lasthits.Audio573050.PlaylistManager";

    /**
     * Key under which the status enum name is stored; readStatus parses it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /** Current status of loading or save task persisted in shared preferences to monitor in UI point. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. It is replaced after a successful load or
     * expand, or through setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile, because these three are written on the worker thread and also read or written on
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Get an Intent to load a playlist from file.
     *
     * @param context Context reference.
     * @param playlistFileName File name of local file.
     * @return Intent object.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio573050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the age check in loadPlaylist, overriding the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // Actions that this service will handle.

    /**
     * Action for started intent to load a playlist from file.
     * <p/>
     * Loading a playlist from file is done on service thread.
     */
    public static final String ACTION_LOAD =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.action.LOAD";  // Load requested playlist (from file).

    public static final String ACTION_EXPAND =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.action.EXPAND";  // Expand a basic playlist.

    public static final String ACTION_SAVE =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.action.CANCEL";  // Cancel running tasks.

    /* Extras when making a load intent. */
    public static final String EXTRA_FILENAME = "com.example.songs.lasthits.PlaylistManager.extra.FILENAME";  // String.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";  // Long.

    /* Additional extras when making an expand intent. */
    public static final String EXTRA_FILES_RES_ID = "com.example.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";  // Int.
    public static final String EXTRA_TITLES_RES_ID = "com.example.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";  // Int.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // Int.
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // Int.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // Boolean, save after expanding.

    /** Broadcast actions in which PlaylistManager reports back. */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.broadcast.PLAYLIST_LOADED";  // Successfully loaded given file into app-wide lastPlaylist object.

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  // Unable to load given file.

    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  // Successfully expanded given lastPlaylist object.

    public static final String ACTION_PLAYLIST_SAVED =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.broadcast.PLAYLIST_SAVED";  // Successfully saved given file and lastPlaylist object.

    public static final String ACTION_ERROR =
            "com.example.songs.lasthits.Audio573050.PlaylistManager.broadcast.ERROR";  // Error loading, expanding or saving playlist; expect extra EXTRA_STATUS.

    public static final String EXTRA_STATUS = "com.example.songs.lasthits.PlaylistManager.extra.STATUS";  // String of PlaylistStatus name.
    public static final String EXTRA_PLAYLIST_ID = "com.example.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Constructor.
     * <p/>
     * Set name of how service appears in debug log.
     */
    public Audio573050_PlaylistManager() {
        super("Audio573050_PlaylistManager");
    }

    /**
     * Common prefix of every action string declared here.
     */
    public static String getActionPrefix() {
        return "com.example.songs.lasthits.Audio573050.PlaylistManager.";
    }

    /**
     * Query whether playlist is expanding.
     *
     * @param contextWrapper Context wrapper object such as a running Activity.
     * @return True if the shared preferences indicates a playlist is expanding; false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These queries reflect the last persisted status, which stays until the next setStatus
        // call, even after the service has stopped.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Query whether playlist is loading or expanding.
     *
     * @param contextWrapper Context wrapper object such as a running Activity.
     * @return True if the shared preferences indicates a playlist is being loaded or expanded; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Query whether playlist is saving or expanding.
     *
     * @param contextWrapper Context wrapper object such as a running Activity.
     * @return True if the shared preferences indicates a playlist is being saved or expanded; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get the local broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel running loading, saving and expanding if a cancel intent is received.
     *
     * @param intent Intent to start or re-start this service.
     * @param flags Flag passed by Intent launcher.
     * @param startId Start ID passed by Intent generator.
     * @return Flag to pass back to Intent launcher.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check if this service intent is for this function.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Flag so that the running task knows not to process results.
            this.cancelled = true;
            // Halt loading or saving file.
            if (this.playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLING;
            }
            // Halt expanding playlist.
            if (this.expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, including a cancel, is passed on and queued; a cancel then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancel running tasks when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A file operation is not cancelled while the status is SAVING, so a save in progress can
        // finish its write. Loads and generating expanders are cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING) || (this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLING;
        }
        if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.GENERATING_ALL) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.GENERATING_NEW))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to do so
     * but will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent Intent with the action to perform and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Expect to return either null or lastPlaylist read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(Audio573050_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio573050_PlaylistManager.MAX_AGE_MILLISECS);
                // A null or empty file name is reported as ERROR_LOADING without touching any
                // file.
                if ((playlistFileName != null) && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces lastPlaylist even when a playlist came back.
                    if (this.cancelled || (this.playlistFile != null) && this.playlistFile.isCancelled()
                            || (this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        Intent eventIntent = new Intent();
                        if (playlist != null) {
                            eventIntent.setAction(ACTION_PLAYLIST_LOADED);
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast so receivers can read it
                            // through getLastPlaylist.
                            lastPlaylist = playlist;
                            eventIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(eventIntent);
                        }
                    } else {
                        // The status here was set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        eventIntent.putExtra(EXTRA_STATUS, this.status.name());
                        eventIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(eventIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist from the most recent load.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // A missing extra gives id 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns off saving. A null name passes here, but savePlaylist
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(outputFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Add extra playlist details from given playlist.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.imagePath = sourcePlaylist.imagePath;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result, so lastPlaylist is not replaced.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and is told before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent eventIntent = new Intent();
                            eventIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(eventIntent);
                        }
                        // Save the playlist too, if requested.
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the persisted status
                            // then moves on to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, outputFile);
                        }
                    } else if (!this.cancelled) {  // A cancel before expanding was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Assume lastPlaylist is already set from load or expand.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled in onStartCommand, above.
            }
        }
    }

    /**
     * Load the given lastPlaylist.
     *
     * @param fileName String. Name of file to load.
     * @param maxAgeMillis Long. Maximum age of file in milliseconds; not checked if 0 or less.
     * @return Playlist object loaded from file, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before loading, so onStartCommand and onDestroy can cancel it
        // mid-load.
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // Age is measured from the start of the load. Example: with a max of 86,400,000
                // and a file stamped 25 hours earlier, the age is 90,000,000, so the status is
                // STALE and null is returned.
                long startTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                // Continue only if loading was neither cancelled nor failed.
                if ((this.playlistFile.isCancelled()) || (this.playlistFile.state == Playlist.PlaylistFile.FileState.ERROR)) {
                    // Abandon loading of playlist; a failed load is reported as ERROR_LOADING.
                    if (this.playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check age of file.
                    long ageMilliseconds = startTimeMillis - this.playlistFile.timestampMillis;
                    // A negative age, meaning a timestamp in the future, is also treated as STALE.
                    if ((maxAgeMillis > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMillis))) {
                        // File is too old or for some weird reason has a future timestamp.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create playlist data structure from loaded file.
                        playlist = new Playlist(this.playlistFile, this);
                        // FRESH is persisted before AudioService is informed.
                        setStatus(PlaylistStatus.FRESH);
                        // Inform service player.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the given lastPlaylist.
     *
     * @param playlistToSave Playlist to be saved to file.
     * @param fileName Name of file to save to.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING.
        if ((playlistToSave != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel can mark it CANCELLING.
            this.playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (this.playlistFile == null) {
                return;
            }
            try {
                Playlist.PlaylistFile file = this.playlistFile;
                file.state = Playlist.PlaylistFile.FileState.SAVING;
                DataOutputStream dos = null;
                try {
                    // Open playlist file for output, overwriting any existing file.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                    file.write(dos);  // Throws IOException.
                    file.state = Playlist.PlaylistFile.FileState.SAVED;
                } catch (IOException e) {
                    file.state = Playlist.PlaylistFile.FileState.ERROR;
                    // Rethrown after marking the state, so the outer catch reports ERROR_SAVING.
                    throw e;
                } finally {
                    // An IOException from flush or close also reaches the outer catch and reports
                    // ERROR_SAVING, even after the state has become SAVED. The stream is closed
                    // even when the flush fails.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent eventIntent = new Intent();
                eventIntent.setAction(ACTION_PLAYLIST_SAVED);
                eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                eventIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(eventIntent);
                // Returns here so the error reporting below runs only on invalid input or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Get last set status from shared preferences.
     * <p/>
     * Called by the UI point to find out what's happening, and so this service has to persist its status
     * so that even if the UI has been terminated it still remembers.
     *
     * @param contextWrapper Context wrapper object such as a running Activity.
     * @return PlaylistStatus enum code.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored. valueOf throws
        // IllegalArgumentException for a stored name that is not in the enum.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set last status to shared preferences.
     * <p/>
     * Called during and after each task, this sets the status for the UI to check.
     *
     * @param newStatus PlaylistStatus enum code.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts report the new status even if the preferences
        // cannot be written.
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = preferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREF_STATUS, newStatus.name());
                // Returns only once the value is written, so a reader on another thread sees it as
                // soon as setStatus returns.
                sharedPrefsEditor.commit();  // Use synchronous commit, not asynchronous apply.
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlistToSet) {
        lastPlaylist = playlistToSet;
    }

    /**
     * Always carries the current status name. The file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent eventIntent = new Intent();
        eventIntent.setAction(ACTION_ERROR);
        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eventIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            eventIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(eventIntent);
    }

}
