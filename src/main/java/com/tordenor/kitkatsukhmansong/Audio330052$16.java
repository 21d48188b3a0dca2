package com.tordenor.kitkatsukhmansong;

final class Audio330052$16 implements StreamMetadataTask.AudioPlayerListener {
	final Audio330052 this$0;
	final AudioItem item;

	Audio330052$16(Audio330052 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		Audio330052.access$3100(this$0, item, shoutcastInfo);
	}

	/**
	 * Only error types -3 and -1 keep the message in lastBadHtml. Every other type is ignored.
	 */
	@Override
	public final void onError(final String errorMessage, final int errorType) {
		// Save the error text so it can be examine later.
		switch (errorType) {
		default:
			return;
		case -3:
		case -1:
			{
				this$0.lastBadHtml = errorMessage;
			}
			break;
		}
	}
}
