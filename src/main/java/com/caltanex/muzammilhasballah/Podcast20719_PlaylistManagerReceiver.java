/*
 * Finishes the playlist manager's loading and expanding work for the list screen. On load or
 * expand, it takes the manager's static current playlist, applies the default repeat mode and the
 * activity's shuffle mode, syncs it with the audio service and rebinds the list. After a load it
 * also saves the playlist. A failed load triggers an expand, and an expand error hides the refresh
 * spinner.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast20719_PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast20719 activity;
	
	public Podcast20719_PlaylistManagerReceiver(Podcast20719 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares against the old
			// playlist. A service with no playlist counts as ours.
			boolean ours = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			RepeatMode repeatMode = Podcast20719.getDefaultRepeatMode();
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			// The playlist arrives through the manager's static holder, not through the intent.
			Playlist playlist = Podcast20719_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				this.activity.syncPlaylistWithService(this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());
				// Writes the loaded playlist back through the manager after installing it.
				this.activity.savePlaylist();
				if(ours) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refreshPlaylist();
				}
				Podcast20719.isListRestoreEnabled();
				Podcast20719.isPositionDisplayEnabled();
				Podcast20719.usesForegroundPlayback();
				this.activity.invalidateOptionsMenu();
			}
		}
		else if("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so it is rebuilt from the bundled resources.
			this.activity.expandPlaylist();
		}
		else if("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean ours = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			RepeatMode repeatMode = Podcast20719.getDefaultRepeatMode();
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			Playlist playlist = Podcast20719_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				this.activity.syncPlaylistWithService(this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());
				if(ours) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refreshPlaylist();
				}
				Podcast20719.usesForegroundPlayback();
				this.activity.invalidateOptionsMenu();
			}
			// Runs even when the manager holds no playlist, so the spinner never stays on after an
			// expand reply.
			this.activity.hideRefreshProgress();
		}
		else if(!"com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.STATUS");
			if(statusStr != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus.
				// Only ERROR_EXPANDING hides the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				if(status == PlaylistStatus.ERROR_EXPANDING) {
					this.activity.hideRefreshProgress();
				}
			}
		}
	}
}
