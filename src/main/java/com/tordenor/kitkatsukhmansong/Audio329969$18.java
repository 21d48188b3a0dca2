package com.tordenor.kitkatsukhmansong;

final class Audio329969$18 implements Runnable {

	final Audio329969	audio;
	final AudioItem		item;
	
	Audio329969$18(Audio329969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	// Shows the track info dialog with only the item's title and description.
	@Override
	public final void run() {
		// Same result as a lookup with no TrackInfo: only the title and description are filled in.
		audio.removeDialog(3);
		Audio329969.access$5100(audio);
		Audio329969.access$5300(audio);
		
		// Every field is reset, so nothing from an earlier item stays in dialog 2.
		audio.trackInfoTitle		= item.title;
		audio.trackInfoArtist		= "";
		audio.trackInfoAlbum		= "";
		audio.trackInfoYear			= "";
		audio.trackInfoShoutcast	= "";
		audio.trackInfoDescription	= item.description;
		
		Audio329969.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
