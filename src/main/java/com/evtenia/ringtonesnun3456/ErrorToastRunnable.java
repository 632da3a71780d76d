package com.evtenia.ringtonesnun3456;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast saying the track info could not
 * be fetched.
 */
final class ErrorToastRunnable implements Runnable {

	private final Audio423247 myActivity;

	ErrorToastRunnable(final Audio423247 activity) {

		myActivity = activity;

	}

	@Override
	public void run() {

		myActivity.removeDialog(Audio423247.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(myActivity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
