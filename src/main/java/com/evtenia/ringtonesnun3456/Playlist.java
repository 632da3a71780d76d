/*
 * Keeps a list of AudioItems, the index of the current one (-1 for none) and a permutation of
 * indexes that sets the play order in SHUFFLE mode; previous() and advance() turn the current
 * index into a position in that order, step, and turn it back with orderAt and positionOf. The
 * permutation is used only while its length equals the item count; otherwise play order is list
 * order. Three nested classes create instances: PlaylistBuilder from a screen's resource arrays,
 * PlaylistExpander from arrays plus URL prefix and suffix with a cancel flag checked during the
 * build, and PlaylistLoader, which writes a playlist to an app-private JSON file and reads one
 * back.
 */
package com.evtenia.ringtonesnun3456;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with its play order, current track and modes. Indexes are positions
 * in the list as shown; the shuffle order only decides which index comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The asset sub-folder holding the playlist's asset tracks. */
    public String folder;
    public String id;
    public String title;
    public String urlPrefix, urlSuffix, imageUrlPrefix, imageUrlSuffix;

    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode; lists that share it are one list to the player. */
    private int[] order;
    /**
     * -1 means no current track; every setter maps an invalid index to -1.
     */
    private int current = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity permutation, so play position i is index i until shuffle() draws
        // another.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** The comparisons need no preparation. */
    public static void beginCompare() {
    }

    /** True when any entry of the arrays is not a bundled asset, so the list goes through the manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // The count comes from the files array; a types array that is shorter passes null to
        // Source.parse for the missing entries.
        int count = res.getStringArray(filesArrayRes).length;
        for (int i = 0; i < count; i++) {
            if (AudioItem.Source.parse(i < types.length ? types[i] : null) != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist, as told by its id. */
    public boolean sameAs(Playlist other) {
        // Two different instances with null ids never count as the same playlist.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same instance, or the same id with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // Ids must match and lengths must agree before the items are compared pair by pair.
        if (!sameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both lists share one shuffle order. */
    public boolean isSameList(Playlist other) {
        // Compares array references, not contents; shuffle() always assigns a fresh array, so
        // after it runs this list no longer shares an order with any other.
        return other != null && other.order == order;
    }

    public int size() {
        return items.size();
    }

    /** Draws a new play order. */
    public void shuffle() {
        // Builds the list 0..n-1 and permutes it; current is left as it is, so the current track
        // stays current and positionOf finds its new place in the order.
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list, new Random());
        int[] newOrder = new int[list.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = list.get(i);
        }
        order = newOrder;
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes become -1 rather than throwing.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity is checked first, then item equality by isSameAs.
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while current is -1.
        return index != -1 && index == current;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Steps back in play order, from the first track to the last. */
    public void previous() {
        int n = items.size();
        if (n > 0) {
            // Adding n keeps the left operand non-negative before %; with n=4 in SEQUENTIAL mode
            // and current=0, (0+4-1)%4 = 3, the last track. With current=-1, positionOf gives 0,
            // so the result is also the last track in play order.
            current = orderAt((positionOf(current) + n - 1) % n);
        }
    }

    /**
     * Steps on in play order, from the last track back to the first; false when it wrapped round
     * (or the list is empty), which ends the list when repeat is off.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // With no current track, the first position in play order is chosen.
        int next = current == -1 ? 0 : positionOf(current) + 1;
        current = orderAt(next % n);
        // With n=3 in SEQUENTIAL mode and current=2, next=3, current becomes orderAt(0)=0 and the
        // result is false; from current=1, next=2 and the result is true.
        return next < n;
    }

    private int orderAt(int position) {
        // When the order's length no longer matches the item count, the position is used as the
        // index, as in SEQUENTIAL mode.
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size() ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            // An index not found in the order, such as -1, is treated as position 0.
            return 0;
        }
        return index < 0 ? 0 : index;
    }

    /** Builds the items from the four arrays; a remote entry's uri is prefix + file + suffix. */
    static List<AudioItem> buildItems(String prefix, String suffix, String[] files, String[] titles,
            String[] descriptions, String[] types, PlaylistExpander expander) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            // Checked before each entry, so a cancelled expander gets a list shorter than files.
            if (expander != null && expander.isCancelled()) {
                break;
            }
            AudioItem.Source source = AudioItem.Source.parse(at(types, i));
            // ASSET entries keep the bare file name; null prefix or suffix counts as empty, so
            // prefix "p/", file "x" and suffix ".mp3" give "p/x.mp3".
            String uri = source == AudioItem.Source.ASSET ? files[i]
                    : (prefix != null ? prefix : "") + files[i] + (suffix != null ? suffix : "");
            list.add(new AudioItem(uri, at(titles, i), at(descriptions, i), source));
        }
        return list;
    }

    private static String at(String[] values, int i) {
        // Null or too-short arrays give null for that entry instead of throwing.
        return values != null && i < values.length ? values[i] : null;
    }

    /** A screen's playlist built from its resources (or empty, to be expanded by its manager). */
    public static class PlaylistBuilder {
        public String storageKey;
        public ExpandMode expandMode;
        /**
         * Fields left null keep the Playlist defaults in build().
         */
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String playlistId;
        private List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // Remote entries get no prefix or suffix here, so their uri is the bare file name.
            items = buildItems(null, null, res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types), null);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items);
            // storageKey becomes the playlist's asset folder.
            playlist.folder = storageKey;
            playlist.id = playlistId;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // The shuffle happens after the mode is copied, so a SHUFFLE builder yields a drawn
            // order from the start.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Builds a playlist from a screen's four track arrays; cancel() may be called from any thread. */
    public static class PlaylistExpander {
        public String urlPrefix, urlSuffix, imageUrlPrefix, imageUrlSuffix;
        public String folder;
        private final String id;
        private final String title;
        /**
         * Volatile so that a thread polling the flags sees writes made by the thread running
         * expand() or calling cancel().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Passing this lets buildItems stop between entries once cancel() is called.
                List<AudioItem> list = buildItems(urlPrefix, urlSuffix, files, titles, descriptions, types, this);
                // A cancel arriving during the build leaves playlist unset.
                if (!cancelled) {
                    playlist = new Playlist(list);
                    playlist.id = id;
                    playlist.title = title;
                    playlist.folder = folder;
                    playlist.urlPrefix = urlPrefix;
                    playlist.urlSuffix = urlSuffix;
                    playlist.imageUrlPrefix = imageUrlPrefix;
                    playlist.imageUrlSuffix = imageUrlSuffix;
                }
            } finally {
                // In finally so that running is cleared even when building throws.
                running = false;
            }
            return this;
        }

        /** The expanded playlist; null before expand() or after a cancel. */
        public Playlist getPlaylist() {
            // A cancel after a finished expand() also hides the built playlist.
            return cancelled ? null : playlist;
        }

        /** expand() has been called. */
        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** Saves a playlist to the app's files as JSON with its save time, and loads it back. */
    public static class PlaylistLoader {
        /**
         * CANCELLED is set from outside the load/save methods; they only read it.
         */
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel a load or save. */
        public volatile LoadState state = LoadState.IDLE;
        /** Save time of the playlist, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, bad content ends FAILED. */
        public void load(Context context, String file) throws IOException {
            // Overwrites any earlier state, including CANCELLED.
            state = LoadState.LOADING;
            String text;
            InputStream in = context.openFileInput(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops at end of stream, on a read of 0 bytes, or as soon as a cancel is seen
                // between reads.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // A cancelled load returns without parsing, leaving playlist and timestamp as they
            // were.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // getJSONArray and getString throw JSONException for missing keys; valueOf throws
                // IllegalArgumentException for unknown names; both end in FAILED below.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // optString with a null fallback gives null for keys that save() left out
                    // because their values were null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    list.add(item);
                }
                Playlist p = new Playlist(list);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved play order is not stored, so a SHUFFLE playlist gets a newly drawn
                // order, and the current index starts at -1.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
                // Read before playlist is replaced; a failure before this line keeps both old
                // values.
                timestamp = json.getLong("timestamp");
                playlist = p;
                // A cancel that arrives while parsing keeps CANCELLED, although playlist has
                // already been replaced.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            state = LoadState.SAVING;
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put with a null value stores no key, so null fields are absent
                    // from the file.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year)
                            .put("source", item.source.name()));
                }
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", array).toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // FAILED is set before the JSON error is wrapped, so callers see both the state
                // and the exception.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A cancel during the write keeps CANCELLED even though the file was written.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
