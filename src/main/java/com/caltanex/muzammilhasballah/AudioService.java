/*
 * Plays a playlist's tracks, using one fresh AudioPlayer per track. Start intents carry commands
 * that onStartCommand hands to play, pause, stop, skip, previous and rewind. play picks the
 * source, prepare builds the player and prepares it asynchronously, and onPrepared starts it with
 * any pending seek. Every command checks playerState, and setPlayerState copies it into the
 * playlist and the cache status. When a track ends, the next one starts only in playlist mode. The
 * service binds to AudioCacheService on creation to find downloaded files.
 */
package com.caltanex.muzammilhasballah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. A bundled track plays from the playlist's asset folder, a remote
 * one from the download cache's file when the cache holds it, else it is streamed from its url.
 * What happens is told to the screens through broadcasts sent from the onPlayback and onTrack
 * hooks, which SoundboardService silences.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * Shared by every action, extra and broadcast name the service uses.
     */
    private static final String PREFIX = "com.caltanex.muzammilhasballah.";
    /**
     * One id, so startForeground and notify always replace the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Null after releasePlayer until the next prepare; each track gets a new instance.
     */
    AudioPlayer player;
    AudioFocus audioFocus;
    FocusState focusState = FocusState.NoFocus;
    PlayerState playerState = PlayerState.Idle;

    private Playlist playlist;
    private AudioItem currentItem;
    private String currentUri = "";
    /**
     * A position in milliseconds, applied in startPlayer once the player can seek; cleared there
     * even when it could not be applied.
     */
    private int pendingSeek;
    /**
     * True only while a remote item plays from its url instead of a cached file; it chooses
     * STREAMING over PLAYING as the cache status.
     */
    private boolean streaming;
    /**
     * When false, a finished track ends playback instead of moving to the next one.
     */
    private boolean playlistMode = true;
    private boolean foregroundPlayback = true;
    private String nowPlayingText = "";
    /**
     * Set by fail, then sent once and cleared by onPlaybackReset.
     */
    private String errorMessage;
    /**
     * Null until the binding delivers it; until then play() streams remote tracks even if the
     * cache has them.
     */
    private AudioCacheService audioCacheService;
    private final Handler handler = new Handler();

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Any other binder leaves the field null, so playback falls back to streaming.
            if (binder instanceof AudioCacheBinder)
            {
                audioCacheService = (AudioCacheService) ((AudioCacheBinder) binder).getService();
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheService = null;
        }
    };

    /**
     * Re-posts itself every 1000 ms while Playing; once the state changes or the player is
     * released it stops re-posting, and pause, completion and releasePlayer also remove a pending
     * post.
     */
    private final Runnable positionTicker = new Runnable()
    {
        public void run()
        {
            if (playerState == PlayerState.Playing && player != null)
            {
                onPositionChanged("POSITION_CHANGED", player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        audioFocus = new AudioFocus(this, this);
        nowPlayingText = getString(R.string.no_track);
        // BIND_AUTO_CREATE creates the cache service if needed; the connection arrives later, so a
        // track played right after creation may stream.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unbindService(cacheConnection);
        stopForeground(getPlayerFlags());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns the same binder class as the cache service, so clients get this service from
        // getService().
        return new AudioCacheBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is ignored and only START_NOT_STICKY is returned.
        if (intent != null)
        {
            final String action = intent.getAction();

            // Calling equals on the constant means a null action matches nothing instead of
            // throwing.
            if (getPlayAction().equals(action))
            {
                handlePlayIntent(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getNextAction().equals(action))
            {
                skip();
            }
            else if (getPreviousAction().equals(action))
            {
                previous();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
        }

        // Once killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track given by TRACK_INDEX from SEEK_TO. Without an index, or with the index of
     * the paused track, a paused track resumes and a playing one goes on.
     */
    void handlePlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
        // No index counts as the same track; e.g. index 3 while track 3 is paused resumes it, and
        // index 3 while track 5 plays starts track 3.
        boolean sameTrack = (index == -1) || (currentItem != null && index == getTrackIndex());

        if (sameTrack && playerState == PlayerState.Paused)
        {
            if (seekTo > 0)
            {
                // Applied before resume: a prepared non-live player jumps at once, any other
                // stores it as the pending seek.
                seekTo(seekTo);
            }
            resume();
        }
        else if (sameTrack && (playerState == PlayerState.Playing || playerState == PlayerState.Preparing))
        {
        }
        else if (playlist != null && playlist.isValidIndex(index))
        {
            // An index out of range, or no playlist, leaves playback as it is.
            play(index, seekTo);
        }
    }

    /**
     * Plays the url the intent carries as its data, outside any playlist.
     */
    final void handleUrlIntent(Intent intent)
    {
        String url = intent.getDataString();

        if (url != null && url.length() > 0)
        {
            // Without an item, the notification shows the url and no cache status is updated.
            currentItem = null;
            prepare(url, false, null, 0);
        }
    }

    final void pauseIfPlaying()
    {
        if (playerState == PlayerState.Playing)
        {
            pause(true);
        }
    }

    final void playIfPaused(Intent intent)
    {
        if (playerState == PlayerState.Paused)
        {
            handlePlayIntent(intent);
        }
    }

    private void play(int index, int seekTo)
    {
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        playlist.setNowPlayingIndex(index);
        currentItem = item;
        nowPlayingText = item.getTitle();

        if (item.isAsset())
        {
            String folder = playlist.getAssetFolder();
            // E.g. folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder
            // uses the uri as it is.
            String path = (folder == null || folder.length() == 0) ? item.getUri() : folder + "/" + item.getUri();
            prepare(path, true, item, seekTo);
        }
        else if (item.isRemote() && audioCacheService != null && audioCacheService.hasFile(item.getUri()))
        {
            prepare(audioCacheService.getPath(item.getUri()), false, item, seekTo);
        }
        else
        {
            prepare(item.getUri(), false, item, seekTo);
            // Set after prepare, because prepare resets streaming to false; assets and cached
            // files therefore never count as streaming.
            streaming = item.isRemote();
        }

        // Broadcast after the indexes changed, so TRACK_CHANGED carries the new index.
        onTrackChanged("TRACK_CHANGED");
    }

    private void prepare(String source, boolean asset, AudioItem item, int seekTo)
    {
        // The old player goes first; focus is then requested, but preparation goes on even if it
        // is denied.
        releasePlayer();
        refreshFocus();
        currentUri = (item != null) ? item.getUri() : source;
        streaming = false;
        pendingSeek = seekTo;
        // Live items get a player whose supports() refuses SEEK_TO.
        player = new AudioPlayer(item != null && item.getTrackType().isLiveStream());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try
        {
            if (asset)
            {
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed once the data source has been set.
                descriptor.close();
            }
            else
            {
                player.setDataSource(source);
            }
            // Preparing is set before prepareAsync, so a PLAY for the same track meanwhile is
            // ignored instead of restarting it.
            setPlayerState(PlayerState.Preparing);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e)
        {
            // Some exceptions carry no message, so the exception's own text is used instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void fail(String message)
    {
        errorMessage = message;
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopForeground(getPlayerFlags());
        // onPlaybackReset broadcasts the Stopped state and then the ERROR with this message.
        onPlaybackReset();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Starts the prepared player, first seeking to the position asked for with the track.
     */
    final void startPlayer()
    {
        if (player != null)
        {
            // Must come before the supports() check, which demands a prepared player.
            player.prepared = true;

            if (pendingSeek > 0 && player.supports(PlayerCommand.SEEK_TO))
            {
                player.seekTo(pendingSeek);
            }
            // Cleared even when unused (a live stream), so an old seek never reaches a later
            // start.
            pendingSeek = 0;
            player.start();
            // Removing before posting keeps a single ticker chain running, even when startPlayer
            // runs twice.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
            onPlaybackStarted();
        }
    }

    private void resume()
    {
        refreshFocus();
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        handler.removeCallbacks(positionTicker);
        setPlayerState(PlayerState.Stopped);
        onPlaybackCompleted();

        // -1 when playlist mode is off, there is no playlist or item, or the playlist has no next
        // track.
        int next = (playlistMode && playlist != null && currentItem != null) ? playlist.next(AdvanceTrigger.COMPLETION) : -1;

        if (next != -1)
        {
            play(next, 0);
        }
        else
        {
            // No next track: the player and the notification go, and the state stays Stopped.
            releasePlayer();
            stopForeground(getPlayerFlags());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(getString(R.string.audio_error_playing, what, extra));
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Focus losses are negative: every loss marks NoFocus, but only a permanent
        // AUDIOFOCUS_LOSS pauses; transient losses keep playing.
        if (focusChange < 0)
        {
            focusState = FocusState.NoFocus;

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                pauseIfPlaying();
            }
        }
        else
        {
            focusState = FocusState.Focused;
        }
    }

    void refreshFocus()
    {
        if (audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
        {
            focusState = FocusState.Focused;
        }
    }

    final void pause(boolean showInNotification)
    {
        // Does nothing unless a player is Playing; showInNotification false leaves the
        // notification's text as it was.
        if (playerState == PlayerState.Playing && player != null)
        {
            player.pause();
            handler.removeCallbacks(positionTicker);
            setPlayerState(PlayerState.Paused);

            if (showInNotification)
            {
                updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }
            onPlaybackPaused();
        }
    }

    final void stop()
    {
        // Unlike fail and reset, stop also gives back audio focus; currentItem is kept and the
        // state becomes Stopped, not Idle.
        releasePlayer();
        setPlayerState(PlayerState.Stopped);

        if (audioFocus != null)
        {
            audioFocus.abandonFocus();
            focusState = FocusState.NoFocus;
        }
        stopForeground(getPlayerFlags());
        onPlaybackReset();
    }

    /**
     * Steps to the next track; past the end of the playlist, playback stops.
     */
    final void skip()
    {
        // A manual step; where the playlist gives -1, playback stops.
        int next = (playlist != null) ? playlist.next(AdvanceTrigger.MANUAL) : -1;

        if (next != -1)
        {
            play(next, 0);
        }
        else
        {
            stop();
        }
    }

    final void previous()
    {
        // With no previous track nothing changes and the current track plays on.
        int previous = (playlist != null) ? playlist.previous() : -1;

        if (previous != -1)
        {
            play(previous, 0);
        }
    }

    final void rewind()
    {
        seekTo(0);
    }

    public final void seekTo(int position)
    {
        // Only a prepared non-live player seeks now; otherwise, e.g. seekTo(30000) while
        // Preparing, the position waits for startPlayer.
        if (player != null && player.supports(PlayerCommand.SEEK_TO))
        {
            player.seekTo(position);
            onPositionChanged("POSITION_CHANGED", position);
        }
        else
        {
            pendingSeek = position;
        }
    }

    /**
     * Drops the player and the track it had, so the next PLAY prepares afresh.
     */
    public final void reset()
    {
        // Unlike stop, this leaves the notification and audio focus alone and returns to Idle with
        // no current item.
        releasePlayer();
        currentItem = null;
        setPlayerState(PlayerState.Idle);

        if (playlist != null)
        {
            playlist.setNowPlayingIndex(-1);
        }
        onPlaybackReset();
    }

    private void releasePlayer()
    {
        // The ticker goes first so no tick is left pending for the player being released.
        handler.removeCallbacks(positionTicker);

        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Also keeps the cache status of the track in step, which the screens show and offer their
     * actions by.
     */
    final void setPlayerState(PlayerState state)
    {
        playerState = state;

        if (playlist != null)
        {
            playlist.setPlayerState(playlistState(state));
        }

        // Preparing and Idle leave the cache status alone. Paused maps to PAUSED and Stopped to
        // STOPPED; Playing maps to STREAMING or PLAYING by the streaming flag.
        if (audioCacheService != null && currentItem != null && state != PlayerState.Preparing && state != PlayerState.Idle)
        {
            audioCacheService.setStatus(currentItem.getUri(), state == PlayerState.Paused ? CacheStatus.PAUSED
                    : state == PlayerState.Stopped ? CacheStatus.STOPPED : streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
        }
    }

    /**
     * A playlist knows no idle player: for it, a player that has not played yet has stopped.
     */
    private static PlayerState playlistState(PlayerState state)
    {
        return (state == PlayerState.Idle) ? PlayerState.Stopped : state;
    }

    /**
     * Shows the text in the service's notification, which keeps the service in the foreground
     * while foreground playback is on.
     */
    final void updateNotification(String text)
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        // Android O and later need a notification channel; creating one that already exists does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        }
        else
        {
            builder = new Notification.Builder(this);
        }

        Intent intent = new Intent(this, Podcast20719.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification is ongoing, and tapping it opens the episode list with CLEAR_TOP;
        // FLAG_IMMUTABLE keeps the intent fixed.
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();

        // With foreground playback off, the notification is only posted and the service stays in
        // the background.
        if (foregroundPlayback)
        {
            startForeground(NOTIFICATION_ID, notification);
        }
        else
        {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers must accept that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastState()
    {
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        // The state travels as its enum name.
        intent.putExtra(PREFIX + "extra.STATE", playerState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayerType());
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    protected void onPlaybackStarted()
    {
        broadcastState();
    }

    protected void onPlaybackPaused()
    {
        broadcastState();
    }

    protected void onPlaybackCompleted()
    {
        broadcastState();
    }

    /**
     * Tells the screens that the player stopped, and why when it failed.
     */
    protected void onPlaybackReset()
    {
        broadcastState();

        if (errorMessage != null)
        {
            Intent intent = new Intent(PREFIX + "broadcast.ERROR");
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
            broadcast(intent);
            // Cleared so a failure is reported only once, not with every later reset.
            errorMessage = null;
        }
    }

    protected void onTrackChanged(String eventType)
    {
        Intent intent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", getTrackIndex());
        broadcast(intent);
        // NOW_PLAYING_TEXT_CHANGED carries no extras; receivers can read the text with
        // getNowPlayingText.
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        broadcastState();
    }

    protected void onPositionChanged(String eventType, long positionInMilliseconds)
    {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.FILE", currentUri);
        // The ticker passes the player's position in milliseconds; the extra holds it as an int.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) positionInMilliseconds);
        broadcast(intent);
    }

    // ----------------------------------------------
    // Getters / Setters
    // ----------------------------------------------

    public final void setPlaylist(Playlist playlist)
    {
        // Does not sync the playlist with the player; refreshPlaylist does that.
        this.playlist = playlist;
    }

    public final Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Finds the playing track in the playlist last set, and gives the playlist the player's state.
     */
    public final void refreshPlaylist()
    {
        if (playlist != null)
        {
            // When the playing item is not in this playlist, the indexes are left as they were.
            int index = (currentItem != null) ? playlist.indexOf(currentItem) : -1;

            if (index != -1)
            {
                playlist.setCurrentIndex(index);
                playlist.setNowPlayingIndex(index);
            }
            playlist.setPlayerState(playlistState(playerState));
        }
    }

    public final void setPlaylistMode(boolean playlistMode)
    {
        this.playlistMode = playlistMode;
    }

    public final void setForegroundPlayback(boolean foregroundPlayback)
    {
        this.foregroundPlayback = foregroundPlayback;
    }

    public final void setRepeatMode(RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public final ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    public final PlayerState getPlayerState()
    {
        return playerState;
    }

    public final boolean isIdle()
    {
        // Stopped counts as idle as well, so a track that ended or failed is idle.
        return playerState == PlayerState.Idle || playerState == PlayerState.Stopped;
    }

    public final boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public final boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public final boolean isPrepared()
    {
        return player != null && player.prepared;
    }

    public final boolean isActive()
    {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused || playerState == PlayerState.Preparing;
    }

    public final boolean isStreaming()
    {
        // Streaming counts only while a track is active; the flag alone may be left over from an
        // earlier track.
        return isActive() && streaming;
    }

    public final boolean isPlayingFromFile()
    {
        return isActive() && !streaming;
    }

    /**
     * The position in milliseconds, or -1 while no prepared player has one.
     */
    public final int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public final int getDuration()
    {
        // In milliseconds, and 0 while no prepared player exists.
        return isPrepared() ? player.getDuration() : 0;
    }

    public final int getTrackIndex()
    {
        // The playlist's current index, which play() sets and reset() does not clear.
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    /**
     * The track being played, or else the playlist's current one.
     */
    public final AudioItem getCurrentItem()
    {
        return (currentItem != null) ? currentItem : ((playlist != null) ? playlist.getCurrentItem() : null);
    }

    public final String getNowPlayingText()
    {
        return nowPlayingText;
    }

    final String getTrackTitle()
    {
        // Without an item, the title is the url handed to handleUrlIntent.
        return (currentItem != null) ? currentItem.getTitle() : currentUri;
    }

    int getPlayerType()
    {
        // Sent as PLAYER_TYPE with every state broadcast; subclasses may answer differently.
        return 2;
    }

    /**
     * The flags given to stopForeground: this player removes its notification when it stops.
     */
    int getPlayerFlags()
    {
        // STOP_FOREGROUND_REMOVE takes the notification away together with the foreground state.
        return STOP_FOREGROUND_REMOVE;
    }

    /**
     * onStartCommand matches intents through these getters, so a subclass overriding one changes
     * the action it answers to; next and previous are final.
     */
    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction()
    {
        // Skip is the same action as next.
        return getNextAction();
    }

    public String getRewindAction()
    {
        return PREFIX + "audio.action.REWIND";
    }

    public final String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public final String getPreviousAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }
}
