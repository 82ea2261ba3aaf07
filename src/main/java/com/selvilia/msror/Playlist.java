/*
 * Models a playlist, plus two workers built on it by subclassing: PlaylistLoader reads and writes
 * its binary file form, and PlaylistExpander fills its tracks from arrays. Both keep a volatile
 * state that another thread can set to CANCELLED, and their loops check it between tracks. A
 * finished worker becomes a plain Playlist through the copy constructor, which shares the
 * immutable Track objects but gives the copy its own list.
 */
package com.selvilia.msror;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, how it is ordered, which track types it keeps, and its tracks.
 * PlaylistLoader reads and writes it as one of the app's files; PlaylistExpander builds its
 * tracks from four string arrays.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    /**
     * Kept, copied and stored as ints; no code here gives them a meaning.
     */
    public int order;
    public int direction;
    public int trackTypeFilter;
    public int trackTypeMax;
    /**
     * Final, so copies and workers fill this list in place rather than replace it.
     */
    public final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    Playlist(Playlist from) {
        this(from.id, from.name);
        order = from.order;
        direction = from.direction;
        trackTypeFilter = from.trackTypeFilter;
        trackTypeMax = from.trackTypeMax;
        // Copies the references into a new list, so a later clear of from.tracks does not empty
        // the copy.
        tracks.addAll(from.tracks);
    }

    /** The playlist that the loader read. The context and the flags are not read here. */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        this(loader);
    }

    /**
     * Reads and writes a playlist file: the time it was saved, the playlist's fields, then its
     * tracks. Setting state to CANCELLED stops a running load.
     */
    public static class PlaylistLoader extends Playlist {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestampMillis;

        public PlaylistLoader() {
            super("", "");
        }

        public PlaylistLoader(Playlist playlist) {
            super(playlist);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when the app has no file of that name. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once, without opening the file or
            // throwing.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // Fields are read in exactly the order save writes them, so a change to one must
                // be made to both.
                timestampMillis = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                order = in.readInt();
                direction = in.readInt();
                trackTypeFilter = in.readInt();
                trackTypeMax = in.readInt();
                // Cleared first, so tracks from an earlier load or from the copied playlist are
                // replaced rather than added to.
                tracks.clear();
                // A count of 0 or less reads no tracks. Cancelling stops the loop between tracks
                // and keeps the tracks read so far.
                for (int n = in.readInt(); n > 0 && !isCancelled(); --n) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A cancelled load stays CANCELLED rather than FINISHED, though the fields read so
                // far remain set.
                if (!isCancelled()) state = LoaderState.FINISHED;
            } catch (IOException e) {
                // This includes EOFException from a short file; state becomes FAILED and the
                // caller still gets the exception.
                state = LoaderState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // The save time comes first and is read back into timestampMillis.
                out.writeLong(System.currentTimeMillis());
                // writeUTF throws on a null string and on one over 65535 encoded bytes, so id,
                // name and every track field must be non-null and within that size.
                out.writeUTF(id);
                out.writeUTF(name);
                out.writeInt(order);
                out.writeInt(direction);
                out.writeInt(trackTypeFilter);
                out.writeInt(trackTypeMax);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            } finally {
                // Closing flushes the buffered stream; without it the file could be left short.
                out.close();
            }
        }
    }

    /**
     * Builds a playlist's tracks from four parallel string arrays, one track an index. cancel()
     * stops it.
     */
    public static class PlaylistExpander extends Playlist {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in expand.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander returns itself with its tracks untouched.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            tracks.clear();
            // The length of files sets the count. Each other array needs at least as many entries:
            // with three files and two titles, index 2 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpanderState.FINISHED;
            // Returns itself, so expand(...).getPlaylist() can be chained.
            return this;
        }

        /** The playlist that expand built, or null when it was cancelled or has not run. */
        public Playlist getPlaylist() {
            // Gives a fresh copy on each call, so callers can change it without touching the
            // expander.
            return state == ExpanderState.FINISHED ? new Playlist(this) : null;
        }
    }
}
