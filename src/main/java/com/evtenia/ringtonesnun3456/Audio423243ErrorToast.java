/*
 * Runnable that removes dialog 3 from the given activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evtenia.ringtonesnun3456;

import android.widget.Toast;

final class Audio423243ErrorToast implements Runnable {

    final Audio423243 audio;

    Audio423243ErrorToast(Audio423243 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
