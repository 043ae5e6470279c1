package com.caltanex.muzammilhasballah;

import android.widget.Toast;

/**
 * Ends the track-info progress when no track was chosen.
 */
class NoTrackInfoRunnable implements Runnable {

	private final Podcast20719 activity;

	NoTrackInfoRunnable(Podcast20719 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Removing dialog 3 drops its saved state, so it is built anew next time.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
