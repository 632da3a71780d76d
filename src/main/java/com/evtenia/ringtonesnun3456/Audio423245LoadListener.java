package com.evtenia.ringtonesnun3456;

/**
 * Forwards a loaded stream info to the activity; on error only a missing server or a page that is
 * no status page keeps the stream URL.
 */
final class Audio423245LoadListener implements StreamInfoTask.ResultListener {

    final Audio423245 audio;
    final AudioItem item;

    Audio423245LoadListener(Audio423245 audio, AudioItem item) {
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
            // Every other code is ignored, so lastBadStreamUrl keeps its old value.
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE: {
                audio.lastBadStreamUrl = url;
                return;
            }
            default: return;
        }

    }
}
