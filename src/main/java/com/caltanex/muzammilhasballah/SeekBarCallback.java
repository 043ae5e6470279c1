package com.caltanex.muzammilhasballah;

/**
 * Moves the list screen's playing track to a position.
 */
class SeekBarCallback {

	private final Podcast20719 activity;

	SeekBarCallback(Podcast20719 activity) {
		this.activity = activity;
	}

	void seekTo(int position) {
		// Seeks only when isCurrentPlaylistPlaying holds; otherwise the drag changes nothing.
		if (activity.isCurrentPlaylistPlaying()) {
			activity.audioService.seekTo(position);
		}
	}
}
