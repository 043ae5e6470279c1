/*
 * Follows the audio service's playback broadcasts and updates the episode screen's buttons, seek
 * bar, status text and shown track. STATE_CHANGED is applied only when the service plays, with
 * player type 2, the exact item this screen shows. Otherwise the screen drops back to a reset,
 * not-playing display. Position broadcasts both move the seek bar and store the position in the
 * cache service, where updateProgressFor and updateSeekBar can read it back later.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The activity this receiver updates; it is created and registered in onStart and unregistered
	 * in onStop.
	 */
	private final Podcast20719_Episode episode;
	
	public AudioServiceReceiver(Podcast20719_Episode episode) {
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Extract data included in the Intent.
			
	    String intentAction = intent.getAction();
	    if ("com.caltanex.muzammilhasballah.broadcast.STATE_CHANGED".equals(intentAction)) {
	
	    	String player = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.STATE");
	    	int playerType = intent.getIntExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 0);
	    	AudioItem currentItem = intent.getParcelableExtra("com.caltanex.muzammilhasballah.extra.CURRENT_ITEM");
	    	// All four checks must hold: the same player type the activity sends, a now-playing
	    	// index equal to the shown track, and an item in the broadcast that matches the
	    	// playlist's now-playing item.
	    	if (playerType == 2 && episode.playlist != null && currentItem != null 
	    			&& episode.playlist.getNowPlayingIndex() == episode.currentTrack 
	    			&& currentItem.isSameItem(episode.playlist.getNowPlayingItem())) {

                // The STATE extra must name a PlayerState constant exactly; valueOf throws on
                // anything else, including null.
                episode.applyPlayerState(PlayerState.valueOf(player));
                // Only the Playing state can make the go-to-current-track item change, so the menu
                // is checked just then.
                if (PlayerState.valueOf(player) == PlayerState.Playing) {
            		episode.updateMenuVisibility();
            	}
			} else {
	    		// The state belongs to another track or player: the bar goes to 0:00, the play
	    		// button is shown (false means not playing) and the paused blink timer stops.
	    		episode.resetProgress();
	    		episode.setPlayButtonVisible(false);
		    	episode.stopPositionTimer();
	    	}
	    } else if ("com.caltanex.muzammilhasballah.broadcast.POSITION_CHANGED".equals(intentAction)) {

	    	String file = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILE");
	    	if (episode.isCurrentFile(file)) {
	    		// The position is in milliseconds, the same unit formatMillis and the seek bar
	    		// maximum use.
	    		int seekPosition = intent.getIntExtra("com.caltanex.muzammilhasballah.extra.SEEK_POSITION", 0);
	    		if (episode.getSeekBar() != null) {
	    			episode.seekBar.setProgress(seekPosition);
	    			episode.setCurrentTime(FormatUtils.formatMillis(seekPosition));
	    		}
	    		if (episode.audioCacheService != null) {
	    			// Storing the position in the cache lets a later showTrack or startPlayback
	    			// resume from it.
	    			episode.audioCacheService.setProgress(file, seekPosition);
	    		}
	    	}
	    } else if ("com.caltanex.muzammilhasballah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

	    	// The now playing text is not shown on this screen.
		} else if("com.caltanex.muzammilhasballah.broadcast.TRACK_CHANGED".equals(intentAction)) {

			// A missing extra gives -1. The track is re-rendered only when it differs from the
			// shown one, and showTrack returns early for an index with no item.
			int currentTrack = intent.getIntExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", -1);
	    	if (currentTrack != episode.currentTrack) {
	    		episode.showTrack(currentTrack);
	    	}
	    } else if ("com.caltanex.muzammilhasballah.broadcast.ERROR".equals(intentAction)) {

	    	// ERROR is shown only while the activity is bound to the audio service.
	    	if (episode.audioService != null) {
	    		episode.setStatus(CacheStatus.ERROR);
	    	}
	    }
	}
	
}
