package com.elvovex.gudang_lagu_dangdut_lawas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. The playlist managers keep it as a JSON file in the app's private files.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String coverImage;
    public String genre;
    public String sourcePath;
    /** When the playlist was made, in milliseconds; the managers' age checks use it. */
    public long timestamp = System.currentTimeMillis();
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist file ({@link #PlaylistLoader()}) or writes one
     * ({@link #PlaylistLoader(Playlist)}).
     */
    public static class PlaylistLoader {
        public enum LoadCancelReason {
            NONE,
            CANCELLED
        }

        /**
         * state goes PENDING, RUNNING, DONE. A successful readHeader leaves it RUNNING until
         * readPlaylist ends.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        /** Set from another thread to stop reading. */
        public volatile LoadCancelReason cancelReason = LoadCancelReason.NONE;
        /** The timestamp stored in the file, set by {@link #readHeader}. */
        public long timestamp;

        private volatile int state = PENDING;
        private boolean failed;
        private JSONObject json;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that is not a playlist makes
         * {@link #hasFailed()} true.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read
         */
        public void readHeader(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                json = new JSONObject(AudioCacheLoader.readFile(context, filename));
                // Read only as a check. A file with no tracks array or no timestamp throws here
                // and counts as failed, not as an IOException.
                json.getJSONArray("tracks");
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
                state = DONE;
            }
        }

        /**
         * Returns the playlist whose header {@link #readHeader} read, or null once cancelled.
         */
        public Playlist readPlaylist(Context context) {
            // Call this only after a readHeader that did not fail, because json is set there.
            Playlist read = new Playlist();
            // A missing key reads back as null, which matches save leaving null fields out.
            read.id = json.optString("id", null);
            read.name = json.optString("name", null);
            read.title = json.optString("title", null);
            read.subtitle = json.optString("subtitle", null);
            read.description = json.optString("description", null);
            read.author = json.optString("author", null);
            read.coverImage = json.optString("coverImage", null);
            read.genre = json.optString("genre", null);
            read.sourcePath = json.optString("sourcePath", null);
            // Keeps the file's timestamp rather than the time of reading, so age checks see when
            // the playlist was made.
            read.timestamp = timestamp;
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                // Checked once per track, so a cancel stops a long list part way and nothing
                // partial is returned.
                if (isCancelled()) {
                    state = DONE;
                    return null;
                }
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title", null);
                item.location = track.optString("location", null);
                item.description = track.optString("description", null);
                item.type = track.optString("type", null);
                read.tracks.add(item);
            }
            state = DONE;
            return read;
        }

        /**
         * Writes the playlist given to the constructor, with its timestamp, to the file.
         */
        public void save(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                JSONObject out = new JSONObject();
                // JSONObject.put with a null value removes the key, so unset fields are absent
                // from the file.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("subtitle", playlist.subtitle);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("coverImage", playlist.coverImage);
                out.put("genre", playlist.genre);
                out.put("sourcePath", playlist.sourcePath);
                out.put("timestamp", playlist.timestamp);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("location", item.location);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // JSON errors come out as IOException, the same type as write failures.
                throw new IOException(e);
            } finally {
                // The state becomes DONE even when saving fails, so isRunning turns false either
                // way.
                state = DONE;
            }
        }

        public boolean isCancelled() {
            return cancelReason == LoadCancelReason.CANCELLED;
        }

        /** True when the file read is not a playlist. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }
    }

    /**
     * Builds the tracks of a playlist from parallel arrays of track data.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String title;
        public String subtitle;
        public String description;
        public String author;
        public String coverImage;
        public String genre;
        public String sourcePath;
        public long timestamp = System.currentTimeMillis();

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files, with the entries of the other arrays at the same
         * index, until cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The expander is marked started at once, so isPending turns false even when no track
            // is added.
            started = true;
            // Every other array needs at least as many entries as files, or this throws. A cancel
            // stops the loop and keeps the tracks added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.location = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                tracks.add(item);
            }
            return this;
        }

        /**
         * Copies the tracks added so far, also after a cancel. Calling it ends isRunning.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.genre = genre;
            playlist.sourcePath = sourcePath;
            playlist.timestamp = timestamp;
            playlist.tracks.addAll(tracks);
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // True from the first addTracks until build, including after a cancel.
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }
    }
}
