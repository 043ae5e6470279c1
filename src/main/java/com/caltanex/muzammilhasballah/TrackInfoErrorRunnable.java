package com.caltanex.muzammilhasballah;

import android.widget.Toast;

/**
 * Ends the track-info progress when a track's information could not be read.
 */
class TrackInfoErrorRunnable implements Runnable {

	private final Podcast20719 activity;
	private final AudioItem audioItem;

	TrackInfoErrorRunnable(Podcast20719 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		// Removes the progress dialog, then names the failed track by its title.
		activity.removeDialog(3);
		Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, audioItem.getTitle()), Toast.LENGTH_LONG).show();
	}
}
