/*
 * Holds one parsed SHOUTcast status as unchanging values; a single shared EMPTY instance stands in
 * when no status could be read.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * A stream server's status, the seven values of a SHOUTcast v1 status page (/7.html):
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
final class ShoutcastInfo {
    /**
     * A parsed page whose numbers are all zero is still a different object, so only this instance
     * counts as empty under ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the stream is on air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for "no status"; callers compare with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
