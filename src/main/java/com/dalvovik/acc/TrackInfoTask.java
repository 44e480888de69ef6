package com.dalvovik.acc;

import android.os.AsyncTask;

/**
 * Base of the tasks that get a track's info on a background thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
