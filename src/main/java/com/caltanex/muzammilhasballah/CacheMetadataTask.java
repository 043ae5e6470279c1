/*
 * The file check runs off the main thread and the cache edits run on it. doInBackground only reads
 * the cache and collects URIs, and onPostExecute, on the main thread, changes their entries and
 * redraws the list.
 */
package com.caltanex.muzammilhasballah;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Run when the cache file has loaded: finds the playlist's cached entries whose file is gone,
 * marks them not downloaded and refreshes the list.
 */
class CacheMetadataTask extends AsyncTask<Void, Void, List<String>> {

	private final Podcast20719 activity;
	private final Playlist playlist;

	CacheMetadataTask(Podcast20719 activity) {
		this.activity = activity;
		// The playlist is captured here, so one assigned to the activity later is not scanned.
		this.playlist = activity.playlist;
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		List<String> missing = new ArrayList<String>();
		AudioCacheService cache = activity.audioCacheService;
		if (playlist != null && cache != null) {
			// A cancelled task stops the scan early and, being cancelled, gets no onPostExecute,
			// so no entry changes.
			for (int i = 0; i < playlist.getSize() && !isCancelled(); i++) {
				String uri = playlist.getUri(i);
				// Missing means the cache records a file for this URI but the activity cannot find
				// it.
				if (cache.hasFile(uri) && !activity.isCachedFileAvailable(uri)) {
					missing.add(uri);
				}
			}
		}
		return missing;
	}

	@Override
	protected void onPostExecute(List<String> missing) {
		AudioCacheService cache = activity.audioCacheService;
		// Read again because the service field may have changed during the scan; null means
		// nothing to update.
		if (cache != null) {
			for (String uri : missing) {
				cache.setDownloaded(uri, false);
				cache.setStatus(uri, CacheStatus.NONE);
			}
		}
		// The list is redrawn even when no entry was missing.
		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
