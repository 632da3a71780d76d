package com.evtenia.ringtonesnun3456;

/**
 * Forwards a loaded stream info to the activity, and on error keeps only the URL from response
 * codes ERROR_NOT_STATUS_PAGE and ERROR_NO_SERVER for later use.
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
    public final void onLoadError(String url, int responseCode) {
        switch (responseCode) {
            case StreamInfoTask.ERROR_NO_SERVER:
            // Only these two codes store the URL; every other code is ignored and leaves
            // lastBadStreamUrl unchanged.
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE: {
                audio.lastBadStreamUrl = url;
                return;
            }
            default: return;
        }

    }
}
