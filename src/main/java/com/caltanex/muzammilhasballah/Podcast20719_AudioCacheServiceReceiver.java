/*
 * Turns audio-cache broadcasts into updates on the podcast list screen. A status change redraws
 * the list, a finished or already-cached download with autoplay plays that track, a deletion shows
 * a toast, loading the cache file starts the metadata task, and an error shows its message. The
 * screen registers it in onStart and unregisters it in onStop, so it reads the activity's fields
 * directly.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast20719_AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast20719 activity;
	
	public Podcast20719_AudioCacheServiceReceiver(Podcast20719 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast20719.usesForegroundPlayback();
		String action = intent.getAction();
		if("com.caltanex.muzammilhasballah.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.caltanex.muzammilhasballah.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// indexOfUri gives -1 when the URI is not in this playlist, and such broadcasts are
			// ignored.
			String fromUri = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if(this.activity.playlist != null) {
					index = this.activity.playlist.indexOfUri(fromUri);
				}
				if(index != -1) {
					// Autoplay defaults to false, so only downloads requested as download-and-play
					// start playback.
					boolean autoplay = intent.getBooleanExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);
					if(autoplay) {
						if(this.activity.audioService != null) {
							this.activity.audioService.setPlaylist(this.activity.playlist);
							this.activity.audioService.refreshPlaylist();
							this.activity.audioService.setForegroundPlayback(Podcast20719.usesForegroundPlayback());
						}
						// The PLAY intent is built without the service's action getters, so it
						// works even when no service is bound; bindAudioService then connects to
						// it.
						Intent playIntent = new Intent("com.caltanex.muzammilhasballah.audio.action.PLAY", null, this.activity, AudioService.class);
						playIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
						this.activity.startService(playIntent);
						this.activity.bindAudioService();
					}
				}
			}
		}
		else if("com.caltanex.muzammilhasballah.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0) {
				if(this.activity.playlist != null && this.activity.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if("com.caltanex.muzammilhasballah.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");
			// Only the cache file named for this playlist triggers the metadata task and a list
			// refresh.
			if(filename != null && filename.equals("Podcast20719_cache.dat")) {
				this.activity.metadataTask = new CacheMetadataTask(this.activity);
				if(this.activity.metadataTask != null) {
					this.activity.metadataTask.execute();
				}
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if("com.caltanex.muzammilhasballah.AudioCache.broadcast.CANCELLED".equals(action)) {
			
		}
		else if("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR".equals(action)) {
			// Errors without a message are dropped silently.
			String errorMessage = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.ERROR_MESSAGE");
			if(errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
