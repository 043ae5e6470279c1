package com.caltanex.muzammilhasballah;

/**
 * Passes a live stream's status to the list screen. A page that gives no status is remembered, so
 * the stream's page is not fetched again.
 */
class ShoutcastStatusCallback {

	private final Podcast20719 activity;
	private final AudioItem audioItem;

	ShoutcastStatusCallback(Podcast20719 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	void onStatus(String html) {
		// A failed fetch (null) and an unparsable page are handled alike.
		ShoutcastStatus status = html != null ? ShoutcastStatus.parse(html) : ShoutcastStatus.empty();
		// Identity works because every failure path returns the one shared empty instance.
		if (status == ShoutcastStatus.empty()) {
			activity.lastBadHtml = audioItem.getUri();
		}
		activity.fetchTrackInfo(audioItem, status);
	}
}
