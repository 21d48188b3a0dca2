/*
 * A plain holder that TrackInfoTask.readTags fills and that is handed to a TrackInfoCallback.
 */
package com.tordenor.kitkatsukhmansong;

/** The tags read from an audio file; a tag the file lacks is null. */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
