/*
 * Lets a track info look-up hand its result back to the screen that asked for it.
 */
package com.tordenor.kitkatsukhmansong;

/** Receives the tags of a track on the main thread; null when nothing could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
