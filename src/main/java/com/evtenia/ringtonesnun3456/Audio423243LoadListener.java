package com.evtenia.ringtonesnun3456;

/**
 * Forwards a loaded stream info to the activity, and on error keeps only the HTML from response
 * codes -1 and -3 for later use.
 */
final class Audio423243LoadListener implements ShoutcastInfoLoader.LoadListener {

    final Audio423243 audio;
    final AudioItem item;

    Audio423243LoadListener(Audio423243 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        audio.access$3300(audio, item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case -3:
            // Only codes -3 and -1 store the HTML; every other code is ignored and leaves
            // lastBadHtml unchanged.
            case -1: {
                audio.lastBadHtml = html;
                return;
            }
            default: return;
        }

    }
}
