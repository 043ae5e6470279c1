/*
 * Reads a bundled track's tags: doInBackground aims a MediaMetadataRetriever at the first
 * descriptor's byte range and lets TrackInfoCallback.read pull the tags out, and onPostExecute
 * hands the result to the callback.
 */
package com.caltanex.muzammilhasballah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	private final TrackInfoCallback callback;

	AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick the track's slice out of the asset file; only the first
			// descriptor is read.
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return TrackInfoCallback.read(retriever);
		} catch (RuntimeException e) {
			// A source the retriever rejects gives null, and the callback receives that null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] info) {
		callback.onTrackInfo(info);
	}
}
