package com.evtenia.ringtonesnun3456;

/**
 * Marks the audio cache's service API (AudioCacheService); it declares no members of its own.
 */
public interface AudioCacheApi {
}
