package com.evtenia.ringtonesnun3456;

/**
 * Fills the activity's track info fields for one item, then opens the track info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

	private final Audio423247 myActivity;
	private final AudioItem item;

	TrackInfoLoadedListener(final Audio423247 activity,
			final AudioItem item) {

		myActivity = activity;
		this.item = item;

	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// The getting-track-info dialog is removed before the track info dialog is shown.
		myActivity.removeDialog(Audio423247.DIALOG_GETTING_TRACK_INFO);
		myActivity.pendingTrackItem = null;
		myActivity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			myActivity.trackInfoArtist = trackInfo.artist;
			myActivity.trackInfoAlbum = trackInfo.album;
			myActivity.trackInfoYear = trackInfo.year;
		} else {
			// Show empty fields
			myActivity.trackInfoArtist = "";
			myActivity.trackInfoAlbum = "";
			myActivity.trackInfoYear = "";
		}
		myActivity.trackInfoShoutcast = "";
		myActivity.trackInfoDescription = item.description;
		myActivity.trackInfoScrollY = 0;
		myActivity.showingTrackInfo = true;
		myActivity.trackInfoTask = null;
		myActivity.showDialog(Audio423247.DIALOG_TRACK_INFO);

	}

}
