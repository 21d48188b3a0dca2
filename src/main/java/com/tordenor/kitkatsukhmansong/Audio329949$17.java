package com.tordenor.kitkatsukhmansong;

final class Audio329949$17 implements TrackInfoCallback {
    final Audio329949 this$0;
    final AudioItem val$track;

    Audio329949$17(Audio329949 audio329949, AudioItem audioitem) {
        this$0 = audio329949;
        val$track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        this$0.removeDialog(3);
        Audio329949.access$5100(this$0);
        this$0.trackInfoTitle = val$track.title;
        if (tags != null) {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio329949.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio329949.access$5300(this$0);
        this$0.showDialog(2);
    }
}
