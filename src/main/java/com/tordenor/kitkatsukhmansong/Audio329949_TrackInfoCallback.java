/*
 * Turns a tag look-up result for one item into the activity's track info fields and opens dialog
 * 2; null tags give empty artist, album and year.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio329949_TrackInfoCallback implements TrackInfoCallback {
    final Audio329949 activity;
    final AudioItem item;

    Audio329949_TrackInfoCallback(Audio329949 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        activity.removeDialog(3);
        activity.dismissLoadingDialog();
        activity.trackInfoTitle = item.title;
        if (tags != null) {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared and the description always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        // The flag and scroll reset come after the fields are applied and before showDialog(2).
        activity.showingTrackInfo = true;
        activity.resetTrackInfoCache();
        activity.showDialog(2);
    }
}
