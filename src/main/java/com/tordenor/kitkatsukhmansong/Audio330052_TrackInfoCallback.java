/*
 * Receives the fetched TrackInfo for one item. It fills the activity's trackInfo fields from that
 * info and the item, has the activity apply them to its view, and opens dialog 2.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio330052_TrackInfoCallback implements TrackInfoCallback {
	final Audio330052 activity;
	final AudioItem item;

	Audio330052_TrackInfoCallback(Audio330052 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Stop the progress dialog:
		activity.removeDialog(3);

		// Both the numbered dialog and the loading dialog are closed before the info dialog opens.
		activity.dismissLoadingDialog();
		
		// Null trackInfo blanks title, artist and album instead of keeping the previous values.
		// The shoutcast text is always cleared.
		activity.trackInfoItemTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoTitle = trackInfo.title;
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
		} else {
			activity.trackInfoTitle = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
		}
		activity.trackInfoShoutcast = "";
		// The description always comes from the item, even when trackInfo is present.
		activity.trackInfoDescription = item.description;

		// Reads the fields set above, so every field must be assigned before this call.
		activity.applyTrackInfoFields();
		
		// The flag is set before resetTrackInfoCache runs and before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.resetTrackInfoCache();
		activity.showDialog(2);
	}
}
