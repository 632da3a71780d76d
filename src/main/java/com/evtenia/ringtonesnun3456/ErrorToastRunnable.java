package com.evtenia.ringtonesnun3456;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class ErrorToastRunnable implements Runnable {

	private final Audio423247 myActivity;

	ErrorToastRunnable(final Audio423247 activity) {

		myActivity = activity;

	}

	@Override
	public void run() {

		myActivity.removeDialog(3);
		Toast.makeText(myActivity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
