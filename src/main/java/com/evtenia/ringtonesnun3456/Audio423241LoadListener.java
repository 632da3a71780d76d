package com.evtenia.ringtonesnun3456;

/**
 * Load callback for one track. It forwards results to the owner and records the stream URL of
 * certain failures.
 */
final class Audio423241LoadListener implements StreamInfoTask.ResultListener {
    final Audio423241 owner;
	final AudioItem item;
	
	Audio423241LoadListener(Audio423241 audio, AudioItem item) {
		owner = audio;
		this.item = item;
    }
    
    @Override
    public final void onLoadResult(ShoutcastInfo result) {
        // Results are passed on unchanged, together with the item this listener was made for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only ERROR_NO_SERVER and ERROR_NOT_STATUS_PAGE store the URL in lastBadStreamUrl. Other
        // error codes are dropped.
        switch (code) {
        case StreamInfoTask.ERROR_NO_SERVER:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            // A later failure of these kinds overwrites the URL kept from an earlier one.
            owner.lastBadStreamUrl = url;
            break;

        default:
            break;
        }
    }
}
