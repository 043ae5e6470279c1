/*
 * Each run flips the episode screen's current time between visible and invisible, so running it at
 * a steady rate makes the time blink.
 */
package com.caltanex.muzammilhasballah;

import android.view.View;

/**
 * Blinks the episode screen's current time while playback is paused.
 */
class PositionTimerCallback implements Runnable {

	private final Podcast20719_Episode episode;

	PositionTimerCallback(Podcast20719_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.currentTimeView != null) {
			boolean visible = episode.currentTimeView.getVisibility() == View.VISIBLE;
			episode.currentTimeView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
