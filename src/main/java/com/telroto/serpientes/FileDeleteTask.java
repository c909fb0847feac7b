/*
 * A single-use AsyncTask: execute passes the paths to doInBackground on a worker thread, and one
 * combined result reaches the listener on the main thread.
 */
package com.telroto.serpientes;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths in the background and reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            // &= goes on after a failure, so every path is tried; with no paths the result is
            // true.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
