/*
 * Callback bound to one Audio329969 and item that writes all six track info fields and opens
 * dialog 2.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio329969_TrackInfoCallback implements TrackInfoCallback {

	final Audio329969	audio;
	final AudioItem		item;
	
	Audio329969_TrackInfoCallback(Audio329969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	// Callback with the looked-up TrackInfo, or null if there is none
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the lookup result.
		audio.removeDialog(3);
		// Clears the activity's loading state once dialog 3 has been removed.
		audio.dismissLoadingDialog();
		
		audio.trackInfoTitle = item.title;
		// With no TrackInfo, artist, album and year become empty strings, so values from an
		// earlier item do not show. The Shoutcast text is always cleared here.
		if ( trackInfo != null ) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum  = trackInfo.album;
			audio.trackInfoYear   = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast = "";
		// The description always comes from the item, never from the look-up.
		audio.trackInfoDescription = item.description;
		
		audio.applyTrackInfoFields();
		// The flag and scroll reset come after the fields are applied and before showDialog(2).
		audio.showingTrackInfo = true;
		audio.resetTrackInfoCache();
		audio.showDialog(2);
	}
}
