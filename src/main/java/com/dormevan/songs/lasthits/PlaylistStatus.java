package com.dormevan.songs.lasthits;

/**
 * Status of the playlist manager's last task, persisted by name in shared preferences.
 */
enum PlaylistStatus {
    /** No task has reported a status yet. */
    UNKNOWN,
    /** A playlist file is being loaded. */
    LOADING,
    /** A playlist was loaded from a file young enough to use. */
    FRESH,
    /** The loaded playlist file was older than the maximum age, or stamped in the future. */
    STALE,
    /** The playlist file to load does not exist. */
    NOT_FOUND,
    /** The playlist file could not be read. */
    ERROR_LOADING,
    /** Loading was cancelled. */
    CANCELLED_LOADING,
    /** The last playlist is being expanded. */
    EXPANDING,
    /** The last playlist was expanded. */
    EXPANDED,
    /** The last playlist could not be expanded. */
    ERROR_EXPANDING,
    /** Expanding was cancelled. */
    CANCELLED_EXPANDING,
    /** A playlist is being saved. */
    SAVING,
    /** A playlist was saved. */
    SAVED,
    /** A playlist could not be saved. */
    ERROR_SAVING
}
