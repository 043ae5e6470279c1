package com.caltanex.muzammilhasballah;

import android.view.View;

/**
 * Plays the episode screen's track in the chosen play mode.
 */
class PlayClickListener implements View.OnClickListener {

	private final Podcast20719_Episode episode;

	PlayClickListener(Podcast20719_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		// Reads playMode at click time, so a mode chosen after this listener was set is used.
		episode.startPlayback(episode.playMode);
	}
}
