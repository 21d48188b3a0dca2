/*
 * Runnable bound to one Audio329969 and item that opens dialog 2 without any looked-up tags.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio329969_TrackInfoFallback implements Runnable {

	final Audio329969	audio;
	final AudioItem		item;
	
	Audio329969_TrackInfoFallback(Audio329969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	// Shows the track info dialog with only the item's title and description.
	@Override
	public final void run() {
		// Same result as a lookup with no TrackInfo: only the title and description are filled in.
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		// Scroll reset runs here before the fields, whereas the callback runs it after applying
		// them.
		audio.resetTrackInfoCache();
		
		// Every field is reset, so nothing from an earlier item stays in dialog 2.
		audio.trackInfoTitle		= item.title;
		audio.trackInfoArtist		= "";
		audio.trackInfoAlbum		= "";
		audio.trackInfoYear			= "";
		audio.trackInfoShoutcast	= "";
		audio.trackInfoDescription	= item.description;
		
		audio.applyTrackInfoFields();
		// Set before showDialog(2), as in the callback.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
