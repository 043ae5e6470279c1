package com.caltanex.muzammilhasballah;

import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch a track's information for the track-info dialog, so the
 * list screen can cancel whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
