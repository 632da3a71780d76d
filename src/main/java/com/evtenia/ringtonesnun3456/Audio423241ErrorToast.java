/*
 * Runnable that removes the owner's dialog 3, then shows a long toast reporting that track info is
 * unavailable.
 */
package com.evtenia.ringtonesnun3456;

import android.widget.Toast;

final class Audio423241ErrorToast implements Runnable {
    final Audio423241 owner;
	
	Audio423241ErrorToast(Audio423241 audio) {
		owner = audio;
    }
    
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
