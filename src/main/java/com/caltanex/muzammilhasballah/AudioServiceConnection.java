package com.caltanex.muzammilhasballah;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connects either screen to AudioService. Once bound, the episode screen shows its track with the
 * player's state, and the list screen hands its playlist to the service and refreshes its rows.
 */
class AudioServiceConnection implements ServiceConnection {

	/**
	 * Exactly one of episode and list is non-null, fixed by the constructor used; both callbacks
	 * branch on that.
	 */
	private final Podcast20719_Episode episode;
	private final Podcast20719 list;

	AudioServiceConnection(Podcast20719_Episode episode) {
		this.episode = episode;
		this.list = null;
	}

	AudioServiceConnection(Podcast20719 list) {
		this.episode = null;
		this.list = list;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast assumes the service returns an AudioCacheBinder; any other binder throws
		// ClassCastException here.
		AudioService service = (AudioService)((AudioCacheBinder)binder).getService();
		if (episode != null) {
			episode.audioService = service;
			episode.audioServiceBound = true;
			// -1 means no track has been chosen yet, so there is nothing to show.
			if (episode.currentTrack != -1) {
				episode.showTrack(episode.currentTrack);
			}
			episode.updateSeekBar();
		} else {
			list.audioService = service;
			list.audioServiceBound = true;
			if (list.playlist != null) {
				list.syncPlaylistWithService(list.playlist);
			}
			// Rows are redrawn so they reflect state read from the now-bound service.
			BaseAdapter adapter = (BaseAdapter)list.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// The menu is rebuilt now that audioService is set.
			list.invalidateOptionsMenu();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (episode != null) {
			episode.audioService = null;
			episode.audioServiceBound = false;
		} else {
			list.audioService = null;
			list.audioServiceBound = false;
		}
	}
}
