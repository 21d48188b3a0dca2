/*
 * Listener bound to one Audio329992 and item: a metadata result goes to the owner's showTrackInfo,
 * and a failure may store its url in lastBadHtml.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Forwards stream metadata for the captured item to the owner. A url only records the url
 * and makes no visible change.
 */
final class Audio329992_MetadataListener implements StreamMetadataTask.AudioPlayerListener {
    Audio329992_MetadataListener(Audio329992 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        // The item is fixed at construction, so the result is paired with the item the request
        // started for.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only these two url codes record the url that failed.
        switch (statusCode) {
        // Codes -3 and -1 overwrite lastBadHtml, and other codes leave the earlier text in place.
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        }
    }
    
    final AudioItem item;
    final Audio329992 owner;
}
