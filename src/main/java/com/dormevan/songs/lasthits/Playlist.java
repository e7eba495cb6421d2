package com.dormevan.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 *
 * A playlist is either loaded from a file ({@link PlaylistFile}) or built from the app's string
 * arrays ({@link PlaylistExpander}). It does not change once made.
 */
final class Playlist {

    final String id;
    final String name;
    final String description;
    final String author;
    final String category;
    final String imagePath;  // Path or URL of the playlist's image.
    final List<AudioItem> tracks;  // Unmodifiable.

    /**
     * Create a playlist from a loaded file.
     *
     * @param file a playlist file whose load has finished.
     * @param context Context reference; the file holds everything, so it is not needed for the
     *                details themselves.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.name, file.description, file.author, file.category, file.imagePath,
                file.tracks);
    }

    /**
     * Create a playlist.
     *
     * @param tracks the tracks; the list is copied.
     */
    private Playlist(String id, String name, String description, String author, String category,
                     String imagePath, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.category = category;
        this.imagePath = imagePath;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A playlist as it is stored in the app's private files.
     * <p/>
     * The format, written with DataOutputStream: the int {@link #FORMAT}, the long timestamp, the
     * six details as UTF strings, the int track count, then per track its path, title,
     * description and track type as UTF strings. A null string is written as "".
     */
    static final class PlaylistFile {

        /** Marks the start of a playlist file ("PLS1"). */
        private static final int FORMAT = 0x504c5331;

        /** State of loading or saving the file. */
        enum FileState {
            NEW,  // Neither loaded nor saved yet.
            LOADING,
            LOADED,
            CANCELLING,  // Set from another thread to stop a load.
            CANCELLED,  // The load stopped after a cancel.
            SAVING,
            SAVED,
            ERROR
        }

        /** Read and written from other threads, which set CANCELLING to stop a load. */
        volatile FileState state = FileState.NEW;

        /** When the file was written, in milliseconds since the epoch. */
        long timestampMillis;

        private String id;
        private String name;
        private String description;
        private String author;
        private String category;
        private String imagePath;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Create an empty file to load into.
         */
        PlaylistFile() {
        }

        /**
         * Create a file holding a playlist, to write it.
         *
         * @param playlist the playlist to write.
         */
        PlaylistFile(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.description = playlist.description;
            this.author = playlist.author;
            this.category = playlist.category;
            this.imagePath = playlist.imagePath;
            this.tracks.addAll(playlist.tracks);
        }

        /**
         * @return true if a load was asked to stop or has stopped for that reason.
         */
        boolean isCancelled() {
            FileState current = this.state;
            return (current == FileState.CANCELLING) || (current == FileState.CANCELLED);
        }

        /**
         * Load the file from the app's private files.
         * <p/>
         * Between tracks it checks the state, and stops with CANCELLED when it has turned
         * CANCELLING. Otherwise it ends LOADED, or ERROR when it throws.
         *
         * @param context Context whose private files hold the file.
         * @param fileName name of the file.
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file can't be read or is not a whole playlist file.
         */
        void load(Context context, String fileName) throws IOException {
            if (this.state == FileState.CANCELLING) {
                this.state = FileState.CANCELLED;
                return;
            }
            this.state = FileState.LOADING;
            this.tracks.clear();
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != FORMAT) {
                    throw new IOException("Not a playlist file: " + fileName);
                }
                this.timestampMillis = in.readLong();
                this.id = in.readUTF();
                this.name = in.readUTF();
                this.description = in.readUTF();
                this.author = in.readUTF();
                this.category = in.readUTF();
                this.imagePath = in.readUTF();
                int count = in.readInt();
                if (count < 0) {
                    throw new IOException("Bad track count " + count + " in " + fileName);
                }
                for (int i = 0; i < count; i++) {
                    if (this.state == FileState.CANCELLING) {
                        this.state = FileState.CANCELLED;
                        return;
                    }
                    String path = in.readUTF();
                    String title = in.readUTF();
                    String trackDescription = in.readUTF();
                    String trackType = in.readUTF();
                    this.tracks.add(new AudioItem(path, title, trackDescription, trackType));
                }
                this.state = FileState.LOADED;
            } catch (IOException e) {
                this.state = FileState.ERROR;
                throw e;
            }
        }

        /**
         * Write the playlist, stamped with the current time. The caller closes the stream.
         *
         * @param out the stream to write to.
         * @throws IOException if writing fails.
         */
        void write(DataOutputStream out) throws IOException {
            this.timestampMillis = System.currentTimeMillis();
            out.writeInt(FORMAT);
            out.writeLong(this.timestampMillis);
            writeString(out, this.id);
            writeString(out, this.name);
            writeString(out, this.description);
            writeString(out, this.author);
            writeString(out, this.category);
            writeString(out, this.imagePath);
            out.writeInt(this.tracks.size());
            for (AudioItem track : this.tracks) {
                writeString(out, track.path);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeUTF((value != null) ? value : "");
        }
    }

    /**
     * Builds a playlist from the app's string arrays.
     */
    static final class PlaylistExpander {

        /** State of expanding. */
        enum ExpanderState {
            IDLE,  // Not expanding yet.
            GENERATING_ALL,  // Adding tracks to an empty list.
            GENERATING_NEW,  // Adding tracks to the ones already held.
            GENERATED,  // The last expand added all its tracks.
            CANCELLED  // The last expand stopped after a cancel.
        }

        private final String id;
        private final String name;
        String description;
        String author;
        String category;
        String imagePath;

        /** Read from other threads to see whether it is expanding. */
        volatile ExpanderState state = ExpanderState.IDLE;

        private volatile boolean cancelled;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Create an expander with no tracks.
         *
         * @param id the playlist's id.
         * @param name the playlist's name.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Stop expanding; a running expand stops before its next track. Can be called from any
         * thread.
         */
        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Add one track per file. The other arrays give each track's details by the same index;
         * a missing entry gives "".
         *
         * @param files the tracks' paths or URLs; null adds nothing.
         * @param titles the tracks' titles, or null.
         * @param descriptions the tracks' descriptions, or null.
         * @param trackTypes the tracks' types, or null.
         * @return this expander.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            this.state = this.tracks.isEmpty()
                    ? ExpanderState.GENERATING_ALL : ExpanderState.GENERATING_NEW;
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count && !this.cancelled; i++) {
                this.tracks.add(new AudioItem(entry(files, i), entry(titles, i),
                        entry(descriptions, i), entry(trackTypes, i)));
            }
            this.state = this.cancelled ? ExpanderState.CANCELLED : ExpanderState.GENERATED;
            return this;
        }

        /**
         * @return a playlist of the details and the tracks added so far.
         */
        Playlist build() {
            return new Playlist(this.id, this.name, this.description, this.author,
                    this.category, this.imagePath, this.tracks);
        }

        private static String entry(String[] values, int index) {
            if ((values == null) || (index >= values.length) || (values[index] == null)) {
                return "";
            }
            return values[index];
        }
    }
}
