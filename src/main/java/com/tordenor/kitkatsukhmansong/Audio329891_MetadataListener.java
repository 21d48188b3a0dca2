/*
 * Listener bound to one Audio329891 and one item for the life of a metadata request.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Passes shoutcast info for one audio item on to the activity.
 */
final class Audio329891_MetadataListener implements StreamMetadataTask.AudioPlayerListener {

	final Audio329891 activity;
	final AudioItem item;
	
	Audio329891_MetadataListener(Audio329891 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		// The item comes from construction, so a late result still names the item the request
		// began with.
		activity.showTrackInfo(item, shoutcastInfo);
	}
	@Override
	public final void onError(String url, int code) {
		// Only error codes -1 and -3 (an unreadable page, a page that is no status body) keep the
		// stream's url in lastBadHtml, so its next info skips the fetch. Other codes are ignored.
		switch (code) {
		// -1 falls through to the shared store under -3.
		case -1:
		case -3:
			activity.lastBadHtml = url;
			break;
		}
	}
}
