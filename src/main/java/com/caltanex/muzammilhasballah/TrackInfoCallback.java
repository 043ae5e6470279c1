/*
 * read() pulls title, artist, album and year from a MediaMetadataRetriever in that fixed order.
 * onTrackInfo() stores them on the list screen and opens its dialog, or shows the error toast when
 * the array is null.
 */
package com.caltanex.muzammilhasballah;

import android.media.MediaMetadataRetriever;

/**
 * Puts a track's tags (title, artist, album, year) into the list screen's track-info dialog.
 */
class TrackInfoCallback {

	private final Podcast20719 activity;
	private final AudioItem audioItem;

	TrackInfoCallback(Podcast20719 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	static String[] read(MediaMetadataRetriever retriever) {
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	void onTrackInfo(String[] info) {
		// Clearing the running task and item first marks the fetch as finished, whatever its
		// outcome.
		activity.currentTask = null;
		activity.trackInfoItem = null;
		if (info == null) {
			new TrackInfoErrorRunnable(activity, audioItem).run();
			return;
		}
		activity.applyTrackInfo(audioItem, null);
		// A missing or empty title tag keeps the title already held instead of blanking it.
		if (info[0] != null && info[0].length() > 0) {
			activity.trackInfoTitle = info[0];
		}
		activity.trackInfoArtist = info[1];
		activity.trackInfoAlbum = info[2];
		activity.trackInfoYear = info[3];
		activity.removeDialog(3);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
