package com.dormevan.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener, on the main thread, whether they are
 * all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told the result of a {@link FileDeleteTask}.
     */
    public interface DeleteResultListener {

        /**
         * @param deleted true when none of the files is left.
         */
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    /**
     * @param listener told the result; may be null.
     */
    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    /**
     * Deletes every path given, going on after one that can't be deleted. A file that is already
     * missing counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            if (path == null || path.length() <= 0) {
                continue;
            }
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleteResult(deleted);
        }
    }
}
