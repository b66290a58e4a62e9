/*
 * Playlist is a plain holder of a playlist's fields. PlaylistFile writes and reads it as one JSON
 * object with timestamp, id, title, four optional texts and a tracks array of url, title,
 * description and trackType, and load reads back the same keys save writes. PlaylistFile and
 * PlaylistExpander each keep a volatile state that their loops check between steps, so a CANCELLED
 * set from another thread stops the work early.
 */
package com.valralin.mbts;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. PlaylistFile stores one in the app's private
 * files as JSON; PlaylistExpander builds one from a template and resource arrays.
 */
final class Playlist {
    final String id;
    final String title;
    /**
     * These default to "" so a playlist built here never writes a null text field.
     */
    String description = "";
    String creator = "";
    String category = "";
    String artwork = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    static final class PlaylistFile {
        enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED written by another thread is seen by the read loop in load.
         */
        volatile FileState state = FileState.IDLE;
        /**
         * Milliseconds since the epoch: set on each save, or read back from the file by load.
         */
        long timestamp;
        /**
         * Stays null after the no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }

        // Throws FileNotFoundException when no playlist was saved under this name.
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int length;
                // The loop also stops when the state becomes CANCELLED between reads.
                while ((length = in.read(buffer)) != -1 && state != FileState.CANCELLED) {
                    bytes.write(buffer, 0, length);
                }
            } catch (IOException ex) {
                state = FileState.FAILED;
                throw ex;
            }
            // A cancelled load returns without parsing, keeping the previous playlist and leaving
            // the state CANCELLED.
            if (state == FileState.CANCELLED) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, id, title, tracks and each track's four keys are required; a missing
                // one throws JSONException. The other texts fall back to "" through optString.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("title"));
                playlist.description = json.optString("description");
                playlist.creator = json.optString("creator");
                playlist.category = json.optString("category");
                playlist.artwork = json.optString("artwork");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.getString("url"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                state = FileState.LOADED;
            } catch (JSONException ex) {
                state = FileState.FAILED;
                // Wrapped so callers handle a single exception type, with the state already
                // FAILED.
                throw new IOException(ex);
            }
        }

        /**
         * Returns the last loaded playlist or the one given to the constructor; null if neither.
         */
        Playlist readPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = new JSONObject();
                // Refreshed on every save, so the in-memory timestamp always matches the one just
                // written.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("creator", playlist.creator);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // Written as UTF-8 to match the decoding in load.
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.SAVED;
            } catch (JSONException ex) {
                // Both failure paths mark FAILED before rethrowing, and JSON errors are wrapped in
                // IOException like in load.
                state = FileState.FAILED;
                throw new IOException(ex);
            } catch (IOException ex) {
                state = FileState.FAILED;
                throw ex;
            }
        }
    }

    static final class PlaylistExpander {
        private enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

        private final String id;
        private final String title;
        /**
         * These start null and are set by the caller before toPlaylist; saving a null value makes
         * JSONObject.put drop the key, and load's optString then reads it back as "".
         */
        public String description;
        public String creator;
        public String category;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so cancel() from another thread is seen by the loop in expand.
         */
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        // One track per file; a missing title, description or type is left blank.
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to EXPANDING; tracks accumulate across calls, so expanding twice
            // lists every file twice.
            if (state == State.PENDING) {
                state = State.EXPANDING;
            }
            // Cancellation is checked before each item; with 3 files and 2 titles, the third
            // track's title is "".
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            }
            // A cancelled expansion keeps state CANCELLED along with the tracks added before the
            // cancel.
            if (state != State.CANCELLED) {
                state = State.EXPANDED;
            }
            return this;
        }

        private static String itemAt(String[] values, int index) {
            // For example, index 2 of a two-element array gives "".
            return index < values.length ? values[index] : "";
        }

        Playlist toPlaylist() {
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.creator = creator;
            playlist.category = category;
            playlist.artwork = artwork;
            // Copied into the new playlist's own list, so a later expand does not change a
            // playlist already returned.
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
