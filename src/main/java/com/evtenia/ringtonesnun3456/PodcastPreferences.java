package com.evtenia.ringtonesnun3456;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {
    /** Remote tracks are always streamed: the app has no other mode. */
    public static PlaybackMode getPlaybackMode(Context context) {
        // Callers get the same mode whatever context they pass.
        return PlaybackMode.STREAM;
    }
}
