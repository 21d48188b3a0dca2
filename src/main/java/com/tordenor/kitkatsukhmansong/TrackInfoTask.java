/*
 * Base class for the background look-ups. The result type is Object, so each subclass returns its
 * own kind, such as the ShoutcastInfo of StreamMetadataTask. readTags gives tag-reading subclasses
 * a shared way to fill a TrackInfo.
 */
package com.tordenor.kitkatsukhmansong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of a track's info; the screens keep the running one to cancel it. After a
 * cancel no callback is made.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** The tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a key the source lacks, which is how missing tags end up
        // null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
