/*
 * An Android list screen for one podcast playlist that controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built in
 * place from bundled tracks or loaded, expanded and saved by Podcast20719_PlaylistManager. In that
 * second case the requests go out as intents and the results come back as broadcasts to
 * Podcast20719_PlaylistManagerReceiver, which installs the playlist and calls bindListAdapter.
 * onStart binds both services and registers four receivers, and onStop unbinds and unregisters
 * them, so the service fields can be null at almost any point and most methods check them first.
 * Context-menu entries carry a numeric group id that onContextItemSelected turns into a ringtone,
 * share, download, play, pause, stop, rewind or delete action. Track details are fetched
 * asynchronously behind dialog 3, shown in dialog 2, and kept across recreation in the
 * saved-instance bundle.
 */
package com.caltanex.muzammilhasballah;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast20719 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Both onCreate and expandPlaylist pass this path to PlaylistBuilder, so the playlist built in
	 * place and the expanded one share one location.
	 */
	private static final String PLAYLIST_PATH = "Podcast20719/podcast_playlist_588612_548182_20719";
	/**
	 * Gates the two download entries that onCreateContextMenu offers for items not yet cached.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by every instance; onCreate uses it to choose the action-bar layout for the "list"
	 * screen.
	 */
	private static ScreenStyles listHelper = new ScreenStyles();
	
	/**
	 * Started by the cache receiver when the cache file is loaded, and cancelled in onStop.
	 */
	CacheMetadataTask metadataTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState only while
	 * that dialog is showing, and read back in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* texts are filled by applyTrackInfo, rendered by onPrepareDialog(2) and
	 * persisted under TrackInfo* keys in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being requested. Case 6 of the context menu sets it, and
	 * fetchTrackInfo and onDestroy clear it. When it is non-null in a restored bundle, onCreate
	 * loads the playlist with a zero max age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running track-info task, cancelled in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * If a live stream's URI equals this value, onPrepareDialog skips the Shoutcast query and
	 * shows an empty status instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) rather than
	 * being built from bundled tracks. onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, bindListAdapter starts track 0 once both the playlist and the audio service are
	 * available, then clears the flag.
	 */
	boolean restorePending;
	private boolean retainingConfiguration;
	/**
	 * ListView state taken from the restored bundle and applied, then dropped, in onResume.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to every list position before that position is used as a playlist index.
	 */
	private int listOffset;
	Playlist playlist;
	AudioCacheStore cacheStore;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView titleView;
	private ImageView backgroundImage;
	private String statusText;
	AudioService audioService;
	private Podcast20719_AudioServiceReceiver audioServiceReceiver;
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;
	private Podcast20719_AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast20719_SetRingtoneReceiver ringtoneReceiver;
	private Podcast20719_PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means not resolved yet; onCreate asks ActionBarHelper for the real id.
	 */
	int themeId = -1;
	private PlayMode playbackMode = PlayMode.STREAM;
	private Toast toast = null;
	boolean audioServiceBound = false;
	private boolean bindingService = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = false;
	boolean unusedFlag = false;
	/**
	 * Created on the main thread with the activity, so runnables posted to it from the track-info
	 * paths run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The connection and listener objects are created once per activity and reused by every bind
	 * and unbind call.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	private SeekBarListener seekBarListener = new SeekBarListener(new SeekBarCallback(this));
	Runnable positionUpdater = new PositionUpdater(this);
	
	/**
	 * Builds the share text for one item. Example: title "Ep 1", author "Ann", artist "Bob" and no
	 * date give "Ep 1 (Ann, Bob) " followed by the URI, wrapped in the listening_to string.
	 * Without a title the label is just the URI, or empty, and a null item also yields an empty
	 * label.
	 */
	private String getListeningText(AudioItem audioItem) {
		String label = "";
		if(audioItem != null) {
			label = audioItem.getTitle();
			if(label != null && label.length() > 0) {
				String composer = audioItem.getAuthor();
				boolean dateAvailable = true;
				String performer = audioItem.getArtist();
				String publicationDate = audioItem.getDate();
				boolean composerAvailable = composer != null && composer.length() > 0;
				boolean performerAvailable = performer != null && performer.length() > 0;
				if(publicationDate == null || publicationDate.length() <= 0) {
					dateAvailable = false;
				}
				// The parenthesised part lists author, then artist, then date, joined with commas
				// and skipping any that are empty. The artist comes first only when there is no
				// author.
				if(composerAvailable || performerAvailable || dateAvailable) {
					String info = label + " (";
					if(composerAvailable) {
						info = info + composer;
						if(performerAvailable) {
							info = info + ", " + performer;
						}
						if(dateAvailable) {
							// The date string goes through DateParser and is shown as an
							// abbreviated date without a time.
							info = info + ", " + DateUtils.formatDateTime(this, DateParser.parse(publicationDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(performerAvailable) {
						info = info + performer;
						if(dateAvailable) {
							info = info + ", " + DateUtils.formatDateTime(this, DateParser.parse(publicationDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(dateAvailable) {
						info = info + DateUtils.formatDateTime(this, DateParser.parse(publicationDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					label = info + ")";
				}
				// The title is non-empty on this path, so a space always separates the label from
				// the URI.
				if(label.length() > 0) {
					label = label + " ";
				}
				label = label + audioItem.getUri();
			}
			else {
				String address = audioItem.getUri();
				if(address != null && address.length() > 0) {
					label = audioItem.getUri();
				}
				else {
					label = "";
				}
			}
		}
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * Checks run in a fixed order: external storage must be mounted, a playlist must exist, the
	 * index must be valid, the item must not be a live stream, and a phone radio must be present
	 * for the ringtone type. Each failed check shows a long toast. Once all pass, the work goes to
	 * SetRingtoneService, and its outcome is broadcast to Podcast20719_SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String externalState = Environment.getExternalStorageState();
		if("mounted".equals(externalState)) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if(audioItem != null) {
					if(audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean supportsMobile = true;
						// A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE
						// blocks, and it blocks only TYPE_RINGTONE; notification and alarm sounds
						// still go through.
						if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							supportsMobile = false;
						}
						if(!supportsMobile && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.caltanex.muzammilhasballah.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.caltanex.muzammilhasballah.SetRingtoneService.AUDIO_FOLDER", playlist.getAssetFolder());
							intent.putExtra("com.caltanex.muzammilhasballah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis through as
	 * an extra. onCreate passes one day, or 0 when track-info state was restored. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.LOAD", null, this, Podcast20719_PlaylistManager.class);
		intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", "Podcast20719_playlist.json");
		intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use; later calls only swap in the current playlist. The cache
	 * store is replaced only with a non-null service, because onStop is where it is cleared
	 * explicitly.
	 */
	void bindListAdapter(ListView listView) {
		if(listView != null) {
			if(getListAdapter() == null) {
				setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService));
			}
			else {
				PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
					if(audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}
			// Restores the scroll position written by savePosition, defaulting to the top (0, 0)
			// when nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			// Starts the first track only when the service is idle, or is paused on a different
			// playlist. The flag stays set while the playlist or the service is missing, so a
			// later call can still act on it.
			if(restorePending && playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isIdle() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
				restorePending = false;
			}
		}
	}
	
	/**
	 * Clears the in-flight markers, then hands the result to TrackInfoReadyRunnable through the
	 * main handler, so it is processed after the current call returns.
	 */
	void fetchTrackInfo(AudioItem audioItem, ShoutcastStatus shoutcastStatus) {
		currentTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new TrackInfoReadyRunnable(this, audioItem, shoutcastStatus));
		}
	}
	
	void applyTrackInfo(AudioItem audioItem, ShoutcastStatus shoutcastStatus) {
		// ShoutcastStatus.empty() is compared by reference; that exact instance means no status.
		if(shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(shoutcastStatus.getSongTitle().length() > 0) {
				// Example: item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + shoutcastStatus.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Status reads online when the server status is non-zero, followed by one line each
			// for current/unique, peak and maximum listeners, then bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(shoutcastStatus.getServerStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastStatus.getCurrentListeners()), Integer.valueOf(shoutcastStatus.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastStatus.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastStatus.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastStatus.getBitrate())))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}
	
	/**
	 * Pushes the mode to the service and the playlist, then stores its enum name under REPEAT_MODE
	 * in the shared preferences. One Toast instance is reused, so repeated taps replace its text
	 * instead of queueing new toasts. A null or empty message, as the options-menu paths pass,
	 * shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.caltanex.muzammilhasballah.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			if(toastMessage != null && toastMessage.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}
	
	static boolean isPositionDisplayEnabled() {
		return false;
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and the file at the
	 * service's path for that URI exists on disk.
	 */
	boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
	boolean differsFromLastHtml(String html) {
		// A null value returns false, so a null URI also takes the empty-status path.
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Moves the playlist cursor even when no service is bound. The item is read from the adapter,
	 * so the adapter must already be set. The service gets this playlist before the play intent
	 * goes out.
	 */
	void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if(audioItem != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setForegroundPlayback(true);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", index);
				// A cached progress of 0 or more becomes a SEEK_TO extra, so playback resumes
				// where it stopped; a negative value means no saved position.
				if(audioCacheService != null) {
					int seekPosition = audioCacheService.getProgress(audioItem.getUri());
					if(seekPosition >= 0) {
						playIntent.putExtra("com.caltanex.muzammilhasballah.extra.SEEK_TO", seekPosition);
					}
				}
				startService(playIntent);
				// Dropping the cached view makes the next setStatusText look the title view up
				// again.
				titleView = null;
				if(!audioServiceBound) {
					bindingService = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	// Hands the new playlist to the audio service, keeping the service's current track selected in it.
	void syncPlaylistWithService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist currentPlaying = audioService.getPlaylist();
			if(currentPlaying != null) {
				// Static refresh done before the playlists are compared.
				Playlist.refreshState();
				// When the service's playlist matches the activity's current one, no index mapping
				// is needed. Otherwise the new playlist is handed over only if it is the same
				// playlist the service is playing.
				if(!currentPlaying.matches(playlist)) {
					if(!currentPlaying.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaying.getCurrentIndex();
					// The service's stored index is trusted only when it points at the item that
					// is actually playing. Otherwise the playing item is looked up in the new
					// playlist, first by item and then by URI.
					if(index == -1 || !AudioItem.isSameItem(currentPlaying.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 leaves the new playlist's cursor unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the list show the correct playing or paused
				// marker.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Reached also when the service has no playlist yet; in that case the new one is
			// handed over without any mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * The text is stored so onSaveInstanceState can persist it under StatusText. playTrack and
	 * onStop null the view, so it is looked up again on demand.
	 */
	void setStatusText(String text) {
		statusText = text;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}
	
	static boolean isNowPlayingDisplayEnabled() {
		return false;
	}
	
	/**
	 * Only the three RingtoneManager types map to a label; any other value throws
	 * IllegalArgumentException. setRingtone passes only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		if(ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			name = getString(R.string.ringtone);
		}
		else if(ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			name = getString(R.string.notification_sound);
		}
		else if(ringtoneType == RingtoneManager.TYPE_ALARM) {
			name = getString(R.string.alarm_sound);
		}
		else {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	static boolean usesForegroundPlayback() {
		return true;
	}
	
	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}
	
	static boolean isListRestoreEnabled() {
		return false;
	}
	
	/**
	 * Builds an empty playlist shell with the shared path and settings, publishes it through the
	 * manager's static setter, then asks the manager to fill it from the four resource arrays and
	 * save the result. The refresh spinner stays on until a PLAYLIST_EXPANDED or ERROR broadcast
	 * hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20719_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
									.setPath(PLAYLIST_PATH)
									.setPlaylistMode(PlaylistMode.MANUAL)
									.setShuffleMode(getShuffleMode())
									.setRepeatMode(RepeatMode.OFF)
									.setEpisodeActivity("com.caltanex.muzammilhasballah.Podcast20719_Episode")
									.build();
		if(newPlaylist != null) {
			Podcast20719_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20719_track_files);
			intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20719_track_titles);
			intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20719_track_descriptions);
			intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20719_track_types);
			intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", "Podcast20719_playlist.json");
			intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	
	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and the pixel offset of its top (0 when the list has no
	 * children) in the activity's preferences, for bindListAdapter to read. It also stores the
	 * player state name and the current index. onPause calls it, and so does refresh before
	 * expanding.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int top = child == null ? 0 : child.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * The receivers use this to ignore playback broadcasts that concern another playlist.
	 */
	final boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Picks the share text in three steps. If the service is active, its now-playing text is used,
	 * unless it equals the no_track string, with the current item's URI appended. Otherwise the
	 * playlist's current item is described through getListeningText. If both give nothing, the
	 * text falls back to "listening to" plus the app title.
	 */
	private Intent buildShareIntent() {
		String description = "";
		if(audioService != null && audioService.isActive()) {
			String lastText = audioService.getNowPlayingText();
			if(lastText != null && lastText.length() > 0 && !lastText.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, lastText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if(audioItem != null) {
				if(description.length() > 0) {
					description = description + " ";
				}
				description = description + audioItem.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1) {
			description = getListeningText(playlist.getCurrentItem());
		}
		if(description.length() == 0) {
			description = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, description);
		return result;
	}
	
	/**
	 * Before onCreateOptionsMenu has created the refresh item, the request is only recorded in
	 * progressPending.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	/**
	 * The pending flag is cleared too, so a finished refresh is not replayed as a spinner when the
	 * menu is built later.
	 */
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * The intent carries only the file name. The playlist itself reaches the manager through the
	 * static setter, which must be called before startService.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.SAVE", null, this, Podcast20719_PlaylistManager.class);
		intent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", "Podcast20719_playlist.json");
		Podcast20719_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Both flags guard against a second bind while one is in flight. onStop resets them together
	 * after unbinding.
	 */
	final void bindAudioService() {
		if(!audioServiceBound && !bindingService) {
			bindingService = true;
			Intent intent = new Intent("com.caltanex.muzammilhasballah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The tracker is notified before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			if(viewId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.caltanex.muzammilhasballah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.caltanex.muzammilhasballah.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			}
			else if(viewId == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(viewId == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(viewId == R.id.prev) {
				// When the service is playing this playlist, previous and next are delegated to
				// it. Otherwise only the local cursor moves and the list redraws to show the new
				// current row.
				if(isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null) {
					playlist.next(AdvanceTrigger.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.indicator_shuffle_box) {
				ShuffleMode mode;
				String message;
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(viewId == R.id.indicator_repeat_box) {
				// Each tap moves the repeat mode one step along the cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF. OFF is assumed when there is no playlist.
				RepeatMode nextMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch(nextMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		AudioItem audioItem;
		boolean processed;
		int item_index = item.getItemId();
		if(item_index == -1) {
			result = super.onContextItemSelected(item);
		}
		else {
			item_index += listOffset;
			switch(item.getGroupId()) {
			case 1: {
				// The three ringtone groups act only when their matching allow flag is set.
				if(ringtoneAllowed) {
					setRingtone(item_index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(notificationAllowed) {
					setRingtone(item_index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(alarmAllowed) {
					setRingtone(item_index, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 4: {
				if(shareAllowed) {
					// Shares the chosen row rather than the current track; an empty description
					// falls back to the app title.
					Intent intent = null;
					if(playlist != null) {
						audioItem = playlist.getItem(item_index);
						if(audioItem != null) {
							String describedItem = getListeningText(audioItem);
							String text = describedItem;
							if(describedItem.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if(playlist != null) {
					audioItem = playlist.getItem(item_index);
					if(audioItem != null) {
						// Storing the item before showDialog matters because onPrepareDialog(3)
						// reads trackInfoItem to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {	//download & play
				if(playlist != null) {
					audioItem = playlist.getItem(item_index);
					// Groups 11 and 12 differ only in the autoplay flag. Without a bound cache
					// service, a DOWNLOAD intent starts the service with the URI instead.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			}
			case 12: {
				if(playlist != null) {
					audioItem = playlist.getItem(item_index);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {	//cancel download
				// Cancelling requires a bound cache service; no intent fallback exists.
				if(playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(item_index);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			case 14: {
				playTrack(item_index);
				break;
			}
			case 15: {
				playTrack(item_index);
				break;
			}
			case 16: {
				processed = false;
				// Pause (16) and stop (17) act only when the row is the current track of the
				// playlist the service is playing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_index)) {
					processed = true;
				}
				if(processed) {
					this.audioService.refreshPlaylist();
					this.audioService.setForegroundPlayback(true);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				processed = false;
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_index)) {
					processed = true;
				}
				if(processed) {
					this.audioService.refreshPlaylist();
					this.audioService.setForegroundPlayback(true);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 18: {
				if(audioService != null && playlist != null) {
					// For the current track, rewinding seeks the service to 0 and clears the saved
					// progress. For any other row it only clears the saved progress, which needs
					// the cache service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_index)) {
						this.audioService.refreshPlaylist();
						this.audioService.setForegroundPlayback(true);
						this.audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(item_index), 0);
						}
						processed = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(item_index), 0);
						processed = true;
					}
					else {
						processed = false;
					}
					if(processed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {	//delete from cache
				if(playlist != null) {
					audioItem = playlist.getItem(item_index);
					if(audioItem != null) {
						// Without a bound cache service, a DELETE intent starts it to remove the
						// file.
						if(audioCacheService != null) {
							audioCacheService.deleteAudio(audioItem.getUri());
						}
						else {
							Intent intent = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
				break;
			}
			}
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		if(themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.configure(actionBar, false, listHelper.forScreen(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			BackgroundImages.load(backgroundImage, getResources());
		}
		
		boolean getTrackInfo;
		if(icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			trackInfoItem = icicle.getParcelable("GettingTrackInfo");
			// Track info counts as pending when a fetch was in progress or the info dialog was
			// showing.
			getTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			getTrackInfo = false;
		}
		restorePending = false;
		// If the manager is not already loading, an expandable playlist is loaded from the saved
		// JSON with a one-day max age, dropped to 0 when track info was pending. A non-expandable
		// playlist is built from bundled tracks and bound straight away.
		if(!Podcast20719_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || getTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this)
									.setPath(PLAYLIST_PATH)
									.loadTracks(this)
									.setPlaylistMode(PlaylistMode.MANUAL)
									.setShuffleMode(getShuffleMode())
									.setRepeatMode(RepeatMode.OFF)
									.setEpisodeActivity("com.caltanex.muzammilhasballah.Podcast20719_Episode")
									.build();
				bindListAdapter(listView);
			}
		} else {
			// A load is already running, for example after a rotation, and its result will come
			// through the playlist receiver. Only a fresh start recomputes the flags; a restart
			// keeps the restored ones.
			if(icicle == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if(Podcast20719_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.attach(this, (LinearLayout)findViewById(R.id.contentLayout));
		LaunchTracker.onLaunch(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		boolean currentTrack = true;
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = listOffset + info.position;
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(audioCacheService != null) {
				// This branch covers remote, downloadable items that are not cached yet.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.hasFile(audioItem.getUri())) {
					if(downloadEnabled) {
						String addr = audioItem.getUri();
						CacheStatus cacheStatus;
						// Downloading is offered only when the item is not already queued,
						// downloading, downloaded or playing. Download-and-play is also hidden
						// while it streams.
						boolean enqueuable = audioCacheService != null
								&& (cacheStatus = audioCacheService.getStatus(addr)) != CacheStatus.QUEUED
								&& cacheStatus != CacheStatus.DOWNLOADING
								&& cacheStatus != CacheStatus.DOWNLOADED
								&& cacheStatus != CacheStatus.PLAYING;
						if(enqueuable) {
							if(audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					String downloadAddr = audioItem.getUri();
					boolean downloading = audioCacheService != null && audioCacheService.getStatus(downloadAddr) == CacheStatus.DOWNLOADING;
					if(downloading) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamAddr = audioItem.getUri();
					CacheStatus streamStatus;
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded or playing.
					boolean streamable = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(streamAddr)) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;
					if(streamable) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}
					// currentTrack is false whenever audioService is null, so the audioService
					// calls below are reached only with a bound service.
					if(!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						currentTrack = false;
					}
					if(currentTrack && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if(currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(audioItem.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// This branch covers local, cached or non-downloadable items; their state is
					// read from the playlist's player state rather than from the service.
					if(!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
						currentTrack = false;
					}
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is already playing. Pause is offered while
					// playing or preparing, and stop unless stopped.
					if(!currentTrack || playerState != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if(currentTrack) {
						if(playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if(playerState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(audioItem.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when a cached file exists for the item.
					if(audioItem != null && audioCacheService.hasFile(audioItem.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if(shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		DialogInterface.OnCancelListener cancelListener;
		DialogInterface.OnClickListener clickListener;
		switch(id) {
		case 0: {
			dialog = InfoDialog.create(this);
			break;
		}
		case 3: {
			cancelListener = new TrackInfoProgressCancelListener(this);
			
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(cancelListener);
			break;
		}
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			clickListener = new TrackInfoOkListener(this);
			cancelListener = new TrackInfoCancelListener(this);
			dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setOnCancelListener(cancelListener).create();
			
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if(shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonMenuItems(inflater, menu, true);
		
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The episode screen gets the index in its intent, while the playlist is passed through
		// the manager's static setter.
		int index = listOffset + position;
		if(index >= 0) {
			Intent intent = new Intent(this, Podcast20719_Episode.class);			//set intent for playback screen
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast20719_PlaylistManager.setCurrentPlaylist(playlist);	//set playlist (contains all info about tracks)
			ActivityTracker.startActivity(this, new ActivityLauncher(this, intent));
		}
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// finish marks the item as handled. Unhandled items go to ActionBarHelper, then to super.
		int itemId = item.getItemId();
		boolean finish = false;
		switch(itemId) {
		case R.id.stop: {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			finish = true;
			break;
		}
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			finish = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved first, so bindListAdapter can restore it once the
			// expanded playlist arrives.
			savePosition();
			expandPlaylist();
			
			finish = true;
			break;
		}
		case R.id.share: {
			startActivity(buildShareIntent());
			finish = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off: {
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				finish = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				finish = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				finish = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			// Opens the current track only when the service is playing this playlist and a current
			// index exists; this is the same test onPrepareOptionsMenu uses for visibility.
			if(playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if(currentPlaylist && currentTrackIndex != -1) {
					Intent intent = new Intent(this, Podcast20719_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast20719_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			finish = true;
			break;
		}
		}
		if(finish) return true;
		if(ActionBarHelper.handleMenuItem(this, item)) return true;
		if(super.onOptionsItemSelected(item)) return true;
		return false;
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Runs on every pause, so the scroll position and player state in preferences stay fresh.
		savePosition();
		retainingConfiguration = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, status, description) shows its heading,
					// divider and text only when the text is non-empty; otherwise all three are
					// set to GONE.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					lineSeparator = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					lineSeparator = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					lineSeparator = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll restore is posted to the scroll view so it runs after
								// layout.
								scrollView.post(new ScrollPositionRestorer(this, scrollView));
							}
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(lineSeparator != null) {
							lineSeparator.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == 3) {
			AudioItem audioItem = trackInfoItem;
			if(audioItem != null) {
				// Live streams query Shoutcast status. Other items are read either from a bundled
				// asset or from the remote URI.
				if(audioItem.getTrackType().isLiveStream()) {	//live stream
					if(differsFromLastHtml(audioItem.getUri())) {
						trackInfoItem = audioItem;
						ShoutcastStatusCallback statusCallback = new ShoutcastStatusCallback(this, audioItem);
						ShoutcastStatusTask statusTask = new ShoutcastStatusTask(statusCallback);
						currentTask = statusTask;
						statusTask.execute(audioItem.getUri());
					}
					else {
						fetchTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				}
				else {															//non-live stream
					trackInfoItem = audioItem;
					TrackInfoCallback getTrackInfoHandler = new TrackInfoCallback(this, audioItem);
					if(audioItem.isAsset()) {				//asset file
						AssetTrackInfoTask getLocalFileTrackInfo = new AssetTrackInfoTask(getTrackInfoHandler);
						currentTask = getLocalFileTrackInfo;
						try {
							String fileName = audioItem.getUri();
							String assetFolder = playlist.getAssetFolder();
							String assetPath;
							// The asset path is the file name alone when the folder is null or
							// empty; otherwise it is "folder/name".
							if(assetFolder == null || "".equals(assetFolder)) {
								assetPath = fileName;
							}
							else {
								assetPath = assetFolder + "/" + fileName;
							}
							getLocalFileTrackInfo.execute(getAssets().openFd(assetPath));
						}
						catch(IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					}
					else {									//remote file
						RemoteTrackInfoTask getTrackInfoTask = new RemoteTrackInfoTask(getTrackInfoHandler);
						currentTask = getTrackInfoTask;
						getTrackInfoTask.execute(audioItem.getUri());
					}
				}
			}
			else if(handler != null) {
				// With no item to describe, the handler reports that no information is available.
				handler.post(new NoTrackInfoRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows go-to-current-track only when the service is playing this playlist and the
		// playlist has a current index.
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentTrack != null) {
			if(playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrack.setVisible(currentPlaylist && currentTrackIndex != -1);
			}
			else {
				gotoCurrentTrack.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		// For expandable playlists, the manager's status decides what happens: EXPANDED expands
		// again, SAVED reloads with a one-day max age, and any other status does nothing.
		super.onRestart();
		if(playlistExpandable) {
			ActivityTracker.reset();
			PlaylistStatus status = Podcast20719_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// Held until onResume, which applies it to the list and clears it.
		listState = icicle.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.updateTheme(this.getSupportActionBar(), themeId);
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		this.bindAudioService();
		if(!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent startCacheService = new Intent("com.caltanex.muzammilhasballah.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(startCacheService, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(audioCacheReceiver == null) {
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast20719_AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}
		if(audioServiceReceiver == null) {
			IntentFilter audioServiceReceiverIntentFilter = new IntentFilter("com.caltanex.muzammilhasballah.broadcast.STATE_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.POSITION_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.TRACK_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.broadcast.ERROR");
			audioServiceReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast20719_AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceReceiverIntentFilter);
			}
		}
		
		if(ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.caltanex.muzammilhasballah.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.caltanex.muzammilhasballah.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast20719_SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter playlistManagerReceiverIntentFilter = new IntentFilter("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverIntentFilter.addAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast20719_PlaylistManagerReceiver(this);
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistManagerReceiverIntentFilter);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable) {
			if(!Podcast20719_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		if(audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingService = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
		if(adapter != null) {
			adapter.setCacheStore(null);
		}

		if(audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// Hiding the spinner also clears progressPending, so it is not replayed after a restart.
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
}
