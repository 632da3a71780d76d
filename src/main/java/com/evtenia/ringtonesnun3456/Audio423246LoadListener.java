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
        // Results are passed on unchanged with the item this listener was created for.
        outer.showTrackInfoDialog(item, result);
    }
    
    @Override
    public final void onLoadError(String url, int resultCode) {
        // The URL is kept only for ERROR_NO_SERVER and ERROR_NOT_STATUS_PAGE; other errors are
        // dropped.
        if (resultCode == StreamInfoTask.ERROR_NO_SERVER || resultCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            // A later failure of these kinds overwrites the URL kept from an earlier one. No
            // dialog changes on any error here.
            outer.lastBadStreamUrl = url;
        }
    }
}
