package com.caltanex.muzammilhasballah;

import android.content.DialogInterface;

/**
 * Stops fetching a track's information when its progress dialog is cancelled.
 */
class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

	private final Podcast20719 activity;

	TrackInfoProgressCancelListener(Podcast20719 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.currentTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so no result dialog follows.
			activity.currentTask.cancel(true);
			activity.currentTask = null;
		}
		activity.trackInfoItem = null;
	}
}
