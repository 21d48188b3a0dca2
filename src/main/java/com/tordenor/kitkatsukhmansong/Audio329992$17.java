package com.tordenor.kitkatsukhmansong;

final class Audio329992$17 implements TrackInfoCallback {
    Audio329992$17(Audio329992 paramAudio329992, AudioItem paramAudioItem) {
        owner = paramAudio329992;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year, so values from an earlier track never show.
        owner.removeDialog(3);
        Audio329992.access$5100(owner);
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

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio329992.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio329992.access$5300(owner);
        owner.showDialog(2);
    }
    
    final AudioItem item;
    final Audio329992 owner;
}
