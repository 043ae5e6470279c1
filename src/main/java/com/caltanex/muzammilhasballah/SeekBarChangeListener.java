package com.caltanex.muzammilhasballah;

import android.widget.SeekBar;

/**
 * Moves the playback of the episode screen's track to where the user lets go of the seek bar,
 * and stores that position in the cache.
 */
class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	private final Podcast20719_Episode episode;

	SeekBarChangeListener(Podcast20719_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags rewrite the time label; changes set from code leave it alone.
		if (fromUser) {
			episode.setCurrentTime(FormatUtils.formatMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int position = seekBar.getProgress();
		AudioService service = episode.audioService;
		// Seeks only when the service holds this playlist at this screen's track, so another
		// episode's bar leaves playback alone.
		if (service != null && episode.playlist != null && episode.playlist.isSamePlaylist(service.getPlaylist())
				&& service.getTrackIndex() == episode.currentTrack) {
			service.seekTo(position);
		}
		// The position is stored even when no seek happened.
		if (episode.audioCacheService != null) {
			episode.audioCacheService.setProgress(episode.getCurrentFileUri(), position);
		}
	}
}
