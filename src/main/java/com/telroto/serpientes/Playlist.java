/*
 * Holds one playlist's fields and tracks, with two helpers that produce a Playlist. Serializer
 * reads and writes the JSON playlist file, and Expander builds the tracks from parallel string
 * arrays. Each helper carries a volatile state or cancel flag that another thread sets while the
 * working thread polls it between steps. PlaylistManager drives both, and it turns a finished
 * Serializer into a Playlist through the Serializer constructor.
 */
package com.telroto.serpientes;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/** A playlist: what it is, and its tracks. */
public class Playlist {
    /**
     * Immutable once built; its four fields map one-to-one to the JSON keys that Serializer
     * writes.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String author;
    public String category;
    public String description;
    public String language;
    public final ArrayList<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that the serializer read. */
    @SuppressWarnings("unused")
    public Playlist(Serializer serializer, Context context) {
        this(serializer.playlist.id, serializer.playlist.name);

        // Copies the fields and the track list of the serializer's current playlist; the Track
        // objects themselves are shared.
        author = serializer.playlist.author;
        category = serializer.playlist.category;
        description = serializer.playlist.description;
        language = serializer.playlist.language;
        tracks.addAll(serializer.playlist.tracks);
    }

    /**
     * Reads or writes a playlist file in the app's files folder: one JSON object with the time it
     * was written, the playlist's fields and its tracks. Setting state to CANCELLED from another
     * thread stops a read or write under way.
     */
    public static class Serializer {
        public enum State {
            IDLE,
            READING,
            READABLE,
            WRITING,
            WRITTEN,
            CANCELLED
        }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while read or write
         * runs on its worker thread.
         */
        public volatile State state = State.IDLE;
        public long timestamp;
        /**
         * read replaces it only after a whole file has parsed, so a failed or cancelled read keeps
         * the previous playlist.
         */
        private Playlist playlist;

        public Serializer() {
            // The cast selects the (String, String) constructor; a bare null pair would also match
            // the (Serializer, Context) one and not compile.
            this(new Playlist((String)null, null));
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A missing file throws FileNotFoundException; a cancelled read leaves state CANCELLED. */
        public void read(Context context, String filename) throws IOException {
            // A serializer that is already cancelled does nothing, not even open the file.
            if (isCancelled()) {
                return;
            }

            state = State.READING;

            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file, which PlaylistManager
            // reports as NOT_FOUND.
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");

            try {
                char[] buffer = new char[4096];
                int count;

                // The whole file is gathered into memory in 4096-char chunks, with a check for a
                // cancel before each chunk.
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }

            if (isCancelled()) {
                return;
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                // tracks and timestamp are required, and a missing one throws JSONException; every
                // other field falls back to null.
                JSONArray tracks = json.getJSONArray("tracks");
                Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));

                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.description = json.optString("description", null);
                read.language = json.optString("language", null);

                for (int index = 0; index < tracks.length(); index++) {
                    if (isCancelled()) {
                        return;
                    }

                    JSONObject track = tracks.getJSONObject(index);

                    read.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }

                timestamp = json.getLong("timestamp");
                playlist = read;

                // A cancel that lands after parsing still leaves state CANCELLED, although
                // playlist and timestamp were already updated.
                if (!isCancelled()) {
                    state = State.READABLE;
                }
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** A cancelled write throws InterruptedIOException and leaves the file as it was. */
        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;

            try {
                JSONArray tracks = new JSONArray();

                // A cancel is only seen while the tracks are being built, before the file is
                // opened; once the file is open, the write runs to the end.
                for (Track track : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Cancelled writing " + filename);
                    }

                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }

                // The time of this write, which PlaylistManager later compares with the clock to
                // decide whether the file is stale.
                timestamp = System.currentTimeMillis();

                // Android's JSONObject.put removes the key for a null value, so null fields are
                // left out of the file and come back as null through optString's fallback.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("language", playlist.language)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");

                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }

                state = State.WRITTEN;
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. It is
     * LOADING until expand starts and READING while it adds tracks.
     */
    public static class Expander {
        public enum State {
            LOADING,
            READING,
            EXPANDED
        }

        public String author;
        public String category;
        public String description;
        public String language;
        /**
         * Set by expand on the worker thread and read by PlaylistManager.onDestroy on the main
         * thread.
         */
        public volatile State state = State.LOADING;
        /**
         * Only cancel sets it, and expand polls it before each track.
         */
        private volatile boolean cancelled;
        private final Playlist playlist;

        public Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds a track for each file; a shorter array gives "" for the tracks it lacks. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.READING;

            // The track count follows files alone: with 3 files and 2 titles, the third track's
            // title is ""; extra entries in the other arrays are ignored.
            for (int index = 0; index < files.length; index++) {
                if (cancelled) {
                    // A cancelled expand returns with the tracks added so far, and state stays
                    // READING.
                    return this;
                }

                playlist.tracks.add(new Track(files[index], itemOf(titles, index),
                        itemOf(descriptions, index), itemOf(trackTypes, index)));
            }

            state = State.EXPANDED;

            return this;
        }

        private static String itemOf(String[] items, int index) {
            return index < items.length ? items[index] : "";
        }

        /**
         * Returns the same Playlist each time, with the metadata copied from the public fields at
         * the moment of the call.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;

            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
