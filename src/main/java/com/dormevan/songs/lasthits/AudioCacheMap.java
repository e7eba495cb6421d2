package com.dormevan.songs.lasthits;

import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file: for each key (the URI a song is downloaded from) its
 * {@link CacheItem}. The cached files themselves all go in {@link #getFolder()}.
 *
 * The map is used from the main thread and from the saver's, loader's and updater's worker
 * threads, so every access to the entries is synchronized. The listeners are called outside the
 * lock.
 */
public class AudioCacheMap {

    /**
     * A shared map that stands for "no map". Attach no listener to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the result of a file deletion done by {@link #merge(AudioCacheMap)}.
     */
    interface DeleteListener {

        /**
         * @param key the key whose file was deleted.
         * @param filePath the path of the file.
         * @param deleted whether the file is gone.
         */
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    /** Marks the start of a written map, so that another file is not read as one. */
    private static final int MAGIC = 0x41434D31;  // "ACM1"

    /** Name of the cache folder under the public music folder. */
    private static final String FOLDER_NAME = "LastHits";

    /** Told of every status set; may be null. */
    volatile StatusListener statusListener;

    /** Told of files deleted by merge; may be null. */
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * @param deleteListener told of files deleted by merge; may be null.
     */
    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the progress of the key's entry, creating the entry if needed.
     */
    void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = getItem(key);
            items.put(key, new CacheItem(item.status, progress, item.fileName, item.fileSaved));
        }
    }

    /**
     * Sets the status of the key's entry, creating the entry if needed, and tells the status
     * listener.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        if (key == null || status == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = getItem(key);
            items.put(key, new CacheItem(status, item.progress, item.fileName, item.fileSaved));
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Records whether the key's file is in the cache folder, creating the entry if needed.
     */
    void setFileSaved(String key, boolean fileSaved) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = getItem(key);
            items.put(key, new CacheItem(item.status, item.progress, item.fileName, fileSaved));
        }
    }

    /**
     * Sets the name of the key's file in the cache folder, creating the entry if needed.
     */
    void setFileName(String key, String fileName) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = getItem(key);
            items.put(key, new CacheItem(item.status, item.progress,
                    fileName != null ? fileName : "", item.fileSaved));
        }
    }

    /**
     * Makes the name to save the key's file under: the last path segment of the key, made safe
     * for a file name, with "-1", "-2"... before the extension when another entry uses that name
     * or a file of another key already has it in the cache folder. The key's own entry may keep
     * its name.
     *
     * For example "http://host/songs/My%20Song.mp3?x=1" gives "My_20Song.mp3".
     */
    synchronized String makeFileName(String key) {
        String segment = key != null ? key : "";
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = segment.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        segment = segment.substring(0, end);
        while (segment.endsWith("/")) {
            segment = segment.substring(0, segment.length() - 1);
        }
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        String base = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // Names made only of dots would be the folder itself or its parent.
        if (base.replace(".", "").length() <= 0) {
            base = "audio";
        }
        String extension = "";
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            extension = base.substring(dot);
            base = base.substring(0, dot);
        }
        String ownName = getItem(key).fileName;
        String folder = getFolder();
        String name = base + extension;
        for (int n = 1; !name.equals(ownName) && isNameTaken(folder, name); n++) {
            name = base + "-" + n + extension;
        }
        return name;
    }

    private boolean isNameTaken(String folder, String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return new File(folder, name).exists();
    }

    /**
     * @return the absolute path of the folder the cached files go in: "LastHits" in the public
     *         music folder. It may not exist yet.
     */
    String getFolder() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, FOLDER_NAME).getAbsolutePath();
    }

    /**
     * @return the path of the key's file in the cache folder, or "" when the key has no file
     *         name.
     */
    String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName.length() <= 0) {
            return "";
        }
        return new File(getFolder(), fileName).getAbsolutePath();
    }

    /**
     * @return the key's entry, or {@link CacheItem#empty()} when it has none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return whether the key has an entry.
     */
    synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return whether the key's entry has a file saved in the cache folder.
     */
    boolean isCached(String key) {
        return isSaved(getItem(key));
    }

    private static boolean isSaved(CacheItem item) {
        return item != null && item.fileSaved && item.fileName.length() > 0;
    }

    /**
     * Adds the other map's entries to this one. For a key in both, a saved entry wins over one
     * that isn't, and when neither is saved the other's entry is taken as the newer. When both
     * are saved, this map's entry is kept; if the other's is under a different file name, that
     * file is deleted and the result told to the delete listener.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> otherItems = other.snapshot();
        List<String> doubledKeys = new ArrayList<>();
        List<String> doubledPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem ours = items.get(key);
                if (!isSaved(ours)) {
                    items.put(key, theirs);
                } else if (isSaved(theirs) && !theirs.fileName.equals(ours.fileName)) {
                    doubledKeys.add(key);
                    doubledPaths.add(new File(getFolder(), theirs.fileName).getAbsolutePath());
                }
            }
        }
        for (int i = 0; i < doubledKeys.size(); i++) {
            File file = new File(doubledPaths.get(i));
            boolean deleted = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(doubledKeys.get(i), doubledPaths.get(i), deleted);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    /**
     * Writes the entries in the form {@link #read(DataInput)} reads.
     */
    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        out.writeInt(MAGIC);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.fileSaved);
        }
        out.flush();
    }

    /**
     * Adds the entries written by {@link #write(DataOutputStream)}, replacing those of the same
     * keys. The listeners are not told.
     *
     * @throws IOException when the data is not a written map or ends early.
     */
    void read(DataInput in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Bad audio cache entry count " + count);
        }
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem.CacheStatus status;
            try {
                status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache status", e);
            }
            int progress = in.readInt();
            String fileName = in.readUTF();
            boolean fileSaved = in.readBoolean();
            entries.put(key, new CacheItem(status, progress, fileName, fileSaved));
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }
}
