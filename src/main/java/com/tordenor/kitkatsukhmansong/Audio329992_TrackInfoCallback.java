/*
 * Callback bound to one Audio329992 and item that writes every track info field from the look-up
 * result and opens dialog 2.
 */
package com.tordenor.kitkatsukhmansong;

final class Audio329992_TrackInfoCallback implements TrackInfoCallback {
    Audio329992_TrackInfoCallback(Audio329992 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year, so values from an earlier track never show.
        owner.removeDialog(3);
        // Clears the owner's loading state after dialog 3 is gone.
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast text is always emptied and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        // Set after the fields are applied and before showDialog(2), with the scroll reset in
        // between.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoCache();
        owner.showDialog(2);
    }
    
    final AudioItem item;
    final Audio329992 owner;
}
