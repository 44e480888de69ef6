/*
 * Deletes every given path on a worker thread, then passes one combined result to the optional
 * callback on the main thread.
 */
package com.dalvovik.acc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public static String TAG = "FileDeleteTask";

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; only a failed delete of an existing file makes the
            // result false, and the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onResult(result);
    }
}
