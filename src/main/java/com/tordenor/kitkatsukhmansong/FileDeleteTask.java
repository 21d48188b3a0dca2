/*
 * Runs File.delete off the main thread and hands its boolean result to the callback when the task
 * finishes.
 */
package com.tordenor.kitkatsukhmansong;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and tells the callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** @param deleted true when the file was deleted. */
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete gives false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
