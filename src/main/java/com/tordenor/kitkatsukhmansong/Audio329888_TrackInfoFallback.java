/*
 * Runnable bound to one Audio329888 and item; its fields match onTrackInfo(null) in the callback,
 * except that the scroll reset comes first.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Shows the info dialog with only the item's title and description, blanking every other field.
 * resetTrackInfoCache runs before the fields are set.
 */
final class Audio329888_TrackInfoFallback
    implements Runnable
{

    Audio329888_TrackInfoFallback(Audio329888 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.resetTrackInfoCache();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // As in the callback, a first-time dialog gets its fields through onPrepareDialog, which
        // needs showingTrackInfo set before showDialog(2).
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio329888 audio;
    final AudioItem item;
}
