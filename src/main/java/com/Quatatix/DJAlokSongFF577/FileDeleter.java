/*
 * Deletes the file named by the first argument on a background thread and passes File.delete's
 * outcome to the callback on the main thread.
 */
package com.Quatatix.DJAlokSongFF577;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false means the file was missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
