/*
 * Applies audio-service broadcasts to the podcast list, but only when the service is playing this
 * activity's playlist. State changes redraw the list, position updates move the seek bar and time
 * label, and error text replaces the status line.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

public class Podcast20719_AudioServiceReceiver extends BroadcastReceiver {
	final Podcast20719 activity;
	
	public Podcast20719_AudioServiceReceiver(Podcast20719 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts that concern another playlist are ignored entirely.
		boolean ours = this.activity.isCurrentPlaylistPlaying();
		if(ours) {
			if("com.caltanex.muzammilhasballah.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.caltanex.muzammilhasballah.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar seekBar = this.activity.seekBar;
				if(seekBar != null) {
					// The position defaults to 0 and is shown as formatted time; the label view is
					// looked up lazily and cached on the activity.
					int position = intent.getIntExtra("com.caltanex.muzammilhasballah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionStr = FormatUtils.formatMillis(position);
					if(activity.currentTimeView == null) {
						activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
					}
					if(activity.currentTimeView != null) {
						activity.currentTimeView.setText(positionStr);
					}
				}
				else {
					Podcast20719.isPositionDisplayEnabled();
				}
			}
			else if("com.caltanex.muzammilhasballah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Podcast20719.isNowPlayingDisplayEnabled();
			}
			else if(!"com.caltanex.muzammilhasballah.broadcast.TRACK_CHANGED".equals(action)
					&& "com.caltanex.muzammilhasballah.broadcast.ERROR".equals(action)) {
				// A null error message leaves the status line as it was.
				String error = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.ERROR_MESSAGE");
				if(error != null) {
					activity.setStatusText(error);
				}
			}
		}
	}
}
