package com.tordenor.kitkatsukhmansong;

final class Audio330052$17 implements TrackInfoCallback {
	final Audio330052 this$0;
	final AudioItem item;

	Audio330052$17(Audio330052 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Stop the progress dialog:
		this$0.removeDialog(3);

		Audio330052.access$5100(this$0);
		
		// Null trackInfo blanks title, artist and album instead of keeping the previous values.
		// The shoutcast text is always cleared.
		this$0.currentDescription = item.title;
		if (trackInfo != null) {
			this$0.trackInfoTitle = trackInfo.title;
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
		} else {
			this$0.trackInfoTitle = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		Audio330052.access$4900(this$0);
		
		// The flag is set before access$5300 runs and before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		Audio330052.access$5300(this$0);
		this$0.showDialog(2);
	}
}
