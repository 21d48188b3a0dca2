/*
 * Runnable that opens dialog 2 for one item with only its title and description, every other field
 * emptied so nothing from an earlier item remains.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio329949_TrackInfoFallback implements Runnable {
    final Audio329949 activity;
    final AudioItem item;

    Audio329949_TrackInfoFallback(Audio329949 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissLoadingDialog();
        // Scroll reset comes before the fields here, after them in the callback.
        activity.resetTrackInfoCache();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
