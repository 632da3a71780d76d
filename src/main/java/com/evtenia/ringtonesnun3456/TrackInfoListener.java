package com.evtenia.ringtonesnun3456;

/**
 * Receives the tags an AssetInfoTask or PageInfoTask read, on the main thread.
 */
public interface TrackInfoListener {

    /** trackInfo is null when the track has no tags or could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
