package com.caltanex.muzammilhasballah;

/**
 * Moves the list screen's seek bar with the playing track, once a second while it plays.
 */
class PositionUpdater implements Runnable {

	private final Podcast20719 activity;

	PositionUpdater(Podcast20719 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AudioService service = activity.audioService;
		// Duration and position are read only from a prepared player.
		if (service != null && activity.seekBar != null && service.isPrepared()) {
			activity.seekBar.setMax(service.getDuration());
			activity.seekBar.setProgress(service.getPosition());
			// Reposts only while playing, so a pause stops the updates until something posts this
			// again.
			if (service.isPlaying()) {
				activity.seekBar.postDelayed(this, 1000);
			}
		}
	}
}
