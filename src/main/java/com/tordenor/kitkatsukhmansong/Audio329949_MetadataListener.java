/*
 * Listener bound to one Audio329949 and item, taking metadata results and failures for that item.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Passes Shoutcast info for the track captured at construction to the outer activity.
 */
final class Audio329949_MetadataListener implements StreamMetadataTask.AudioPlayerListener {
    final Audio329949 activity;
    final AudioItem item;

    Audio329949_MetadataListener(Audio329949 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        // The result goes to showTrackInfo unchanged, paired with the item fixed at construction.
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1) {
            // Each matching failure overwrites the previous url.
            activity.lastBadHtml = url;
        }
    }
}
