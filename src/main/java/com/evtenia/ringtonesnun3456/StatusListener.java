package com.evtenia.ringtonesnun3456;

/**
 * Told of every status that an AudioCacheMap entry is given.
 */
public interface StatusListener {
    /**
     * status is the new state just given to the entry for fromUri.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
