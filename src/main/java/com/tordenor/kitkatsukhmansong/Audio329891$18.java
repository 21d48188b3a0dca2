package com.tordenor.kitkatsukhmansong;

/**
 * Shows dialog 2 with only the item's title and description, without looked-up details.
 */
final class Audio329891$18 implements Runnable {

	final Audio329891 this$0;
	final AudioItem val$audio;
	
	Audio329891$18(Audio329891 this$0, AudioItem audio) {
		this.this$0 = this$0;
		val$audio = audio;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		
		Audio329891.access$5100(this$0);
		Audio329891.access$5300(this$0);
		
		this$0.trackInfoTitle = val$audio.title;
		// Blanked so nothing from a previously shown item remains.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audio.description;
		Audio329891.access$4900(this$0);
		
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
