/*
 * Parses the per-track type strings from resources and tells live streams apart from the other
 * kinds.
 */
package com.tordenor.kitkatsukhmansong;

import java.util.Locale;

/**
 * The kind of a track, as R.array.AudioNNN_track_types names it (one string per track, any case):
 * <ul>
 * <li>"asset": a file bundled under assets/&lt;playlist folder&gt;/; the track file is its name.</li>
 * <li>"file": a remote audio file (an http or https URL); it may be cached.</li>
 * <li>"stream": a live stream (an http or https URL).</li>
 * <li>"playlist": a remote M3U playlist (an http or https URL of an .m3u file). The playlist
 * manager replaces it by the entries the file lists, each a "file".</li>
 * </ul>
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    /** The type that a track-types string names. */
    static TrackType fromString(String name) {
        // Locale.US keeps the upper-casing stable under locales such as Turkish, where "file"
        // would otherwise get a dotted capital I; an unknown name throws IllegalArgumentException.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
