/*
 * The OK button does the same as cancelling: it clears the showing flag and removes the dialog,
 * not merely dismisses it.
 */
package com.caltanex.muzammilhasballah;

import android.content.DialogInterface;

/**
 * Closes the track-info dialog.
 */
class TrackInfoOkListener implements DialogInterface.OnClickListener {

	private final Podcast20719 activity;

	TrackInfoOkListener(Podcast20719 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
