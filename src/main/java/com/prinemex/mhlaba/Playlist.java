/*
 * Holds a playlist's details and its tracks, plus two helpers that make Playlist objects.
 * PlaylistStore writes every field and the four track arrays as one JSON object to an app-private
 * file, reads it back, and records when it was saved. PlaylistExpander builds a playlist whose
 * tracks are its start tracks followed by the tracks passed to expand. Each helper keeps a
 * volatile state that another thread may set to cancelled, and each checks it only at set points
 * in its work.
 */
package com.prinemex.mhlaba;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A playlist. Its tracks are four parallel arrays: the locations in tracks, and the titles,
 * descriptions and types at the same index.
 */
public class Playlist {

    String id;
    String title;
    String creator;
    String info;
    String annotation;
    String image;
    String location;

    /**
     * Start empty, so a new playlist has no tracks and all four arrays line up at length zero.
     */
    String[] tracks = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] types = new String[0];

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, an app-private file holding every field as JSON.
     * new PlaylistStore() loads; new PlaylistStore(playlist) saves.
     */
    public static class PlaylistStore {

        /**
         * PENDING until the first load or save; DONE or FAILED end one, and finish never replaces
         * CANCELLED once it is set.
         */
        public enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop the store while it works.
         */
        volatile StoreState state = StoreState.PENDING;

        /**
         * When the stored copy was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Set by the saving constructor, or by a load that parses; a loading store holds null
         * until then.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Content that is not a playlist leaves the
         * store FAILED without throwing.
         */
        void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory, so filename is a bare
            // name rather than a path.
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // The state is checked after each 8192-byte chunk, so a cancel stops the read at
                // the next chunk boundary; try-with-resources still closes the file.
                while ((count = in.read(buffer)) != -1 && state != StoreState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load keeps whatever playlist the store held and leaves the state
            // CANCELLED.
            if (state == StoreState.CANCELLED) {
                return;
            }
            try {
                // All bytes are gathered before decoding, so a multi-byte UTF-8 character split
                // across two chunks still decodes correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(string(json, "id"), string(json, "title"));
                loaded.creator = string(json, "creator");
                loaded.info = string(json, "info");
                loaded.annotation = string(json, "annotation");
                loaded.image = string(json, "image");
                loaded.location = string(json, "location");
                // getJSONArray throws when a key is missing or is not an array, so a file lacking
                // any of the four arrays, or the timestamp, ends FAILED.
                loaded.tracks = strings(json.getJSONArray("tracks"));
                loaded.titles = strings(json.getJSONArray("titles"));
                loaded.descriptions = strings(json.getJSONArray("descriptions"));
                loaded.types = strings(json.getJSONArray("types"));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed load leaves the earlier
                // playlist in place and never exposes a half-filled one.
                playlist = loaded;
                finish();
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            // Taken before serialising: this value is written into the file, and it becomes the
            // store's timestamp only once the write succeeds.
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // put with a null value drops the key, and string() reads a missing key back as
                // null, so a null field round-trips as null.
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                json.put("location", playlist.location);
                json.put("tracks", new JSONArray(playlist.tracks));
                json.put("titles", new JSONArray(playlist.titles));
                json.put("descriptions", new JSONArray(playlist.descriptions));
                json.put("types", new JSONArray(playlist.types));
                text = json.toString();
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type for any failed save.
                throw new IOException(e);
            }
            // A cancel that arrives during serialising skips the write and leaves any earlier file
            // untouched.
            if (state == StoreState.CANCELLED) {
                return;
            }
            // MODE_PRIVATE replaces the whole file rather than appending, so the file holds only
            // the latest save.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // Not reached when the write throws, so timestamp keeps the time of the last
            // successful save.
            timestamp = now;
            finish();
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Keeps CANCELLED if another thread set it during the work, so a late cancel is still seen
         * by isCancelled.
         */
        private void finish() {
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        boolean isPending() {
            return state == StoreState.PENDING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isLoading() {
            return state == StoreState.LOADING;
        }

        boolean isSaving() {
            return state == StoreState.SAVING;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        boolean hasError() {
            return state == StoreState.FAILED;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true both for a JSON null and for an absent key, so either gives null;
            // optString turns other values into their string form.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                // Checked first because getString on a JSON null element would give the text
                // "null" rather than null.
                values[i] = array.isNull(i) ? null : array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a new playlist from the start tracks followed by the tracks given to expand.
     */
    public static class PlaylistExpander {

        /**
         * Becomes RUNNING on the first expand; build moves it to DONE, and cancel moves it to
         * CANCELLED from any state.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        private final String id;
        private final String title;

        String location;
        String image;
        String creator;
        String info;
        String annotation;

        /**
         * These go before the expanded tracks; set them before calling expand, since expand reads
         * them when it runs.
         */
        String[] startTracks = new String[0];
        String[] startTitles = new String[0];
        String[] startDescriptions = new String[0];
        String[] startTrackTypes = new String[0];

        /**
         * Null until expand runs, so build expects expand to have been called first.
         */
        private String[] tracks;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the given tracks after the start tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so an expand after cancel leaves the state CANCELLED
            // and build still returns null.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Each call rebuilds from the start arrays, replacing an earlier expand rather than
            // adding to it: start tracks a, b with files c, d, e give a, b, c, d, e.
            tracks = concat(startTracks, files);
            this.titles = concat(startTitles, titles);
            this.descriptions = concat(startDescriptions, descriptions);
            types = concat(startTrackTypes, trackTypes);
            return this;
        }

        /**
         * Returns null when cancelled, or when the four arrays differ in length.
         */
        Playlist build() {
            // A mismatch means a track index would lack its own title, description or type; for
            // example, two start tracks plus three files, but two start titles plus two titles,
            // gives five against four.
            if (state == State.CANCELLED || tracks.length != titles.length
                    || tracks.length != descriptions.length || tracks.length != types.length) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.location = location;
            playlist.image = image;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            // The arrays are handed over without copying; a later expand makes fresh arrays, so it
            // does not change a playlist already built.
            playlist.tracks = tracks;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            state = State.DONE;
            return playlist;
        }

        /**
         * Works in any state, so a cancel after build turns DONE into CANCELLED.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String[] concat(String[] first, String[] second) {
            // Always a new array, so neither input is changed.
            String[] all = new String[first.length + second.length];
            System.arraycopy(first, 0, all, 0, first.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }
}
