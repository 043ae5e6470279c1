package com.caltanex.muzammilhasballah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes cached files in the background and tells its callback whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        boolean deleted = true;
        for (String path : paths) {

            // &= rather than && so every path is still tried after a failure. With no paths the
            // result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {

        // Runs on the main thread, where the callback updates the cache.
        callback.onDeleted(deleted);
    }
}
