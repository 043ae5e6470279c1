/*
 * Activity that shows one track of the current podcast playlist and controls its playback,
 * download and deletion. onStart takes the playlist from Podcast20719_PlaylistManager, renders the
 * track with showTrack, binds AudioService and AudioCacheService, and registers three broadcast
 * receivers that call back into the package-access members here. onStop saves the cache, unbinds
 * both services, unregisters the receivers and drops cached view references, so all
 * service-dependent code must cope with null services. The status line shows a CacheStatus label,
 * except when a receiver writes its own text. Options and context menu items are recomputed from
 * the cache status of the shown track's URI.
 */
package com.caltanex.muzammilhasballah;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast20719_Episode extends SherlockActivity {

    /**
     * -1 means not yet looked up; onCreate looks the index up once, and a negative result makes
     * the title fall back to the app name.
     */
    int themeId = -1;
    private View buttonsView = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    Playlist playlist; // package access for the receivers
    private TextView statusText;
    TextView currentTimeView; // package access for the receivers
    private TextView totalTimeView;
    private ImageView backgroundImage;
    SeekBar seekBar; // package access for the receivers
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem; 
    private MenuItem deleteItem;
    /**
     * Gates the two download entries of the context menu and all download-related options menu
     * items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    ProgressBar downloadProgress; // package access for FileDownloaderReceiver
    /**
     * -1 means no track is shown. showTrack sets it only when the playlist has an item at the
     * index, and onSaveInstanceState stores it under "Track".
     */
    int currentTrack = -1; // package access for the receivers
    private boolean shareActionEnabled = false;
    /**
     * Replaced from the preferences on each onStart; context item 15 plays with it.
     */
    PlayMode playMode = PlayMode.STREAM;
    
    /**
     * Created with the activity; AudioCacheServiceReceiver posts its delayed status clearing here.
     */
    final Handler handler = new Handler();
	
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	
	AudioService audioService;
	/**
	 * The *Binding flags are set as soon as bindService is requested and the *Bound flags once
	 * connected, so onStart never binds twice; onStop clears both pairs.
	 */
	boolean audioServiceBound; // package access for the service connection
	private boolean audioServiceBinding;
	AudioCacheService audioCacheService; // package access for the receivers
	private boolean audioCacheBinding;
	boolean audioCacheBound; // package access for the service connection
	
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);

	private AudioCacheServiceReceiver audioCacheReceiver;
	boolean ready;
	private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The view is looked up lazily because onStop sets seekBar to null; callers use the field
     * after this returns non-null.
     */
    final SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
	private static ScreenStyles themeHelper = new ScreenStyles();
	
	/**
	 * The cache's status wins unless it is NONE or there is no cache service. For example, with
	 * the cache unbound, resolveStatus(uri, PLAYING) returns PLAYING.
	 */
	final CacheStatus resolveStatus(String currentFile, CacheStatus defaultCacheStatus) {
    	CacheStatus cacheStatus;
    	if (audioCacheService != null) {
    		cacheStatus = audioCacheService.getStatus(currentFile);
    	} else {
    		cacheStatus = CacheStatus.NONE;
    	}
    	if (cacheStatus == CacheStatus.NONE) {
    		cacheStatus = defaultCacheStatus;
    	}
    	return cacheStatus;
	}
	
	@SuppressWarnings("deprecation")
	void showTrack(int trackIndex) {
		String artistsAndPersons = "";
		if (playlist == null) {
			return;
		}
		AudioItem audioTrack = playlist.getItem(trackIndex);
		if (audioTrack == null) {
			return;
		}
		currentTrack = trackIndex;
		String audioTextString = audioTrack.getTitle();
		String descriptionString = audioTrack.getDescription();
		String datetimeString = "";
		// A parsable date is shown relative to now at minute resolution; a date DateParser cannot
		// parse is shown as the raw string.
		if (audioTrack.getDate() != null && audioTrack.getDate().length() > 0) {
			Date date = DateParser.parse(audioTrack.getDate());
			Date currentDate = new Date();
			if (date != null) {
				datetimeString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				datetimeString = audioTrack.getDate();
			}
		}
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(audioTextString);
		}
		
		// Setup track text displays (i.e. play 2 of 26).
		final TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			int tracks = playlist.getSize();
			String trackOfTracks = this.getString(R.string.x_of_y, currentTrack + 1, tracks);
			if (trackTextView != null) {
				trackTextView.setText(trackOfTracks);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}

		// Setup date and time display.
		final TextView datetimeTextView = (TextView)findViewById(R.id.date_text);
		if (datetimeString != null && datetimeString.length() > 0) {
			if (datetimeTextView != null) {
				datetimeTextView.setText(datetimeString);
				datetimeTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (datetimeTextView != null) {
				datetimeTextView.setVisibility(View.GONE);
			}
		}
		
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
        	// A null description shows the no_description text instead of an empty view.
        	if (descriptionString != null) {
        		descriptionTextView.setText(descriptionString);
        	} else {
        		descriptionTextView.setText(getString(R.string.no_description));
        	}
        }
	
	    TextView artistsHeading = (TextView)findViewById(R.id.artist_heading);
	    View artistsLine = findViewById(R.id.artist_line);
	    TextView artistsTextView = (TextView)findViewById(R.id.artist_text);
	    
	    if (artistsAndPersons.length() > 0) {
	    	if (artistsHeading != null) {
	    		artistsHeading.setVisibility(View.VISIBLE);
	    	}
	    	if (artistsLine != null) {
	    		artistsLine.setVisibility(View.VISIBLE);
	    	}
	    	if (artistsTextView != null) {
	        	artistsTextView.setText(artistsAndPersons);
	    		artistsTextView.setVisibility(View.VISIBLE);
	    	}
		} else {
			if (artistsHeading != null) {
				artistsHeading.setVisibility(View.GONE);
			}
			if (artistsLine != null) {
				artistsLine.setVisibility(View.GONE);
			}
			if (artistsTextView != null) {
				artistsTextView.setVisibility(View.GONE);
			}
		}
	
	    CacheStatus cacheStatus;
		String file;
	    file = audioTrack.getUri();
	    // The cache's stored status and position are applied first; the player block below can
	    // replace them for the track it plays.
	    resolveStatusFor(file);
	    updateProgressFor(file);
	    
	    // Durations are in seconds while the seek bar works in milliseconds, so a 90 second item
	    // gets a maximum of 90000. updateSeekBar later sets the maximum from the player's own
	    // duration.
	    if (audioTrack.getDuration() > 0) {
			setTotalTime(FormatUtils.formatSeconds(audioTrack.getDuration()));
			if (getSeekBar() != null) {
				seekBar.setMax(audioTrack.getDuration() * 1000);
			}
	    }
	    
	    updateMenuVisibility();
		updateMenuItems();
	    
	    // This block repeats applyPlayerState, and the two must be kept in step. The player's state
	    // is shown only on the track it plays; another track shows what the cache holds.
	    if (audioService != null) {
		    setPlayButtonVisible(audioService.isPlaying() && isCurrentPlaying());
		    // For a track the service is not playing, Idle matches none of the branches, so the
		    // cache status set above stays.
		    PlayerState playerState = isCurrentPlaying() ? audioService.getPlayerState() : PlayerState.Idle;
		    if (playerState == PlayerState.Playing) {
		    	updateSeekBar();
		    	stopPositionTimer();
		    	
		    	cacheStatus = resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING);
		    	setStatus(cacheStatus);
		    } else if (playerState == PlayerState.Paused) {
		    	startPositionTimer();
		    	setStatus(CacheStatus.PAUSED);
		    } else if (playerState == PlayerState.Stopped) {
		    	resetProgress();
		    	stopPositionTimer();
		    	cacheStatus = resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED);
		    	setStatus(cacheStatus);
		    } else if (playerState == PlayerState.Preparing) {
		    	stopPositionTimer();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null && audioItem.isRemote()) {
						if (audioCacheService == null || (audioCacheService.hasFile(audioItem.getUri()) == false)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
		    }
	    }
    }
	
	/**
	 * Starting the service before binding keeps it running after onStop unbinds. Binding happens
	 * only once; when already bound, no connection callback follows, so the seek bar is refreshed
	 * here.
	 */
	void startAndBind(Intent serviceIntent) {
		
		startService(serviceIntent);
	
	    if (audioServiceBound == false) {
	    	audioServiceBinding = true;
	    	bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    } else {
	    	updateSeekBar();
	    }
	}
	
	/**
	 * Skips ids already present, so each entry appears once in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResourceId);
		}
	}
	
	/**
	 * The bar hides itself once value reaches total: 100 of 100 is GONE, 40 of 100 is VISIBLE.
	 */
	void setDownloadProgress(int value, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(value);
			downloadProgress.setVisibility(value < total ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Called by AudioServiceReceiver for the shown track. Playing refreshes the seek bar, which
	 * starts its one-second update loop, and stops the paused blink. Paused starts the blink
	 * timer. Stopped resets the bar. Preparing shows "buffering" only for a remote item the cache
	 * does not hold. Other states only update the buttons.
	 */
	void applyPlayerState(PlayerState playerState) {

		CacheStatus cacheStatus;
		
		setPlayButtonVisible(playerState == PlayerState.Playing);
	    if (playerState == PlayerState.Playing) {
	    	updateSeekBar();
	    	stopPositionTimer();
	    	
	    	cacheStatus = resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING);
	    	setStatus(cacheStatus);
	    } else if (playerState == PlayerState.Paused) {
	    	startPositionTimer();
	    	setStatus(CacheStatus.PAUSED);
	    } else if (playerState == PlayerState.Stopped) {
	    	resetProgress();
	    	stopPositionTimer();
	    	cacheStatus = resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED);
	    	setStatus(cacheStatus);
	    } else if (playerState == PlayerState.Preparing) {
	    	stopPositionTimer();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null && audioItem.isRemote()) {
					if (audioCacheService == null || (audioCacheService.hasFile(audioItem.getUri()) == false)) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
	    }
	}
	
	/**
	 * With a bound audio service its current position is stored together with the status; without
	 * one, or when getPosition returns -1, only the status is stored. A null file, a null playlist
	 * or no cache service stores nothing.
	 */
	void updateCacheStatus(String file, CacheStatus cacheStatus) {
    	if (file == null) {
			return;
		
    	} else if (audioCacheService != null) {
    		if (playlist == null) { 
				return;
			}
			int seekPosition = -1;
			if (audioService != null) {
				seekPosition = audioService.getPosition();
			}
    		if (seekPosition != -1) {
    			audioCacheService.updateItem(file, seekPosition, cacheStatus);
    		} else {
    			audioCacheService.setStatus(file, cacheStatus);
    		}
    	}
	}

	/**
	 * Changes the text of the status text view to display a status from the CacheStatus enum.
	 * 
	 * @param cacheStatus The status enum the text of which should be placed in the status text view.
	 */
	void setStatus(CacheStatus cacheStatus) {
    	if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
    	if (statusText != null) {
    		if (cacheStatus != CacheStatus.STOPPED && cacheStatus != CacheStatus.READY) {
        		statusText.setText(cacheStatus.getLabel(this));
    		} else {
    			statusText.setText("");
    		}
    	}
	}
	
	/**
	 * Plays the shown track. Local files and assets play at once. A remote, non-live item plays
	 * from the cache when the file is there, or streams in STREAM mode. Otherwise, if no download
	 * is already queued, running, done or playing, it starts a download with the same flags
	 * context item 11 uses for download-and-play. A live stream item takes no path here, and
	 * without the cache service only a toast appears.
	 */
	void startPlayback(PlayMode playMode) {
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(currentTrack) == false) {
			return;
		}

		// The service is handed this playlist before the PLAY intent names a track index in it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setPlaylistMode(true);
		}

		Intent serviceIntent;
		AudioItem audioItem = playlist.getItem(currentTrack);
		if (audioItem == null) {
			return;
		}
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			serviceIntent = new Intent("com.caltanex.muzammilhasballah.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", currentTrack);
			serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
			// The seek bar holds milliseconds; a positive value resumes there and is stored in the
			// cache, otherwise playback starts at 0 and 0 is stored.
			int seekPosition = this.getSeekPosition();
			if (seekPosition > 0) {
				serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(audioItem.getUri(), seekPosition);
				}
			} else {
				serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", 0);
				if (audioCacheService != null) {
					audioCacheService.setProgress(audioItem.getUri(), 0);
				}
			}
			setStatus(CacheStatus.PLAYING);
			startAndBind(serviceIntent);
			return;
			
		} else if (!audioItem.getTrackType().isLiveStream() && audioItem.isRemote()) {
	
			// Streamable track.
			if (audioCacheService != null) {
				if (audioCacheService.hasFile(audioItem.getUri())) {
					serviceIntent = new Intent("com.caltanex.muzammilhasballah.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", currentTrack);
					serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
					int seekPosition = this.getSeekPosition();
					if(seekPosition > 0) {
						serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(audioItem.getUri(), seekPosition);
					} else {
						serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", 0);
						audioCacheService.setProgress(audioItem.getUri(), 0);
					}
		
		    		// The label says STREAMING only when the service is already streaming this
		    		// very file; otherwise the cached file plays as PLAYING.
		    		if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
		    			setStatus(CacheStatus.STREAMING);
		    		} else {
		    			setStatus(CacheStatus.PLAYING);
		    		}
		    		
					startAndBind(serviceIntent);
		
				}  else if (playMode == PlayMode.STREAM) {
					serviceIntent = new Intent("com.caltanex.muzammilhasballah.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", currentTrack);
					serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
					int seekPosition = this.getSeekPosition();
					if(seekPosition > 0) {
						serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(audioItem.getUri(), seekPosition);
					} else {
						serviceIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", 0);
						audioCacheService.setProgress(audioItem.getUri(), 0);
					}
		    		// In STREAM mode the label is PLAYING only when the service already plays this
		    		// file from disk.
		    		if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromFile()) {
		    			setStatus(CacheStatus.PLAYING);
		    		} else {
		    			setStatus(CacheStatus.STREAMING);
		    		}
					startAndBind(serviceIntent);
					
				} else if (isDownloadable(audioItem.getUri())) {
					String uriString = audioItem.getUri();
					if (uriString == null || uriString.length() == 0) {
						return;
					} else if (StorageUtils.isExternalStorageAvailable()) {
						int seekPosition = this.getSeekPosition();
						// The current position is stored first, so playback resumes there once the
						// download arrives.
						audioCacheService.setProgress(audioItem.getUri(), seekPosition);
						if (audioCacheService.download(uriString, false, true) == false) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * true means playback is running: the pause button is shown, the play button hidden, and a tap
	 * on the button area pauses; false reverses all three.
	 */
	void setPlayButtonVisible(boolean visible) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			View.OnClickListener toggleClickListener = visible ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(toggleClickListener);
	    }
	    if (playButton != null) {
	    	playButton.setVisibility(!visible ? View.VISIBLE : View.GONE);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	    }
	}

	/**
	 * True unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or PLAYING for the URI; false
	 * when no cache service is bound.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService != null) { 
			CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING)  == false ? true : false;
		} else {
			return false;
		}
	}
	
	/**
	 * True when the service plays this playlist, whichever track; isCurrentPlaying also requires
	 * the shown track.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null ? (playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist())) : false) : false;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(uri);
			return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING) ? true : false;
		} else {
			return false;
		}
	}
	
	void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private boolean isCurrentPlaying() {
		return audioService != null ? (playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack) : false) : false;
	}
	
	/**
	 * Null and empty never match; since getCurrentFileUri returns "" when there is no item, that
	 * case never matches either.
	 */
	final boolean isCurrentFile(String file) {
		return (file == null || file.length() == 0 || file.equals(getCurrentFileUri()) == false) ? false : true;
	}
	
	/**
	 * Acts only when the shown track is the one the service plays. The cache gets PAUSED before
	 * the PAUSE intent is sent, so the stored status is set even before the service reacts.
	 */
	final void pausePlayback() {
    	if (audioService == null || playlist == null) {
    		return;
    	}
    	boolean currentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
    	if (currentIsPlaying) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
			}
	    	Intent pauseService = new Intent("com.caltanex.muzammilhasballah.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseService);
    	} else {
    		return;
    	}
	}
	
	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
    	if (statusText != null) {
    		statusText.setText(text);
    	}
	}
	
	/**
	 * The seek bar progress in milliseconds, or 0 when the view cannot be found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}	
	
	/**
	 * Without the cache service the status line is left unchanged.
	 */
	final void resolveStatusFor(String file) {
		if (audioCacheService != null) {
			setStatus(audioCacheService.getStatus(file));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at the current track.
	 */
	final String getCurrentFileUri() {
		AudioItem audioItem = (playlist != null ? playlist.getItem(currentTrack) : null);
		return (audioItem != null ? audioItem.getUri() : "");
	}
	
	/**
	 * Only a positive stored position is applied, so a stored 0 leaves the bar and time as they
	 * are.
	 */
	final void updateProgressFor(String file) {
    	if (audioCacheService != null) {
	    	int seekPosition = audioCacheService.getProgress(file);
	    	if (seekPosition > 0 && getSeekBar() != null) {
    			seekBar.setProgress(seekPosition);
    			setCurrentTime(FormatUtils.formatMillis(seekPosition));
    		}
    	}
	}
	
	/**
	 * The go-to-current-track item shows when the service plays this playlist but a different
	 * track than the one shown. The menu is invalidated only on a change, and nothing happens
	 * before onCreateOptionsMenu has found the item.
	 */
	final void updateMenuVisibility() {
		if (goToCurrentTrackItem == null) {
			return;
		}
    	boolean visible = goToCurrentTrackItem.isVisible();
    	boolean newVisibility = audioService != null 
    			&& currentTrack != -1 
    			&& (isCurrentPlaylistPlaying()) 
    			&& !(playlist != null ? playlist.getNowPlayingIndex() == currentTrack : false);
    	if (visible != newVisibility) {
    		goToCurrentTrackItem.setVisible(newVisibility);
    		invalidateOptionsMenu();
    	}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility for the shown URI and invalidates the menu
	 * at most once. Download needs a remote item not in the cache and not already queued or
	 * downloading; cancel needs a running download; delete needs the cached file. Without a cache
	 * service or playlist all three are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(currentTrack);
			boolean isStreamable = (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(uri));
	    	if (downloadItem != null) {
	    		boolean visible = downloadItem.isVisible();
	    		boolean newVisibility = isStreamable && isDownloadable(uri);
	    		if (visible != newVisibility) {
	    			downloadItem.setVisible(newVisibility);
	    			invalidate = true;
	    		}
	    	}
	    	if (cancelDownloadItem != null) {
	    		boolean visible = cancelDownloadItem.isVisible();
	    		boolean newVisibility = isStreamable && (audioCacheService != null ? (audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING) : false);
	    		if (visible != newVisibility) {
	    			cancelDownloadItem.setVisible(newVisibility);
	    			invalidate = true;
	    		}
	    	}
			if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		boolean newVisibility = (audioCacheService.hasFile(getCurrentFileUri()));
	    		if (visible != newVisibility) {
	    			deleteItem.setVisible(newVisibility);
	    			invalidate = true;
	    		}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTime(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
	}
	
	/**
	 * Looks the bar up again if onStop cleared it; the time text is reset even when the bar is
	 * missing.
	 */
	final void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");	
    }
	
    /**
     * Always looks the bar up again. When the service is prepared and plays the shown track, the
     * maximum and total come from the player in milliseconds, and while playing it posts
     * positionUpdater after 1000 ms, which calls this method again. This forms a one-second loop
     * that ends once the player stops or plays another track. Otherwise the position stored in the
     * cache is shown. A new change listener is attached on each call.
     */
    final void updateSeekBar() { // package access for positionUpdater
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar == null || audioService == null) {
    		return;
    	} else {
    		boolean currentIsPlaying = (playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack) : false);
    		
    		if (audioService.isPrepared() && currentIsPlaying) {
    			seekBar.setMax(audioService.getDuration());
    			int seekPosition = audioService.getPosition();
    			if (seekPosition > 0) {
    				seekBar.setProgress(seekPosition);
    				setCurrentTime(FormatUtils.formatMillis(seekPosition));
    			} else {
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    			int duration = audioService.getDuration();
    			if (duration > 0) {
    				setTotalTime(FormatUtils.formatMillis(duration));
    			} else {
    				setTotalTime("0:00");
    			}
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(positionUpdater, 1000);
    			}
    		} else {
    			AudioItem audioItem = null;
    			if (playlist != null) {
    				audioItem = playlist.getItem(currentTrack);
    			}
    			if (audioCacheService != null && audioItem != null) {
    				int seekPosition = audioCacheService.getProgress(audioItem.getUri());
    				if (seekPosition > 0) {
    					seekBar.setProgress(seekPosition);
    					setCurrentTime(FormatUtils.formatMillis(seekPosition));
    				} else {
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
				} else {
    				seekBar.setProgress(0);
				}
    		}
    	
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
	    	
	    	setPlayButtonVisible(audioService.isPlaying() && currentIsPlaying);
    	}
    }
	
	/**
	 * RepeatingTimer exposes its running flag, handler, task and interval, which the two methods
	 * below drive directly.
	 */
	private RepeatingTimer positionPoller = new RepeatingTimer(new PositionTimerCallback(this));
    
    /**
     * The running flag keeps a second call from posting the task twice.
     */
    final void startPositionTimer() {
		if (positionPoller != null) {
			RepeatingTimer timer = positionPoller;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.intervalMillis);
				timer.running = true;
			}
		}
	}
	
	/**
	 * Acts only once setCurrentTime has found the current-time view; it then leaves that view
	 * visible whatever state the timer left it in.
	 */
	final void stopPositionTimer() {
		if (positionPoller != null && currentTimeView != null) {
			RepeatingTimer timer = positionPoller;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs updateSeekBar on the seek bar's message queue; updateSeekBar reposts it each second
	 * while playing.
	 */
	Runnable positionUpdater = new Runnable() {
		public void run() {
			updateSeekBar();
		}
	};
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast20719);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
	    	try {
	    		String textColor = "#000000";
		        String newTextColor = "";
		        // A short colour string is widened by doubling each digit, for example "#1A2"
		        // becomes "#11AA22"; 7 and 9 character strings are used as they are. An unparsable
		        // colour is ignored and the default colour stays.
		        if(textColor.charAt(0) == '#') {
		            //  COLOR STRING LENGTH CAN BE 4, 5, 7 OR 9  
		            switch (textColor.length()) {
		                case 4:
		                case 5: {
		                    //  IF THE COLOR STRING LENGTH IS 4 (#RGB) OR 5 (#ARGB) THEN CONVERT IT TO 7 (#RRGGBB) OR 9 (#AARRGGBB) 
		                    newTextColor = "#";
		                    for (int i = 1; i < textColor.length(); i++) {
		                        char c = textColor.charAt(i);
		                        newTextColor += c;newTextColor += c;
		                    }
		                    break;
		                }
		                default: {
		                    newTextColor = textColor;
		                    break;
		                }
		            }
		        } else
		            newTextColor = textColor;
		        statusTextView.setTextColor(Color.parseColor(newTextColor));
	    	} catch (IllegalArgumentException e) {
	    		
	    	}
        }
        
		playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
	    	// The play button, the pause button and the button area all open the same context
	    	// menu.
	    	registerForContextMenu(playButton);
	    }
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
	    }
	    if (buttonsView == null) {
	    	buttonsView = findViewById(R.id.buttons);
		}
	    if (buttonsView != null) {
	    	registerForContextMenu(buttonsView);
	    }
	    
	    if (themeId == -1) {
	    	themeId = ActionBarHelper.findIndex(Podcast20719_Episode.this, "com.caltanex.muzammilhasballah.Podcast20719");
	    }
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		ActionBarHelper.configure(actionBar, true, themeHelper.forScreen(this,"list"));

	    	if (themeId >= 0) {
	            // Set up the action bar.
	    		ActionBarHelper.setTitle(actionBar, ActionBarHelper.getAppTitle(this, themeId));
	    	} else {
	    		ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
	    	}
    	}
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		BackgroundImages.load(backgroundImage, getResources());
    	}

    	// The saved "Track" index is used when the activity is recreated.
    	if (savedInstanceState != null) {
    		this.currentTrack = savedInstanceState.getInt("Track");
    		if (playlist != null && currentTrack != -1) {
    			showTrack(currentTrack);
    		}
    	}
    	
    	if (playlist != null && currentTrack == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast20719_PlaylistManager.getCurrentPlaylist();
	        	showTrack(trackIndex);
	        }
    	}
    	

		ActivityTracker.onCreate(this);
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case 11: {
				if (audioCacheService != null) {
					// The third argument is true here and false in case 12, matching the AUTOPLAY
					// extra each case sends without the service.
					audioCacheService.download(getCurrentFileUri(), false, true);
				} else {
					Intent downloadIntent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				break;
			}
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			case 15:
				startPlayback(playMode);
				break;
			case 16:
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				break;
			case 17:
				if (isCurrentPlaylistPlaying()) {
					Intent stopService = new Intent("com.caltanex.muzammilhasballah.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopService);
				}
				break;
			case 18:
				if (isCurrentPlaylistPlaying()) {
					// Rewinding resets the player and the now-playing item's stored position; the
					// visible bar is reset only when the shown track is the one playing.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getNowPlayingItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteAudio(getCurrentFileUri());
				} else {
					Intent deleteIntent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(currentTrack);
			boolean isStreamable = (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(getCurrentFileUri()));
			if (isStreamable) {
				if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()) == true) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String uri = getCurrentFileUri();
				CacheStatus cacheStatus;
				// Streaming is offered only when the cache shows no stream, download, finished
				// file, playback or pause for the URI.
				boolean isStreamingCapable = audioCacheService != null 
						&& (cacheStatus = audioCacheService.getStatus(uri)) != CacheStatus.STREAMING 
						&& cacheStatus != CacheStatus.DOWNLOADING 
						&& cacheStatus != CacheStatus.DOWNLOADED 
						&& cacheStatus != CacheStatus.PLAYING 
						&& cacheStatus != CacheStatus.PAUSED;
				if (isStreamingCapable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if(isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if(isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasFile(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
        	case 0:
        		dialog = InfoDialog.create(this);
        		break;
	        default:
	            dialog = super.onCreateDialog(id);
	            break;
	    }
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					String currentText = "";

					// Set a share intent
					String subject = getTitle().toString();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(currentTrack);
						if (audioItem != null) {
							currentText = audioItem.getTitle();
							String author = audioItem.getAuthor();
							String artist = audioItem.getArtist();
							String dateTime = audioItem.getDate();
							boolean showAuthor = (author != null && author.length() > 0);
							boolean showArtist = (artist != null && artist.length() > 0);
							boolean showDatetime =(dateTime != null && dateTime.length() > 0);
							if (showAuthor || showArtist || showDatetime) {
								currentText += " (";
								if (showAuthor) {
									currentText += author;
									if (showArtist) {
										currentText += (", " + artist);
									}
									if (showDatetime) {
										Date date = DateParser.parse(dateTime);
										if (date != null) {
											currentText += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								} else if (showArtist) {
									currentText += artist;
									if (showDatetime) {
										Date date = DateParser.parse(dateTime);
										if (date != null) {
											currentText += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								} else if (showDatetime) {
									Date date = DateParser.parse(dateTime);
									if (date != null) {
										currentText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								currentText += ")";
							}
							currentText += (" " + audioItem.getUri());
						}
						subject = currentText;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
				    shareIntent.setType("text/plain");
				    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				    shareActionProvider.setShareIntent(shareIntent);	
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast20719_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
	    	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (trackIndex != -1) {
	    		showTrack(trackIndex);
	    	}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(Podcast20719_Episode.this, PodcastPreferences.class);
				this.startActivity(intent);
				break;
		    case R.id.goto_current_track:
		    	if (playlist != null) {
		    		int nowPlayingTrack = playlist.getNowPlayingIndex();
		    		if (nowPlayingTrack != -1) {
		    			showTrack(nowPlayingTrack);
		    		} else {
		    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    		}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		    	break;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case R.id.rewind:
				if(isCurrentPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getNowPlayingItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteAudio(getCurrentFileUri());
				} else {
					Intent deleteIntent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				break;
	    	case R.id.stop:
				if (isCurrentPlaylistPlaying()) {
					Intent stopService = new Intent("com.caltanex.muzammilhasballah.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopService);
				}
	    		break;
			default:
				if (ActionBarHelper.handleMenuItem(this, item)) {
	
				} else {
					handled = super.onOptionsItemSelected(item);
				}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int nowPlayingTrack = playlist.getNowPlayingIndex();
				goToCurrentTrackItem.setVisible(playing && nowPlayingTrack != -1 && nowPlayingTrack != currentTrack);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(currentTrack);
			boolean isStreamable = (audioItem != null && audioItem.isRemote() && !audioCacheService.hasFile(uri));
			
			if(downloadItem != null) {
				downloadItem.setVisible(isStreamable && isDownloadable(uri));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(uri));
			}
			if(deleteItem != null) {
				deleteItem.setVisible((audioCacheService.hasFile(getCurrentFileUri())));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity shows the same track.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished directly instead of leaving it to the default back handling.
		ActivityTracker.onBackPressed(this);
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
	
		if (playlist == null) {
			playlist = Podcast20719_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				Intent playlistIntent = getIntent();
				if (playlistIntent != null) {
					int trackIndex = playlistIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (audioServiceBound || audioServiceBinding) {
		} else {
	    	audioServiceBinding = true;
	    	Intent intent = new Intent("com.caltanex.muzammilhasballah.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value the PLAY intents and AudioServiceReceiver use.
			intent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheBound || audioCacheBinding) {
		} else {
        	audioCacheBinding = true;
        	Intent intent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
	        audioServiceReceiver = new AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			// The three filters list the actions that AudioServiceReceiver, FileDownloaderReceiver
			// and AudioCacheServiceReceiver check, all under the DEFAULT category.
			intentFilter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
	        fileDownloaderReceiver = new FileDownloaderReceiver(this);
	        if (fileDownloaderReceiver != null) {
	        	registerReceiver(fileDownloaderReceiver, intentFilter);
	        }
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
	        if (audioCacheReceiver != null) {
	        	registerReceiver(audioCacheReceiver, intentFilter);
	        }
		}

		// Shows the stored or live position at once; with the service not yet bound it returns
		// without changes.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The paused-time blink stops with the screen; showTrack starts it again once bound.
		stopPositionTimer();
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast20719_cache.dat");
		} else {
			Intent intent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", "Podcast20719_cache.dat");
			startService(intent);
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
		
		ActivityTracker.onStop(this);
	}
}
