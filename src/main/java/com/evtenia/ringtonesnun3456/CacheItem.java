package com.evtenia.ringtonesnun3456;

/**
 * One entry of an AudioCacheMap: the state of a URI in the cache and, once downloaded, the
 * absolute path of its file. A pinned entry's file is kept.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    // Saved play position; "restart" sets it back to 0.
    public int progress;

    /** The shared entry for URIs that are not in the cache; it is never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy: changing the copy leaves the original as it is, including the shared
     * empty entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
