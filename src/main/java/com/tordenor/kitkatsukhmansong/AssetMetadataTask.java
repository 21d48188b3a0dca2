/*
 * Reads an asset's tags with MediaMetadataRetriever and hands them, or null on failure, to a
 * TrackInfoCallback.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled asset; closes the descriptor. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; calling with none throws before the try.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to the asset's own bytes within the larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever error becomes null, which the callback receives like a track with no
            // tags.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // closing a read-only descriptor: nothing to recover
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
