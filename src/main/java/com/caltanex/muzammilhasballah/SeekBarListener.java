package com.caltanex.muzammilhasballah;

import android.widget.SeekBar;

/**
 * Hands the position where the user lets go of a seek bar to its callback.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	private final SeekBarCallback callback;

	SeekBarListener(SeekBarCallback callback) {
		this.callback = callback;
	}

	/**
	 * Progress is read only on release, so one drag makes one seek, not one per step.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		callback.seekTo(seekBar.getProgress());
	}
}
