package com.tordenor.kitkatsukhmansong;

/**
 * Forwards stream metadata for the captured item to the owner. A failure only records the url
 * and makes no visible change.
 */
final class Audio329992$16 implements StreamMetadataTask.AudioPlayerListener {
    Audio329992$16(Audio329992 paramAudio329992, AudioItem paramAudioItem) {
        owner = paramAudio329992;
        item = paramAudioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo aShoutcastInfo) {
        Audio329992.access$3100(owner, item, aShoutcastInfo);
    }

    @Override
    public final void onError(String failure, int statusCode) {
        // Only these two failure codes record the url that failed.
        switch (statusCode) {
        // Codes -3 and -1 overwrite lastBadHtml, and other codes leave the earlier text in place.
        case -3:
        case -1:
            owner.lastBadHtml = failure;
            break;
        }
    }
    
    final AudioItem item;
    final Audio329992 owner;
}
