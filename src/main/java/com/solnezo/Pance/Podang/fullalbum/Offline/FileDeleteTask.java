/*
 * Deletes each given path on a worker thread, then reports on the main thread whether every
 * deletion succeeded.
 */
package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failure, so every path is still tried. The
            // result is false if any delete fails, and true for an empty path list.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
