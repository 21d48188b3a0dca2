package com.tordenor.kitkatsukhmansong;

final class Audio330052$18 implements Runnable {
	final Audio330052 this$0;
	final AudioItem item;

	Audio330052$18(Audio330052 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	/**
	 * Shows the same dialog as the track info callback, but with all track fields blank. Only the
	 * item's title and description remain.
	 */
	@Override
	public final void run() {
		// Stop the progress dialog:
		this$0.removeDialog(3);

		Audio330052.access$5100(this$0);
		Audio330052.access$5300(this$0);
		this$0.currentDescription = item.title;
		this$0.trackInfoTitle = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		Audio330052.access$4900(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
