package com.tordenor.kitkatsukhmansong;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * cleared so nothing from an earlier track remains.
 */
final class Audio329992$18 implements Runnable {
    Audio329992$18(Audio329992 paramAudio329992, AudioItem paramAudioItem) {
        owner = paramAudio329992;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio329992.access$5100(owner);
        Audio329992.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio329992.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio329992 owner;
}
