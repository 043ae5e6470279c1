/*
 * A click handler that forwards each click to the episode screen's pausePlayback.
 */
package com.caltanex.muzammilhasballah;

import android.view.View;

/**
 * Pauses the episode screen's track.
 */
class PauseClickListener implements View.OnClickListener {

	private final Podcast20719_Episode episode;

	PauseClickListener(Podcast20719_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.pausePlayback();
	}
}
