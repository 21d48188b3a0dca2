package com.tordenor.kitkatsukhmansong;

final class Audio329949$18 implements Runnable {
    final Audio329949 this$0;
    final AudioItem val$track;

    Audio329949$18(Audio329949 audio329949, AudioItem audioitem) {
        this$0 = audio329949;
        val$track = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio329949.access$5100(this$0);
        Audio329949.access$5300(this$0);
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio329949.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
