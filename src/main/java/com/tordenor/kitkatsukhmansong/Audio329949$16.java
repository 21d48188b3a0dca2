package com.tordenor.kitkatsukhmansong;

/**
 * Passes Shoutcast info for the track captured at construction to the outer activity.
 */
final class Audio329949$16 implements StreamMetadataTask.AudioPlayerListener {
    final Audio329949 this$0;
    final AudioItem val$track;

    Audio329949$16(Audio329949 audio329949, AudioItem audioitem) {
        this$0 = audio329949;
        val$track = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio329949.access$3100(this$0, val$track, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
