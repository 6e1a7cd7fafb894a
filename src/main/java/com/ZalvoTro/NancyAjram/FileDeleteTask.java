/*
 * Runs File.delete on AsyncTask's background thread and passes the result to FileDeleteCallback on
 * the main thread.
 */
package com.ZalvoTro.NancyAjram;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // File.delete returns false when nothing was removed, for example a missing file, and the
        // callback reports that as an error.
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
