package com.tordenor.kitkatsukhmansong;

/**
 * Passes shoutcast info for one audio item on to the activity.
 */
final class Audio329891$16 implements StreamMetadataTask.AudioPlayerListener {

	final Audio329891 this$0;
	final AudioItem val$audio;
	
	Audio329891$16(Audio329891 this$0, AudioItem audio) {
		this.this$0 = this$0;
		val$audio = audio;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio329891.access$3100(this$0, val$audio, shoutcastInfo);
	}
	@Override
	public final void onError(String bad_html, int errnum) {
		// Only error codes -1 and -3 (an unreadable page, a page that is no status body) keep the
		// stream's url in lastBadHtml, so its next info skips the fetch. Other codes are ignored.
		switch (errnum) {
		case -1:
		case -3:
			this$0.lastBadHtml = bad_html;
			break;
		}
	}
}
