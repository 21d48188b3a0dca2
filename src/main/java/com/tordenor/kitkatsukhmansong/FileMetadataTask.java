/*
 * Opens the uri with MediaMetadataRetriever on a background thread, hands the retriever to
 * readTags, and passes the result to the callback on the main thread; the retriever is released
 * whatever happens.
 */
package com.tordenor.kitkatsukhmansong;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file by its uri: a web address or a local path. */
final class FileMetadataTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses use the overload that takes request headers, here an empty map;
            // anything else is opened as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held any more
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
