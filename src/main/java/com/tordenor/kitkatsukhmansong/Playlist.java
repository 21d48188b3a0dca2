/*
 * Holds a fixed, ordered list of AudioItems with a current list index. In SHUFFLE mode, next() and
 * previous() walk a separate play order of indexes, translating between the two through position()
 * and trackAt(). PlaylistBuilder gathers tracks from parallel arrays into its own list and fetches
 * each remote M3U entry on a dedicated thread while the caller waits. Its volatile state, changed
 * only under a lock, lets cancel() come from another thread. PlaylistLoader writes a playlist's
 * fields and tracks as JSON to a private file and rebuilds a playlist from it, and open() must
 * succeed before readPlaylist().
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The tracks of one player screen, with the current track and the shuffle and repeat modes. The
 * activities build it at once from their resource arrays (PlaylistBuilder); when an entry is a
 * remote M3U playlist, their playlist manager builds it in the background instead and stores it
 * (PlaylistLoader).
 */
public class Playlist {
    /** The names are stored in preferences, so they must not change. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only ALL_TRACKS changes navigation here: next() and previous() wrap with it, while ONE_TRACK
     * moves just as OFF does.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The builder's path, e.g. "Audio329891/playlist_810461_702461_329891". */
    public String id;
    public String title;
    /** The assets sub-folder of the bundled tracks: the first segment of the id. */
    public String folder;
    public String creator, annotation, info, image, description, category, copyright, link,
            language, source, version, ownerId, ownerName, revision;
    /**
     * Not stored by PlaylistLoader, so a playlist read back from a file starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Never changes after construction; build() and readPlaylist() each pass a new list that only
     * this playlist holds.
     */
    private final List<AudioItem> items;
    /**
     * A list index, not a place in the play order; it starts at 0 for a non-empty list and -1 for
     * an empty one.
     */
    private int currentIndex;
    /** The track indexes in the order SHUFFLE plays them; null until shuffle() makes one. */
    private List<Integer> playOrder;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The folder is the id up to the first slash, so "A/B/C" gives "A"; an id with no slash is
        // used whole, and a null id leaves folder null.
        if (id != null) {
            int slash = id.indexOf('/');
            folder = slash >= 0 ? id.substring(0, slash) : id;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: getCurrentItem() gives null for an index outside the list, and with -1 the
     * next call to next() moves to the first place.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when not found. */
    public int indexOf(AudioItem item) {
        // Matches by isSameAs, not equals, and returns the first of any duplicates.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** -1 when not found. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals is null-safe, so a null uri finds the first item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in the play order; from the first it wraps to the
     * last when all tracks repeat. Returns false when it did not move.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // A position below 0 means the current track is not in the play order, for example index
        // -1; previous() then moves to the first place.
        int position = position();
        // In SHUFFLE with order [2, 0, 1] and track 0 current, the place is 1, so the move goes to
        // track 2.
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        // From the first place of a SEQUENTIAL list of 3 tracks, ALL_TRACKS moves to index 2,
        // while OFF or ONE_TRACK returns false and stays put.
        if (repeatMode == RepeatMode.ALL_TRACKS || position < 0) {
            currentIndex = trackAt(position < 0 ? 0 : items.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track after the current one in the play order; from the last it wraps to the
     * first when all tracks repeat. Returns false when it did not move.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        int position = position();
        // From place -1 this moves to place 0, so the first next() on a list without a current
        // track starts it; at the last place only ALL_TRACKS wraps to place 0.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /** The current track's place in the play order; a SHUFFLE playlist gets its order here. */
    private int position() {
        // In SEQUENTIAL mode list indexes serve directly as places.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        // The order is made on the first move in SHUFFLE mode and kept until shuffle() runs again,
        // including across a switch to SEQUENTIAL and back.
        if (playOrder == null)
            shuffle();
        // indexOf gives -1 when currentIndex is -1.
        return playOrder.indexOf(currentIndex);
    }

    /** The index of the track at the place in the play order. */
    private int trackAt(int position) {
        // next() and previous() always call position() first, which guarantees that playOrder
        // exists in SHUFFLE mode.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /**
     * Makes a new random play order, which next() and previous() follow in SHUFFLE mode. The
     * tracks keep their list order, so the current track stays current.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // Uses the default random source; order holds one entry per track, so its size equals
        // size().
        Collections.shuffle(order);
        playOrder = order;
    }

    /** The same tracks in the same list order, and the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Objects.equals lets two never-shuffled playlists match, but a shuffled one never matches
        // an unshuffled copy of the same tracks.
        if (other == null || other.items.size() != items.size()
                || !Objects.equals(playOrder, other.playOrder))
            return false;
        // Compares element by element in list order, so the same tracks with two swapped give
        // false.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same playlist id (possibly another build of it). */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals also treats two null ids as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** Called before playlists are compared; nothing needs preparing. */
    public static void prepareComparison() {
    }

    /**
     * True when one of the entries is a remote playlist, which the playlist manager must fetch
     * and expand in the background.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array, so an entry that lacks a matching file or type is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isExpandableEntry(types[i], files[i]))
                return true;
        }
        return false;
    }

    private static boolean isExpandableEntry(String type, String file) {
        return TrackType.fromString(type) == TrackType.PLAYLIST
                && (file.startsWith("http://") || file.startsWith("https://"));
    }

    /**
     * Builds a playlist from the four track arrays; the calling thread waits for the entries of
     * remote M3U playlists. cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist's id. */
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String creator, annotation, info, image, description, category, copyright, link,
                language, source, version, ownerId, ownerName;

        /**
         * Collects across addTracks calls, so a second call after DONE appends to the tracks of
         * the first.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so the is-methods can read it without the lock; changes go through synchronized
         * code so that cancel() and finish() do not overwrite each other.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * The fetch in progress, published so that cancel() on another thread can reach it; null
         * between fetches.
         */
        private volatile FutureTask<List<AudioItem>> fetch;

        /**
         * Ignores the context; path and title start null, so a built playlist has a null id and
         * folder unless they are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Reads the four string-arrays and adds their tracks. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions,
                                         int types) {
            // The four resource ids must name string-arrays ordered so that index i describes the
            // same track in each.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Adds one track per index; a remote playlist entry is replaced by the entries its M3U
         * file lists.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            synchronized (this) {
                // Only a PENDING or DONE builder starts; one already running on another thread,
                // cancelled or failed returns at once with nothing added.
                if (state != PlaylistLoader.State.PENDING && state != PlaylistLoader.State.DONE)
                    return this;
                state = PlaylistLoader.State.RUNNING;
            }
            try {
                // Indexed by files, so titles, descriptions and types must be at least as long;
                // cancellation is checked between entries.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (isExpandableEntry(types[i], files[i]))
                        addM3uEntries(files[i], titles[i], descriptions[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                TrackType.fromString(types[i])));
                }
            } catch (IOException e) {
                // A failed M3U fetch ends the whole build: FAILED is set and the following
                // finish(DONE) leaves it, so build() returns null, although tracks added earlier
                // stay in items.
                e.printStackTrace();
                finish(PlaylistLoader.State.FAILED);
            }
            // Has no effect when cancel() or the catch above has already moved the state off
            // RUNNING.
            finish(PlaylistLoader.State.DONE);
            return this;
        }

        /** Ends a running build; a cancel or failure stays. */
        private synchronized void finish(PlaylistLoader.State end) {
            // Synchronized with cancel(), so a cancel that arrives while the build ends keeps
            // CANCELLED.
            if (state == PlaylistLoader.State.RUNNING)
                state = end;
        }

        /**
         * Waits for the M3U file's entries. The download runs on a thread of its own, since a
         * blocked socket read does not end on request; cancel() ends the wait at once.
         */
        private void addM3uEntries(final String url, final String title, final String description)
                throws IOException {
            FutureTask<List<AudioItem>> task = new FutureTask<>(new Callable<List<AudioItem>>() {
                @Override
                public List<AudioItem> call() throws IOException {
                    return readM3u(url, title, description);
                }
            });
            // Published before the check below, so no cancel is missed: one made before the check
            // is seen by isCancelled(), and one made after it finds this task and cancels it.
            fetch = task;
            if (isCancelled())
                return;
            Thread thread = new Thread(task, "M3U " + url);
            // A daemon thread, so an abandoned fetch stuck in a read does not hold back JVM exit.
            thread.setDaemon(true);
            thread.start();
            try {
                // get() throws CancellationException as soon as cancel() cancels the task, even
                // while the fetch thread is still blocked; nothing is added then.
                items.addAll(task.get());
            } catch (CancellationException | InterruptedException e) {
                // cancelled
            } catch (ExecutionException e) {
                // Unwraps the fetch's failure: an IOException is rethrown as it is, and anything
                // else is wrapped in one.
                throw e.getCause() instanceof IOException ? (IOException) e.getCause()
                        : new IOException(e.getCause());
            } finally {
                // Cleared so that a later cancel() does not act on a finished fetch.
                fetch = null;
            }
        }

        /** One FILE entry per uri line; an #EXTINF line before it gives its title. */
        private static List<AudioItem> readM3u(String url, String title, String description)
                throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            try {
                // A status other than 200 fails the fetch, and with it the whole build.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, so "#EXTINF:120,Song" gives
                        // "Song"; with no comma the entry falls back to the playlist entry's
                        // title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line is resolved against the M3U address, so song.mp3 lands
                        // beside the M3U file; an absolute line stays as it is.
                        String entryUri = new URL(new URL(url), line).toString();
                        entries.add(new AudioItem(entryUri,
                                TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                                TrackType.FILE));
                        // Reset so that an #EXTINF title applies only to the next uri.
                        entryTitle = null;
                    }
                }
            } finally {
                http.disconnect();
            }
            return entries;
        }

        /** The playlist, or null when the build failed or was cancelled. */
        public Playlist build() {
            // A PENDING or still-running builder is not refused: it builds from the tracks
            // gathered so far, which gives an empty playlist when addTracks never ran.
            if (isCancelled() || hasFailed())
                return null;
            // Copied so later addTracks calls do not change this playlist; the constructor derives
            // folder from path and sets the current index to 0.
            Playlist playlist = new Playlist(path, title, new ArrayList<>(items));
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.description = description;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.link = link;
            playlist.language = language;
            playlist.source = source;
            playlist.version = version;
            playlist.ownerId = ownerId;
            playlist.ownerName = ownerName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops the build, also the wait for an M3U file. */
        public void cancel() {
            synchronized (this) {
                // Set unconditionally, so a cancel is final: later addTracks calls return at once
                // and build() returns null.
                state = PlaylistLoader.State.CANCELLED;
            }
            FutureTask<List<AudioItem>> task = fetch;
            // cancel(true) interrupts the fetch thread and makes the waiting get() end at once.
            if (task != null)
                task.cancel(true);
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        private boolean hasFailed() {
            return state == PlaylistLoader.State.FAILED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /**
     * Stores a playlist as JSON in a private file of the app, with the time of the save, and
     * reads it back: open() reads the file, readPlaylist() makes the playlist of it.
     */
    public static class PlaylistLoader {
        /**
         * Shared with PlaylistBuilder: PENDING before any work, RUNNING during it, then DONE,
         * FAILED or CANCELLED.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile State state = State.PENDING;
        /** When the stored playlist was written, in ms. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file from the last open(); null before that or after bad JSON, and
         * readPlaylist() works from it.
         */
        private JSONObject data;

        /**
         * A loader without a playlist can open and read a file, but write() needs a playlist.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String file) throws IOException {
            // A loader cancelled before open() reads nothing and keeps CANCELLED.
            if (isCancelled())
                return;
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Errors from openFileInput and from reading propagate to the caller.
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel seen between chunks leaves data unchanged and the state CANCELLED.
                    if (isCancelled())
                        return;
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp is rejected like malformed JSON: data becomes null and the
                // state FAILED.
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
                data = null;
                // The checks keep a cancel made in the meantime from being replaced by FAILED or
                // DONE.
                if (!isCancelled())
                    state = State.FAILED;
                return;
            }
            if (!isCancelled())
                state = State.DONE;
        }

        /** The playlist of the data that open() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Requires a successful open(); without one, or after bad JSON, this throws.
            if (data == null)
                throw new IOException("no playlist data read");
            try {
                JSONArray tracks = data.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"),
                            TrackType.valueOf(track.getString("type")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(string(data, "id"), string(data, "title"), items);
                // The stored folder replaces the one the constructor derived from the id.
                result.folder = string(data, "folder");
                result.creator = string(data, "creator");
                result.annotation = string(data, "annotation");
                result.info = string(data, "info");
                result.image = string(data, "image");
                result.description = string(data, "description");
                result.category = string(data, "category");
                result.copyright = string(data, "copyright");
                result.link = string(data, "link");
                result.language = string(data, "language");
                result.source = string(data, "source");
                result.version = string(data, "version");
                result.ownerId = string(data, "ownerId");
                result.ownerName = string(data, "ownerName");
                result.revision = string(data, "revision");
                // An unknown mode name throws IllegalArgumentException, which the catch below
                // turns into IOException, as it does for bad JSON.
                result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                // The play order and current index are not stored: a playlist read back starts at
                // index 0, or -1 when empty, and a SHUFFLE playlist gets a fresh order on its
                // first move.
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist data", e);
            }
        }

        /** Writes the playlist with the time now, whatever the state. */
        public void write(Context context, String file) throws IOException {
            // Needs a loader made with a playlist.
            state = State.RUNNING;
            long now = System.currentTimeMillis();
            String json;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", now);
                // org.json drops a key put with a null value, and string() reads a missing key
                // back as null, so null fields survive the round trip.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("creator", playlist.creator);
                out.put("annotation", playlist.annotation);
                out.put("info", playlist.info);
                out.put("image", playlist.image);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("copyright", playlist.copyright);
                out.put("link", playlist.link);
                out.put("language", playlist.language);
                out.put("source", playlist.source);
                out.put("version", playlist.version);
                out.put("ownerId", playlist.ownerId);
                out.put("ownerName", playlist.ownerName);
                out.put("revision", playlist.revision);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // Indented by 2 spaces per level; open() accepts any valid JSON layout.
                json = out.toString(2);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("playlist not writable as JSON", e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (FileOutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                stream.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Set only after the bytes were written, so the timestamp matches the saved file.
            timestamp = now;
            state = State.DONE;
        }

        private static String string(JSONObject object, String key) {
            // isNull covers both a missing key and JSON null; any other value comes back as a
            // string, so a number 5 gives "5".
            return object.isNull(key) ? null : object.optString(key);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
