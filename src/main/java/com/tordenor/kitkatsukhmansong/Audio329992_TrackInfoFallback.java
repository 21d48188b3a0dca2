/*
 * Runnable bound to one Audio329992 and item; the fields it sets equal those of the callback given
 * a null result.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * cleared so nothing from an earlier track remains.
 */
final class Audio329992_TrackInfoFallback implements Runnable {
    Audio329992_TrackInfoFallback(Audio329992 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        // The scroll reset runs before the fields here, after them in the callback.
        owner.resetTrackInfoCache();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        // Raised before showDialog(2), as in the callback.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio329992 owner;
}
