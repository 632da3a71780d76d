package com.evtenia.ringtonesnun3456;

import android.widget.Toast;

/**********************************************************
 * <p>
 * The Runnable that closes the TrackInfo dialog and reports
 * that the track info could not be retrieved
 * <p>
 **********************************************************/
final class Audio423246ErrorToast implements Runnable {
    
    final Audio423246 outer;
    
    Audio423246ErrorToast(Audio423246 audio423246) {
        outer = audio423246;
    }
    
    @Override
    public final void run() {
        // The dialog is removed, not only dismissed, so the next showDialog builds it anew before
        // the long toast appears.
        outer.removeDialog(Audio423246.DLG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
