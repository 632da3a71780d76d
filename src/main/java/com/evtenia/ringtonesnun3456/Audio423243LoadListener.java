package com.evtenia.ringtonesnun3456;

/**
 * Forwards a loaded stream info to the activity, and on error keeps only the HTML from response
 * codes -1 and -3 for later use.
 */
final class Audio423243LoadListener implements StreamInfoTask.ResultListener {

    final Audio423243 audio;
    final AudioItem item;

    Audio423243LoadListener(Audio423243 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadResult(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String html, int responseCode) {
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
