/*
 * Binds the episode screen to the cache service: on connect it stores the service and the bound
 * flag on the screen, asks for the podcast's cache file and redraws the current track, and on
 * disconnect it clears both fields.
 */
package com.caltanex.muzammilhasballah;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the episode screen to the download cache and asks it for this podcast's cache file.
 */
class AudioCacheServiceConnection implements ServiceConnection {

	private final Podcast20719_Episode episode;

	AudioCacheServiceConnection(Podcast20719_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService)((AudioCacheBinder)binder).getService();
		episode.audioCacheService = service;
		episode.audioCacheBound = true;
		service.requestCache("Podcast20719_cache.dat");
		// -1 means no track is shown yet; otherwise showTrack runs again now that
		// audioCacheService is set.
		if (episode.currentTrack != -1) {
			episode.showTrack(episode.currentTrack);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioCacheService = null;
		episode.audioCacheBound = false;
	}
}
