/*
 * Mirrors the audio cache service's broadcasts on the episode screen that created this receiver.
 * LOADED reacts only to this podcast's cache file. Every other branch first checks that a URI
 * extra (FROM_URI, or FILE for STATUS_CHANGE) equals getCurrentFileUri, so events for other tracks
 * are ignored. It then changes the status text, the download bar and the menu through the
 * activity's package-access methods. A finished download that carries the autoplay flag starts
 * playback through startAndBind.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The activity whose views and fields this receiver reads and changes; onStart builds a new
	 * receiver for each registration and onStop unregisters it and drops the reference.
	 */
	private final Podcast20719_Episode episode;
	
	public AudioCacheServiceReceiver(Podcast20719_Episode episode) {
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.LOADED".equals(intentAction)) {

			// The file name compared below is the one onStop passes to saveCache, so this fires
			// after this podcast's saved cache has been read back.
			String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");
			// Only a load of this podcast's cache file refreshes the track with its stored status,
			// position and menu.
			if (filename != null && filename.equals("Podcast20719_cache.dat")) {
				episode.showTrack(episode.currentTrack);
			}
		} else if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {

			String uriString = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			// During a download only the menu is refreshed here, so the download and cancel items
			// follow the cache status; the byte count and progress bar come from
			// FileDownloaderReceiver.
			if (uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentFileUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || 
				"com.caltanex.muzammilhasballah.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {

			String uriString = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentFileUri())) {
				// DOWNLOADED and ALREADY_IN_CACHE both end a download: the bar is hidden and the
				// menu is recomputed, so download and cancel give way to delete once the cache
				// holds the file.
				episode.hideDownloadProgress();
				episode.updateMenuItems();
				// AUTOPLAY defaults to false. Context item 11 sends true when it falls back to an
				// intent, so a download started that way plays as soon as it lands, and the cache
				// records PLAYING instead of DOWNLOADED.
				boolean autoplay = intent.getBooleanExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);
				if(autoplay == true) {
					Intent serviceIntent = new Intent("com.caltanex.muzammilhasballah.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.setStatus(CacheStatus.PLAYING);
					episode.updateCacheStatus(uriString, CacheStatus.PLAYING);
					// The shown track index and player type 2 are the same values startPlayback
					// sends, so the service plays the track this screen shows.
					serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", episode.currentTrack);
					serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
					episode.startAndBind(serviceIntent);
				} else {
					episode.setStatus(CacheStatus.DOWNLOADED);
					episode.updateCacheStatus(uriString, CacheStatus.DOWNLOADED);
				}
			}
		} else if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.DELETED".equals(intentAction)) {
			String uri = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
				// The "deleted" text is cleared on the activity's handler 4500 ms later, while the
				// toast shows the longer message at once.
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null) {

	                episode.handler.postDelayed(new Runnable() {
						public void run() {

							episode.setStatusText("");
						}
	                }, 4500L);
				}
           		Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();			
			}
		} else if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
			String uri = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
				// A cancelled download leaves the bar alone here; FileDownloaderReceiver hides it
				// when the downloader reports its own cancel.
				episode.setStatus(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR".equals(intentAction)) {

			String uri = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
				String error = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.ERROR_MESSAGE");
				// A non-empty message is shown inside the error_message format; otherwise the
				// generic ERROR label is shown through setStatus.
				if (error != null && error.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, error));
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if ("com.caltanex.muzammilhasballah.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {

			// This broadcast carries the file URI in the FILE extra, not in FROM_URI.
			String uri = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILE");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUri())) {
				String statusString = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be the exact name of a CacheStatus constant, because
					// valueOf throws on any other name; a missing extra is skipped by the null
					// check.
					CacheStatus status = CacheStatus.valueOf(statusString);
					episode.setStatus(status);
					episode.updateMenuItems();
				}
			}
		}
	}

}
