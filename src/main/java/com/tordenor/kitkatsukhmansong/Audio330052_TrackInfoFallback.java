/*
 * Runnable that opens the track info dialog when no track info is available. It uses only the
 * item's own title and description and leaves every other field blank.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio330052_TrackInfoFallback implements Runnable {
	final Audio330052 activity;
	final AudioItem item;

	Audio330052_TrackInfoFallback(Audio330052 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the same dialog as the track info callback, but with all track fields blank. Only the
	 * item's title and description remain.
	 */
	@Override
	public final void run() {
		// Stop the progress dialog:
		activity.removeDialog(3);

		activity.dismissLoadingDialog();
		// Unlike the callback, this resets the cache before the fields are set and before
		// showingTrackInfo is raised.
		activity.resetTrackInfoCache();
		activity.trackInfoItemTitle = item.title;
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.applyTrackInfoFields();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
