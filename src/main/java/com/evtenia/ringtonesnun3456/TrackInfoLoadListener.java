/*
 * Receives the stream info result for one audio item. A successful result goes to the activity's
 * showTrackInfo together with that item, while some failures record the failing URL in the
 * activity.
 */
package com.evtenia.ringtonesnun3456;

final class TrackInfoLoadListener implements StreamInfoTask.ResultListener {

	private final Audio423247 myActivity;
	private final AudioItem item;

	TrackInfoLoadListener(final Audio423247 activity, final AudioItem item) {

		myActivity = activity;
		this.item = item;

	}

	@Override
	public void onLoadError(final String url,
			final int shoutcastErrorCode) {
		// Only ERROR_NO_SERVER and ERROR_NOT_STATUS_PAGE keep the URL. Any other failure leaves
		// lastBadStreamUrl unchanged.
		if (shoutcastErrorCode == StreamInfoTask.ERROR_NO_SERVER
				|| shoutcastErrorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
			myActivity.lastBadStreamUrl = url;
		}

	}

	@Override
	public void onLoadResult(final ShoutcastInfo shoutcastInfo) {
		// The item given at construction is paired with the result.
		myActivity.showTrackInfo(item, shoutcastInfo);
	}

}
