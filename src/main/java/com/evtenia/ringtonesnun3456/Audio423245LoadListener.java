package com.evtenia.ringtonesnun3456;

/**
 * Forwards a loaded stream info to the activity; on error only codes -1 and -3 keep the stream URL.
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
            case -3:
            // Every code other than -3 and -1 is ignored, so lastBadStreamUrl keeps its old value.
            case -1: {
                audio.lastBadStreamUrl = url;
                return;
            }
            default: return;
        }

    }
}
