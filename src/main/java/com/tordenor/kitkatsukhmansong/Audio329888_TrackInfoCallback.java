/*
 * Bound to one Audio329888 and one item, so a result always lands on the item the look-up started
 * for.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Fills the track info fields for the item, then replaces dialog 3 with dialog 2.
 */
final class Audio329888_TrackInfoCallback implements TrackInfoCallback
{

    Audio329888_TrackInfoCallback(Audio329888 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // Only nulls trackInfoTask and pendingTrackItem.
        audio.dismissLoadingDialog();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared here, and the description always comes from the
        // item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // On the first show trackInfoView is still null here, so this returns early and
        // onPrepareDialog fills the view instead.
        audio.applyTrackInfoFields();
        // Must be set before showDialog(2), since onPrepareDialog applies fields and scroll only
        // while it is true.
        audio.showingTrackInfo = true;
        // Scroll offset 0: the dialog opens at its top.
        audio.resetTrackInfoCache();
        audio.showDialog(2);
    }

    final Audio329888 audio;
    final AudioItem item;
}
