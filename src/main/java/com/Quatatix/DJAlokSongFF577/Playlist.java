/*
 * Holds an immutable playlist together with two helpers. PlaylistBuilder fills the track list from
 * parallel string arrays. PlaylistStorage saves and restores one playlist as a single JSON object
 * in a private app file. Both helpers keep their progress in volatile fields so another thread can
 * poll them or cancel them. The JSON keys that write produces are the ones open reads, so the two
 * methods must change together.
 */
package com.Quatatix.DJAlokSongFF577;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its properties and its tracks. Built by {@link PlaylistBuilder}, written to and
 * read from the app's files folder by {@link PlaylistStorage}.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String imageUrl, String author,
             String category, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.author = author;
        this.category = category;
        // A read-only view; build and open both pass in fresh lists, so no other code keeps a
        // handle to the backing list.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds a playlist from its properties and track arrays. cancel() may be called from another
     * thread; addTracks then stops and build() returns null.
     */
    public static class PlaylistBuilder {
        public String description;
        public String imageUrl;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that threads polling isPending or isRunning see the flags written by the
         * thread running addTracks.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four arrays, which are read in step.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            started = true;
            // All four arrays must be at least files.length long, or the loop throws
            // ArrayIndexOutOfBoundsException; a cancel stops it between tracks.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Set even when a cancel cut the loop short, so isRunning turns false either way.
            finished = true;
            return this;
        }

        public Playlist build() {
            // A cancel at any time, even after addTracks finished, makes build return null.
            if (cancelled) {
                return null;
            }
            // Copies the tracks so a later addTracks call doesn't change a playlist that was
            // already built.
            return new Playlist(id, title, description, imageUrl, author, category,
                    new ArrayList<>(tracks));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * Writes a playlist with the time it was saved to a file in the app's files folder, and reads
     * it back. Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistStorage {
        public enum StorageState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED. moveTo then refuses every later
         * step, and open checks it before each line.
         */
        public volatile StorageState state = StorageState.PENDING;
        /**
         * The time the playlist was saved, in ms.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file is a FileNotFoundException, one that can't be parsed an
         * IOException.
         */
        public void open(Context context, String fileName) throws IOException {
            // Returns without touching the file when already cancelled, leaving the state
            // CANCELLED.
            if (!moveTo(StorageState.READING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Stops mid-read on a cancel, leaving playlist and timestamp as they were and
                    // the state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    // readLine strips line endings, so each one is put back before parsing.
                    text.append(line).append('\n');
                }
                // A missing "tracks" array or "timestamp" makes getJSONArray or getLong throw
                // JSONException, which failed turns into an IOException; the other keys fall back
                // to null.
                JSONObject json = new JSONObject(text.toString());
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("location", null),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("description", null), json.optString("imageUrl", null),
                        json.optString("author", null), json.optString("category", null), tracks);
                // DONE is skipped if a cancel arrived during parsing, because moveTo won't leave
                // CANCELLED.
                moveTo(StorageState.DONE);
            } catch (IOException | JSONException e) {
                throw failed(fileName, e);
            }
        }

        /**
         * @return the playlist that open read, or null when it read none.
         */
        public Playlist readPlaylist(Context context) {
            // Gives the playlist passed to the constructor until a successful open replaces it.
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            // Needs a playlist, either from the constructor or from an earlier open.
            if (!moveTo(StorageState.WRITING)) {
                return;
            }
            // MODE_PRIVATE truncates any existing file of this name before the JSON is written.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("location", track.location)
                            .put("title", track.title).put("description", track.description)
                            .put("type", track.type));
                }
                // The same value is kept in the field and written out, so a later open restores
                // exactly this timestamp.
                timestamp = System.currentTimeMillis();
                writer.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("category", playlist.category).put("timestamp", timestamp)
                        .put("tracks", items).toString());
                moveTo(StorageState.DONE);
            } catch (IOException | JSONException e) {
                throw failed(fileName, e);
            }
        }

        private IOException failed(String fileName, Exception e) {
            state = StorageState.FAILED;
            // Sets FAILED even over CANCELLED. IOExceptions pass through unchanged, and a
            // JSONException is wrapped with the file name as its message.
            return e instanceof IOException ? (IOException) e : new IOException(fileName, e);
        }

        /**
         * Moves to the next state unless the storage was cancelled.
         */
        private boolean moveTo(StorageState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isReading() {
            return state == StorageState.READING;
        }

        public boolean isWriting() {
            return state == StorageState.WRITING;
        }

        public boolean isRunning() {
            // True only from a successful moveTo(READING or WRITING) until DONE, FAILED or
            // CANCELLED replaces it.
            return isReading() || isWriting();
        }

        public boolean isFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }
    }
}
