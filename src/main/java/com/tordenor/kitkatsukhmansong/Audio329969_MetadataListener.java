/*
 * Listener tied to one Audio329969 and one item for a single metadata request; results reach the
 * activity, failures only touch lastBadHtml.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio329969_MetadataListener implements StreamMetadataTask.AudioPlayerListener {

	final Audio329969	audio;
	final AudioItem		item;
	
	Audio329969_MetadataListener(Audio329969 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	// Passes the received Shoutcast info on to the activity together with the item.
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		// The item passed is always the one fixed at construction.
		audio.showTrackInfo(item, shoutcastInfo);
	}

	// Remembers the URL when the check ends with code -3 or -1
	@Override
	public final void onError( final String url, final int responseCode ) {
		// Any other code returns without effect.
		if ( responseCode == -3  ||  responseCode == -1  ) {
			// Only the latest such URL is kept; each matching failure overwrites the previous one.
			audio.lastBadHtml = url;
		}
	}
}
