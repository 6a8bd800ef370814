/*
 * Holds a playlist's metadata and track list, made either by PlaylistBuilder from parallel arrays
 * or by PlaylistLoader from a JSON file and then copied into a new Playlist through the loader
 * constructor. Both helpers keep a volatile state that another thread may set to cancelled, and
 * they check it between steps. save and load use the same JSON keys, so a saved playlist reads
 * back with the same fields.
 */
package com.quamebex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder makes one in memory; PlaylistLoader reads one from,
 * and writes one to, a private file of the app.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String coverImage;
    /**
     * Final, so the list object stays the same; its contents change only through add and addAll.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Private, so outside code gets a Playlist only through the loader constructor or
     * PlaylistBuilder.
     */
    private Playlist() {}

    /**
     * Takes the playlist the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist is set only by a finished load or by the saving constructor; with
        // neither, read is null and this throws NullPointerException. The new list holds the same
        // Track objects, so editing a track shows in both playlists.
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        author = read.author;
        category = read.category;
        coverImage = read.coverImage;
        tracks.addAll(read.tracks);
    }

    /**
     * Reads and writes a playlist as one JSON object, with the time it was saved. A load stops once
     * another thread sets state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile because cancellation is set from another thread while load reads it on the
         * worker.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() { return state == LoadState.CANCELLED; }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before the call stays CANCELLED and reads nothing.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException for a missing file; it is an
                // IOException, so the catch below marks FAILED and rethrows it unchanged, letting
                // callers tell it apart.
                Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Cancellation is checked after each 4096-char read; returning here closes
                        // the stream in the finally block and leaves state CANCELLED and playlist
                        // unchanged.
                        if (isCancelled()) return;
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject o = new JSONObject(text.toString());
                Playlist read = new Playlist();
                // optString with a null fallback gives null for a missing key, which is how save
                // leaves a null field: put with a null value drops the key.
                read.id = o.optString("id", null);
                read.title = o.optString("title", null);
                read.description = o.optString("description", null);
                read.author = o.optString("author", null);
                read.category = o.optString("category", null);
                read.coverImage = o.optString("coverImage", null);
                // tracks and timestamp are required; getJSONArray and getLong throw JSONException
                // when they are missing, which ends as FAILED and an IOException.
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    read.tracks.add(new Track(t.optString("file", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null)));
                }
                timestamp = o.getLong("timestamp");
                // playlist is set even if a cancel arrived during parsing; only the state then
                // stays CANCELLED.
                playlist = read;
                if (!isCancelled()) state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String fileName) throws IOException {
            // save does not check for cancellation and sets RUNNING even on a cancelled loader.
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a loader made with the playlist constructor; with the no-argument one,
                // playlist is null until a load finishes.
                for (Track t : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                }
                JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("coverImage", playlist.coverImage)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(o.toString());
                } finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Makes a playlist from string arrays; build gives null once it is cancelled.
     */
    public static class PlaylistBuilder {

        public enum BuildState { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * Volatile so a cancel from another thread is seen by the loop in addTracks.
         */
        public volatile BuildState state = BuildState.PENDING;
        public String description;
        public String author;
        public String category;
        public String coverImage;
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track per file; the other arrays give its title, description and type at the
         * same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder adds nothing and keeps its CANCELLED state.
            if (isCancelled()) return this;
            state = BuildState.RUNNING;
            // files sets the count; each other array must be at least as long, or an
            // ArrayIndexOutOfBoundsException is thrown. A cancel stops the loop before the next
            // track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) return null;
            // The public metadata fields are copied only now, so they can be set any time before
            // build.
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.coverImage = coverImage;
            state = BuildState.FINISHED;
            // Each call returns the same Playlist object, so tracks added after build also appear
            // in it.
            return playlist;
        }

        /**
         * Tracks already added are kept.
         */
        public void cancel() { state = BuildState.CANCELLED; }

        public boolean isCancelled() { return state == BuildState.CANCELLED; }
    }
}
