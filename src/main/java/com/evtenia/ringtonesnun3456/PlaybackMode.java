package com.evtenia.ringtonesnun3456;

/** How the player gets a remote track: streamed while it plays. */
public enum PlaybackMode {
    /**
     * The single constant, so any switch on this enum has one case.
     */
    STREAM
}
