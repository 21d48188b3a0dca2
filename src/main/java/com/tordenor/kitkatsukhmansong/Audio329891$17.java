package com.tordenor.kitkatsukhmansong;

/**
 * Fills the track info fields for one audio item from a lookup result and shows dialog 2.
 */
final class Audio329891$17 implements TrackInfoCallback {

	final Audio329891 this$0;
	final AudioItem val$audio;
	
	Audio329891$17(Audio329891 this$0, AudioItem audio) {
		this.this$0 = this$0;
		val$audio = audio;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio329891.access$5100(this$0);
		
		this$0.trackInfoTitle = val$audio.title;
		// A null result blanks artist, album and year rather than keeping values from an earlier
		// item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audio.description;
		Audio329891.access$4900(this$0);
		
		// The flag is set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		Audio329891.access$5300(this$0);
		this$0.showDialog(2);
	}
}
