/*
 * Handles a tag look-up result for the activity, writing every trackInfo* field so none carries
 * over from an earlier item.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Fills the track info fields for one audio item from a lookup result and shows dialog 2.
 */
final class Audio329891_TrackInfoCallback implements TrackInfoCallback {

	final Audio329891 activity;
	final AudioItem item;
	
	Audio329891_TrackInfoCallback(Audio329891 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// Clears the activity's loading state once dialog 3 is gone.
		activity.dismissLoadingDialog();
		
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping values from an earlier
		// item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always emptied and the description always taken from the item,
		// whatever the look-up returned.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoFields();
		
		// The flag is set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		// Called after the fields are applied and before showDialog(2).
		activity.resetTrackInfoCache();
		activity.showDialog(2);
	}
}
