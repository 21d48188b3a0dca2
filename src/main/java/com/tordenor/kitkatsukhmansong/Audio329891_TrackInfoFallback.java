/*
 * Runnable bound to one activity and item; the fields it sets equal those of onTrackInfo(null) in
 * the callback.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Shows dialog 2 with only the item's title and description, without looked-up details.
 */
final class Audio329891_TrackInfoFallback implements Runnable {

	final Audio329891 activity;
	final AudioItem item;
	
	Audio329891_TrackInfoFallback(Audio329891 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.dismissLoadingDialog();
		// Runs before any field is set, whereas the callback calls it just before showDialog(2).
		activity.resetTrackInfoCache();
		
		activity.trackInfoTitle = item.title;
		// Blanked so nothing from a previously shown item remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoFields();
		
		// Raised before showDialog(2).
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
