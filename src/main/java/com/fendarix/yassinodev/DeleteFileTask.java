package com.fendarix.yassinodev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file given to execute() off the main thread and hands the outcome to the callback on
 * the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
