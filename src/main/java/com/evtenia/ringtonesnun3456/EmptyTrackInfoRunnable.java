/*
 * Opens the track info dialog for one item without fetched details: it drops the
 * getting-track-info dialog and pending state, then fills the activity's fields from the item's
 * title and description and leaves the rest blank.
 */
package com.evtenia.ringtonesnun3456;

final class EmptyTrackInfoRunnable implements Runnable {

	private final Audio423247 myActivity;
	private final AudioItem item;

	EmptyTrackInfoRunnable(final Audio423247 activity,
			final AudioItem item) {

		myActivity = activity;
		this.item = item;

	}

	@Override
	public void run() {
		myActivity.removeDialog(Audio423247.DIALOG_GETTING_TRACK_INFO);
		myActivity.pendingTrackItem = null;
		myActivity.trackInfoTask = null;
		myActivity.trackInfoTitle = item.title;
		// Show empty fields
		myActivity.trackInfoArtist = "";
		myActivity.trackInfoAlbum = "";
		myActivity.trackInfoYear = "";
		myActivity.trackInfoShoutcast = "";
		myActivity.trackInfoDescription = item.description;
		// The scroll offset goes back to the top before the dialog is shown.
		myActivity.trackInfoScrollY = 0;
		myActivity.showingTrackInfo = true;
		myActivity.showDialog(Audio423247.DIALOG_TRACK_INFO);

	}

}
