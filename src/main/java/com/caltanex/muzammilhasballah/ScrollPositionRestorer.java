package com.caltanex.muzammilhasballah;

import android.widget.ScrollView;

/**
 * Scrolls the track-info dialog back to where it was before the screen was recreated.
 */
class ScrollPositionRestorer implements Runnable {

	private final Podcast20719 activity;
	private final ScrollView scrollView;

	ScrollPositionRestorer(Podcast20719 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Reads the saved offset when run, so a value set after construction still applies.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
