/*
 * On cancel, clears the screen's showing flag and removes the dialog, so a later showDialog builds
 * it afresh instead of reusing it.
 */
package com.caltanex.muzammilhasballah;

import android.content.DialogInterface;

/**
 * Forgets the track-info dialog when it is cancelled.
 */
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	private final Podcast20719 activity;

	TrackInfoCancelListener(Podcast20719 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
