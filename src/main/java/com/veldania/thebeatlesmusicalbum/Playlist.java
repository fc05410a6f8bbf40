/*
 * Holds an album's tracks in list order together with an order array of list indexes that maps
 * play steps to tracks while shuffle is on. advance and previous turn currentIndex into a step
 * with stepOf, move it, and turn it back with trackAt. PlaylistBuilder collects AudioItems from
 * string arrays, possibly on a worker thread, and build copies them in through add, which grows
 * order by the new index. PlaylistLoader writes every field to a private JSON file and reads it
 * back in two calls, load and then getPlaylist. Its state passes through RUNNING to FINISHED or
 * FAILED unless it has been set to CANCELLED.
 */
package com.veldania.thebeatlesmusicalbum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an album in list order, with a current index and a play order that shuffle
 * changes; saved to and loaded from a JSON file by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is the Next button; AUTOMATIC is the player moving on at the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * One Random is shared by all playlists and used only by shuffle.
     */
    private static final Random random = new Random();

    public String id;
    /** First path segment of the id: the assets folder of the bundled tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public String ownerClass;

    /**
     * Invariant kept by add: order has as many entries as items and holds each list index once.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The shuffled play order: list indexes, each once. */
    private int[] order = new int[0];
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when any track is remote (a url or a stream), so the list goes through the playlist
     * manager instead of being built on the UI thread.
     */
    static boolean isExpandable(Context c, int trackTypesResId, int filesResId) {
        for (String trackType : c.getResources().getStringArray(trackTypesResId)) {
            // The first type that does not parse to ASSET ends the scan with true.
            if (AudioItem.SourceType.parse(trackType) != AudioItem.SourceType.ASSET) {
                return true;
            }
        }
        return false;
    }

    static void reset() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range, such as -1 when there is no current track, gives null rather than
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSelectable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameTrack accepts wins, so duplicates report the earliest
            // index.
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** List index of the track played at the given step. */
    private int trackAt(int step) {
        // In SEQUENTIAL mode the step and the list index are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    private int stepOf(int index) {
        // Linear search. With order {2,0,1}, index 0 is found at step 1. An index that is not
        // found, or any index in SEQUENTIAL mode, is returned unchanged.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int step = 0; step < order.length; step++) {
                if (order[step] == index) {
                    return step;
                }
            }
        }
        return index;
    }

    /**
     * One step back in play order; at the start it wraps unless repeat is off.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Without a current track the step starts at 0, so previous lands on the first track in
        // play order.
        int step = isValidIndex(currentIndex) ? stepOf(currentIndex) - 1 : 0;
        if (step < 0) {
            // With three tracks at step 0: OFF stays at step 0, and either repeat mode wraps to
            // step 2.
            step = (repeatMode == RepeatMode.OFF) ? 0 : items.size() - 1;
        }
        currentIndex = trackAt(step);
    }

    /**
     * One step forward in play order. ONE_TRACK keeps the track unless the advance is MANUAL.
     * Past the last track it wraps, unless repeat is off: then there is no current track (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (!isValidIndex(currentIndex)) {
            // Without a current track, advance starts at the first track in play order.
            currentIndex = trackAt(0);
        } else if (repeatMode != RepeatMode.ONE_TRACK || reason == AdvanceReason.MANUAL) {
            int step = stepOf(currentIndex) + 1;
            if (step < items.size()) {
                currentIndex = trackAt(step);
            } else {
                // Example: three tracks, order {2,0,1}, current 1. Its step is 2, and step 3
                // equals the size, so OFF gives -1 and the repeat modes give order[0], which is 2.
                currentIndex = (repeatMode == RepeatMode.OFF) ? -1 : trackAt(0);
            }
        }
    }

    /**
     * A new random play order; the list order that getItem gives stays.
     */
    public void shuffle() {
        // Fisher–Yates over order only. currentIndex keeps the same track, though that track's
        // step changes.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int k = order[i];
            order[i] = order[j];
            order[j] = k;
        }
    }

    /** The same logical playlist, though maybe another instance. */
    public boolean matches(Playlist other) {
        // Two playlists without an id never match, not even one compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals compares contents, so separate instances with the same play order match.
        return this == other || (other != null && Arrays.equals(order, other.order));
    }

    private void add(AudioItem item) {
        items.add(item);
        // copyOf grows the array by one zero slot, which is then set to the new list index. Until
        // shuffled, order stays {0,1,2,…}.
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    /**
     * Builds a playlist from the album's string arrays; an activity on the UI thread, a playlist
     * manager on its worker thread, where it can be cancelled.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private final String folder;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the state checks may run on another thread than addTracks
         * and build.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // The builder gets no id and no folder, so build sets the folder to "".
            this(null, null);
        }

        public PlaylistBuilder(String id, String folder) {
            this.playlistId = id;
            this.folder = folder;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // The other arrays must be at least as long as files, or indexing throws. The cancel
            // flag is checked before each track.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The playlist, shuffled when its mode says so; null once cancelled.
         */
        public Playlist build() {
            // The state becomes FINISHED even when the build is cancelled and returns null.
            state = PlaylistLoader.LoaderState.FINISHED;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            // For example, the id "abbey/list" gives the folder "abbey", and an id without a slash
            // gives "".
            playlist.folder = (folder != null) ? folder : firstSegment(playlistId);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            // Shuffling comes after all adds, because each add writes the identity index into the
            // new slot.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String firstSegment(String id) {
            int slash = (id != null) ? id.indexOf('/') : -1;
            return (slash >= 0) ? id.substring(0, slash) : "";
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, or loads one: load reads the file and
     * its save time, getPlaylist then gives the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time, ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Moves on to the given state unless cancelled meanwhile. */
        private boolean moveTo(LoaderState next) {
            // Once CANCELLED, no call moves the state on, so a cancel cannot be overwritten by a
            // later FINISHED or FAILED.
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, a malformed one leaves the
         * loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // When cancelled, load returns quietly and json stays null, so getPlaylist then gives
            // null.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            // openFileInput throws FileNotFoundException when the file is missing, and the state
            // stays RUNNING.
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // A cancel stops the read partway. The moveTo calls below then leave CANCELLED in
                // place.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp throws here, so json stays null and the
                // loader ends FAILED.
                timestamp = read.getLong("timestamp");
                json = read;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.folder = json.optString("folder", "");
                loaded.ownerClass = json.optString("ownerClass", null);
                if (json.has("source")) {
                    // valueOf throws IllegalArgumentException for an unknown name, and the catch
                    // below turns it into an IOException.
                    loaded.source = PlaylistSource.valueOf(json.getString("source"));
                }
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null),
                            entry.optString("title", null), entry.optString("description", null),
                            AudioItem.SourceType.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                // A saved order is used only when its length matches the item count; otherwise the
                // identity order built by add stays.
                if (order.length() == loaded.order.length) {
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                }
                // A file without currentIndex loads with no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) {
                // A cancel is reported as InterruptedIOException, so callers can tell it apart
                // from a write failure.
                throw new InterruptedIOException("Cancelled");
            }
            byte[] text;
            try {
                // The save time is taken before the text is built, so it is the time stamped into
                // the file.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                // org.json removes a key that is put with a null value, so a null source or
                // ownerClass is absent from the file. getPlaylist then checks has("source") and
                // reads ownerClass back as null.
                out.put("source", playlist.source != null ? playlist.source.name() : null);
                out.put("ownerClass", playlist.ownerClass);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                out.put("items", items);
                text = out.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist not written", e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                stream.write(text);
            } finally {
                stream.close();
            }
            // FINISHED is reached only after the text is written and the stream closed.
            moveTo(LoaderState.FINISHED);
        }
    }
}
