/*
 * Shows the file downloader's progress, cancel and error broadcasts on the episode screen, for the
 * track it shows only. Each branch matches the FROM_URI extra against getCurrentFileUri, then sets
 * the status text, the download bar and the menu; cancel and error also hide the bar.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

	/**
	 * The activity whose status text, download bar and menu this receiver updates.
	 */
	private final Podcast20719_Episode episode;
	
	public FileDownloaderReceiver(Podcast20719_Episode episode) {
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {

			String uriString = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentFileUri())) {
				long progressBytes = intent.getLongExtra("com.caltanex.muzammilhasballah.extra.PROGRESS_BYTES", 0L);
				long maxBytes = intent.getLongExtra("com.caltanex.muzammilhasballah.extra.TOTAL_BYTES", 0L);
				// A total of 0 means the size is unknown: only the bytes so far are shown and the
				// bar is left as it is. With a total, for example 512000 of 1024000 bytes, both
				// the text and a half-filled bar are set.
				if (maxBytes > 0) {
					episode.setStatusText(FormatUtils.formatProgress(context, progressBytes, maxBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// ProgressBar takes ints, so both byte counts pass through the same conversion
					// before being set.
					int progress = FormatUtils.toProgressValue(progressBytes);
					int max = FormatUtils.toProgressValue(maxBytes);
					episode.setDownloadProgress(progress, max);
				} else {
					episode.setStatusText(FormatUtils.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				// Refreshing the menu on every progress step keeps the cancel item in line with
				// the cache status.
				episode.updateMenuItems();
			}
		} else if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {

			String uriString = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentFileUri())) {
				episode.setStatus(CacheStatus.CANCELLED);
				episode.hideDownloadProgress();
				episode.updateMenuItems();
			}
		} else if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.ERROR".equals(intentAction)) {

			String uriString = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentFileUri())) {
				String error = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.ERROR_MESSAGE");
				// A non-empty message is shown inside the error_message format; otherwise the
				// generic ERROR label appears.
				if (error != null && error.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, error));
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}
				// Both failure paths hide the bar, so a stale partial bar does not stay on screen.
				episode.hideDownloadProgress();
				episode.updateMenuItems();
			}
		}
	}

}
