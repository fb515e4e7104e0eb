package com.elvovex.gudang_lagu_dangdut_lawas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells its listener, on the main thread, whether
 * all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Uses &= rather than && so every path is still tried after one fails. An empty list
            // of paths gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
