package com.caltanex.muzammilhasballah;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the list screen to the download cache, asks it for this podcast's cache file and lets
 * the rows show the cache's state.
 */
class AudioCacheConnection implements ServiceConnection {

	private final Podcast20719 list;

	AudioCacheConnection(Podcast20719 list) {
		this.list = list;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService)((AudioCacheBinder)binder).getService();
		list.audioCacheService = service;
		list.cacheStore = service;
		list.audioCacheBound = true;
		service.requestCache("Podcast20719_cache.dat");
		// An adapter that is not set yet is left alone, and only an adapter present now gets the
		// store.
		PodcastListAdapter adapter = (PodcastListAdapter)list.getListAdapter();
		if (adapter != null) {
			adapter.setCacheStore(service);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The fields are cleared so that the screen stops using a service that has gone.
		list.audioCacheService = null;
		list.cacheStore = null;
		list.audioCacheBound = false;
	}
}
