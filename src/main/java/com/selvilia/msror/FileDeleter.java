/*
 * Runs as an AsyncTask. doInBackground deletes every given path and combines the results, and
 * onPostExecute passes the total to the callback on the main thread.
 */
package com.selvilia.msror;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result back on it. A file that is already
 * gone counts as deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= keeps going after a failure, so every path is tried, and a single failure
            // makes the whole result false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
