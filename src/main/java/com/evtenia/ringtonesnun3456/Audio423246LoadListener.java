package com.evtenia.ringtonesnun3456;

/**********************************************************
 * <p>
 * An implementation of the StreamInfo ResultListener
 * interface, receiving the resolved stream
 * information for the indicated item
 * <p>
 **********************************************************/

final class Audio423246LoadListener implements StreamInfoTask.ResultListener {
    
    final Audio423246 outer;
    final AudioItem item;
    
    Audio423246LoadListener(Audio423246 audio423246enclosing, AudioItem item) {
        outer = audio423246enclosing;
        this.item = item;
    }
    
    @Override
    public final void onLoadResult(ShoutcastInfo result) {
        outer.showTrackInfoDialog(item, result);
    }
    
    @Override
    public final void onLoadError(String url, int resultCode) {
        // The URL is kept only for result codes -3 and -1; other errors are dropped.
        if (resultCode == -3 || resultCode == -1) {
            outer.lastBadStreamUrl = url;
        }
    }
}
