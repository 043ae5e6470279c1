/*
 * Opens a URL with MediaMetadataRetriever, reads its four tags through TrackInfoCallback.read, and
 * passes the array to the callback, or null if the retriever throws.
 */
package com.caltanex.muzammilhasballah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags over HTTP.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {

	private final TrackInfoCallback callback;

	RemoteTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first url is used, and the empty header map adds no request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfoCallback.read(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] info) {
		callback.onTrackInfo(info);
	}
}
