/*
 * The soundboard variant of AudioService. It answers its own set of soundboard action strings and
 * starts playback as soon as a clip is prepared. When PLAY arrives while playing, it restarts the
 * clip from zero. Its playback event hooks are empty and do nothing here. The getters hand the
 * base class this service's action strings, player type and flags. onStartCommand maps each
 * soundboard action to the matching base method.
 */
package com.caltanex.muzammilhasballah;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    // ----------------------------------------------
    // onBind
    // ----------------------------------------------
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new AudioCacheBinder(this);
    }

    // ----------------------------------------------
    // onPrepared
    // ----------------------------------------------
    
    @Override 
    public void onPrepared(MediaPlayer mp) 
    {
		// State and notification are updated before the player starts, so the notification reads
		// as playing when playback begins.
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
    }

    @Override
    protected final void onPlaybackPaused() 
    {
    }

    @Override
    final void refreshFocus()
    {
    	// Focus is requested only when not already focused and an audioFocus helper exists. A
    	// refused request leaves the focus state unchanged.
    	if ((playerFocusState() != FocusState.Focused) && audioFocus != null)
        {
	        if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
	        {
	            focusState = FocusState.Focused;
	        }
        }
    }
    
    @Override
    protected final void onTrackChanged(String eventType)
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    protected final void onPositionChanged(String eventType, long positionInMilliseconds)
    {
    }

    @Override
    protected final void onPlaybackReset()
    {
    }

    @Override
    protected final void onPlaybackStarted()
    {
    }

    private FocusState playerFocusState()
    {
        return focusState;
    }

    // ----------------------------------------------
    // onStartCommand
    // ----------------------------------------------
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Null intents and unknown actions do nothing, and the service is not restarted after
        // being killed.
        if (intent != null)
        {        
            final String action = intent.getAction();

            if ("com.caltanex.muzammilhasballah.soundboard.action.PLAY".equals(action)) 
            {
            	handlePlayIntent(intent);
            }
            else if ("com.caltanex.muzammilhasballah.soundboard.action.PAUSE".equals(action)) 
            {
            	pause(true);
            }
            else if ("com.caltanex.muzammilhasballah.soundboard.action.SKIP".equals(action)) 
            {
            	skip();
            } 
            else if ("com.caltanex.muzammilhasballah.soundboard.action.STOP".equals(action)) 
            {
            	stop();
            }
            else if ("com.caltanex.muzammilhasballah.soundboard.action.REWIND".equals(action)) 
            {
            	rewind();
            }
            else if ("com.caltanex.muzammilhasballah.soundboard.action.URL".equals(action)) 
            {
            	handleUrlIntent(intent);
            }
            else if ("com.caltanex.muzammilhasballah.soundboard.action.PAUSE_IF_PLAYING".equals(action)) 
            {
            	pauseIfPlaying();
            }
            else if ("com.caltanex.muzammilhasballah.soundboard.action.PLAY_IF_PAUSED".equals(action)) 
            {
            	playIfPaused(intent);
            }
        }       
        
        // Not sticky
        return START_NOT_STICKY;
    }
    
    @Override
	final void handlePlayIntent(Intent intent)
	{
        // The seek to 0 applies only when the player is already playing and reports SEEK_TO
        // support. Otherwise the base handler alone deals with the intent.
        if ((playerState == PlayerState.Playing) && (player != null) && (player.supports(PlayerCommand.SEEK_TO)))
        {
        	// Restart the clip from the beginning
        	player.seekTo(0);        	
        }
        
        super.handlePlayIntent(intent);
	}

    // ----------------------------------------------
    // Getters / Setters
    // ----------------------------------------------
    
    @Override
    final int getPlayerType()
    {
    	return 1;
    }

	@Override
	public final String getPlayAction()
	{
		return "com.caltanex.muzammilhasballah.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.caltanex.muzammilhasballah.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.caltanex.muzammilhasballah.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "com.caltanex.muzammilhasballah.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "com.caltanex.muzammilhasballah.soundboard.action.REWIND";
	}

	@Override
	final int getPlayerFlags()
	{
		// STOP_FOREGROUND_DETACH, when passed to stopForeground, leaves the notification showing
		// after the service leaves the foreground.
		return STOP_FOREGROUND_DETACH;
	}
}
