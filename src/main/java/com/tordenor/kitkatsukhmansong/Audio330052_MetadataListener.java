/*
 * Takes the stream metadata task's results for one item on behalf of Audio330052. Metadata goes to
 * the activity's showTrackInfo for that item, and certain errors record their url in the
 * activity's lastBadHtml.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio330052_MetadataListener implements StreamMetadataTask.AudioPlayerListener {
	final Audio330052 activity;
	final AudioItem item;

	Audio330052_MetadataListener(Audio330052 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Only error types -3 and -1 keep the url in lastBadHtml. Every other type is ignored.
	 */
	@Override
	public final void onError(final String url, final int code) {
		// Save the url so its next info can skip the fetch.
		switch (code) {
		default:
			return;
		case -3:
		case -1:
			{
				// Each such error overwrites the url that any earlier one stored.
				activity.lastBadHtml = url;
			}
			break;
		}
	}
}
