package com.caltanex.muzammilhasballah;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The list screen's rows: each track of the playlist with its title and its state, which is the
 * player's for the track being played and the download cache's for the others.
 */
class PodcastListAdapter extends BaseAdapter {

	private final Podcast20719 activity;
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	PodcastListAdapter(Podcast20719 activity, Playlist playlist, AudioCacheStore cacheStore) {
		this.activity = activity;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
		if (playlist != null && cacheStore != null) {
			// The cache may have loaded before the playlist came: its files are checked once the rows have both.
			activity.metadataTask = new CacheMetadataTask(activity);
			activity.metadataTask.execute();
		}
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	void setCacheStore(AudioCacheStore cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// No rows until a playlist is set.
		return playlist != null ? playlist.getSize() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when tracks move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one.
		View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.podcast_list_item, parent, false);
		// getView runs only while getCount is above zero, so playlist is set here.
		AudioItem audioItem = playlist.getItem(position);
		((TextView)row.findViewById(R.id.item_title)).setText(audioItem.getTitle());
		CacheStatus status = CacheStatus.NONE;
		PlayerState playerState = playlist.getPlayerState();
		// The player's state replaces the cache status only for this playlist's track now playing,
		// and only while it plays or is paused.
		if (activity.isCurrentPlaylistPlaying() && playlist.getNowPlayingIndex() == position
				&& (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
			status = playerState == PlayerState.Playing ? CacheStatus.PLAYING : CacheStatus.PAUSED;
		} else if (cacheStore != null) {
			status = cacheStore.getStatus(audioItem.getUri());
			// As on the episode screen, a stopped or ready track shows no status of its own.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				status = CacheStatus.NONE;
			}
			// A file on disk with no other status shows as downloaded.
			if (status == CacheStatus.NONE && cacheStore.hasFile(audioItem.getUri())) {
				status = CacheStatus.DOWNLOADED;
			}
		}
		((TextView)row.findViewById(R.id.item_status)).setText(status != CacheStatus.NONE ? status.getLabel(activity) : "");
		return row;
	}
}
