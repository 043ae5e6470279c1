package com.caltanex.muzammilhasballah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback every intervalMillis while running is set. Its owner starts it by posting task
 * on handler and setting running, and stops it by removing task and clearing running.
 */
public class RepeatingTimer {

	boolean running;
	/**
	 * Main looper, so the callback always runs on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final long intervalMillis = 500;
	final Runnable task;

	public RepeatingTimer(final Runnable callback) {
		task = new Runnable() {
			public void run() {
				callback.run();
				// Checked after the callback, so clearing running inside it ends the loop without
				// another post.
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
