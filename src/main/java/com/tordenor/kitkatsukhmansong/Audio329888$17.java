package com.tordenor.kitkatsukhmansong;

/**
 * Fills the track info fields for the item, then replaces dialog 3 with dialog 2.
 */
final class Audio329888$17 implements TrackInfoCallback
{

    Audio329888$17(Audio329888 audio329888, AudioItem audioitem)
    {
        audio = audio329888;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio329888.access$5100(audio);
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
        Audio329888.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio329888.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio329888 audio;
    final AudioItem item;
}
