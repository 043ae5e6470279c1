/*
 * Carries a live stream's fetched status into the activity when run: the track info is applied
 * first, then dialog 3 is removed, the showingTrackInfo flag raised and dialog 2 shown.
 */
package com.caltanex.muzammilhasballah;

/**
 * Shows a live stream's information once its status has arrived.
 */
class TrackInfoReadyRunnable implements Runnable {

	private final Podcast20719 activity;
	private final AudioItem audioItem;
	private final ShoutcastStatus status;

	TrackInfoReadyRunnable(Podcast20719 activity, AudioItem audioItem, ShoutcastStatus status) {
		this.activity = activity;
		this.audioItem = audioItem;
		this.status = status;
	}

	@Override
	public void run() {
		activity.applyTrackInfo(audioItem, status);
		activity.removeDialog(3);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
