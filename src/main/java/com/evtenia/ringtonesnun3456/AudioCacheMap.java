package com.evtenia.ringtonesnun3456;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entries keyed by URI. Maps are shared through a static table and read by the saver
 * on its own thread, so every access is synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /**
     * One shared instance with no delete callback, so anything written to it is seen by every
     * user.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY_NAME = "audio_cache";

    /**
     * Both listeners are read once into a local outside the lock, so a change between the null
     * check and the call cannot lead to a null call.
     */
    volatile DeleteCallback deleteCallback;
    volatile StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The URI has a kept (pinned) file. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A pinned entry with a null or empty path does not count as cached.
        return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown URI. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            // entry() creates a missing entry, so setting the status of an unknown URI adds that
            // URI. setProgress and setFilePath do the same.
            entry(fromUri).state = status;
        }
        // The listener runs after the lock is released, so other threads are not blocked while it
        // runs.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /** Unpinning an entry deletes its file, and the outcome goes to the DeleteCallback. */
    public void setPinned(String fromUri, boolean pinned) {
        String unpinnedPath = null;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            // Only a change from pinned to unpinned deletes a file. Pinning, or unpinning an entry
            // that is already unpinned, leaves files alone. The path stays in the entry after
            // deletion.
            if (item.pinned && !pinned) {
                unpinnedPath = item.filePath;
            }
            item.pinned = pinned;
        }
        if (unpinnedPath != null && unpinnedPath.length() > 0) {
            File file = new File(unpinnedPath);
            // When the file is missing, nothing is deleted and the callback is not called. deleted
            // is false when File.delete fails.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(fromUri, unpinnedPath, deleted);
                }
            }
        }
    }

    /** The entry's absolute file path, "" when it has none. */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String fromUri, String filePath) {
        entry(fromUri).filePath = filePath;
    }

    /** A file in the cache directory named from the URI's hash and its last path segment. */
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // getLastPathSegment returns null for a URI without path segments, and "audio" is used
        // instead.
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hash becomes 8 lowercase hex digits, and other characters become "_". For example,
        // hashCode -1 with segment "a b.mp3" gives "ffffffff_a_b.mp3".
        name = String.format("%08x_%s", fromUri.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(CachePolicy.getStorageRoot(), DIRECTORY_NAME).getAbsolutePath();
    }

    /** Folds the other map's entries into this one; on the same URI the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under the other map's lock and added under this one, so the two locks
        // are never held together, even when two maps merge into each other at once.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll replaces whole entries. No status listener or delete callback fires for
            // merged entries.
            items.putAll(copies);
        }
    }

    /** Writes the entries to the given file. */
    void save(File file) throws IOException {
        // Format: an int count, then for each entry the key, the state name, pinned, the path (""
        // for null) and progress. load must read them in this order. writeUTF rejects strings over
        // 65535 encoded bytes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // The count and entries are written under the lock, so a concurrent change cannot make
            // them disagree.
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.pinned);
                    out.writeUTF(item.filePath != null ? item.filePath : "");
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less gives an empty map. A repeated key keeps its last values,
            // and a path saved as null loads as "".
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readUTF());
                // valueOf throws IllegalArgumentException for an unknown state name, and it is
                // rethrown as IOException. A truncated file fails with EOFException, which is an
                // IOException too.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file: " + file, e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Callers must hold the lock. A missing entry is created on first use.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }
}
