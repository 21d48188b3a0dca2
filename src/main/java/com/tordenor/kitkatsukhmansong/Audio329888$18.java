package com.tordenor.kitkatsukhmansong;

/**
 * Shows the info dialog with only the item's title and description, blanking every other field.
 * access$5300 runs before the fields are set.
 */
final class Audio329888$18
    implements Runnable
{

    Audio329888$18(Audio329888 audio329888, AudioItem audioitem)
    {
        audio = audio329888;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio329888.access$5100(audio);
        Audio329888.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio329888.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio329888 audio;
    final AudioItem item;
}
