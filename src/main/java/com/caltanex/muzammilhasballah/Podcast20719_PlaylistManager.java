/*
 * Runs playlist jobs on the IntentService worker thread. A LOAD intent reads a saved playlist file
 * and checks its age. An EXPAND intent builds a larger playlist from the current one plus
 * string-array resources. A SAVE intent writes the current playlist to a private file. Results go
 * out as broadcasts carrying the filename or playlist id. A successful load or expand goes into a
 * static field that other code reads through getCurrentPlaylist. Each step also writes a status
 * name to private shared preferences, so the static isLoading, isSaving and isExpanding checks
 * work from any context. A CANCEL intent is acted on in onStartCommand, before queueing, by
 * flagging the in-flight file job and expander.
 */
package com.caltanex.muzammilhasballah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast20719_PlaylistManager extends IntentService
{
    /**
     * Shared with callers through the static getter and setter. LOAD and EXPAND replace it only on
     * success, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The file job in progress. It is kept in a field so onDestroy and a CANCEL request on the
     * main thread can mark it cancelled while the worker is using it. It is volatile so those
     * writes are seen across threads.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * The expander in progress, kept for the same reason: onDestroy and CANCEL call cancel on it
     * from the main thread.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL request in onStartCommand. The LOAD and EXPAND branches check it and report
     * a cancelled status instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus. onDestroy and the broadcast extras read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    /**
     * Reads filename into a new PlaylistFile. It returns a Playlist only when the read finished
     * uncancelled and without error, and the saved timestamp is within maxAgeMillis of now. Every
     * other outcome returns null and leaves the reason in the status: CANCELLED_LOADING,
     * ERROR_LOADING, STALE or NOT_FOUND. Success sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist loaded = null;
        
        // Stored in the field before reading, so a CANCEL or onDestroy that arrives during the
        // read can set its state to CANCELLED.
        playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The current time is taken before the read, so time spent reading does not count
                // toward the file's age.
                long dateFetched = System.currentTimeMillis();

                playlistFile.read(this, filename);

                if (playlistFile.isCancelled() || (playlistFile.state == JobState.ERROR))
                {
                    // Cancelled or failed to read: nothing is returned, and the status says which.
                    setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // A saved playlist that is too old is not used.
                    long age = dateFetched - playlistFile.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off. A negative age means
                    // the saved timestamp is in the future and is also treated as stale. For
                    // example, with the default of one day, a file saved 25 hours ago
                    // is stale.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The saved playlist is recent enough, so it is used.
                        loaded = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
	}

	/**
	 * Reads the status that setStatus last persisted and returns UNKNOWN when nothing has been
	 * written yet. Because it is static and file-backed, activities can ask about progress without
	 * holding a reference to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must match the name used in setStatus, or reads and writes would go to different
		// preference files.
		String preferencesName = "com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager";
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(preferencesName, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			String PREFS_STATUS_KEY = "STATUS";

		    if (sharedPreferences.contains(PREFS_STATUS_KEY))
		    {
		    	status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		    }
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
    public Podcast20719_PlaylistManager()
    {
        super("Podcast20719_PlaylistManager");
    }

    /**
     * Writes playlist to a private app file named filename and broadcasts PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty name, or an I/O failure sets
     * ERROR_SAVING and sends an ERROR broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	try
    	{
            if ((playlist == null) || (filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
            else
            {
                setStatus(PlaylistStatus.SAVING);

                playlistFile = new PlaylistFile(playlist);

                if (playlistFile != null)
                {
                    // The job's state goes to RUNNING, then to DONE or ERROR depending on how the
                    // write ends.
                    playlistFile.state = JobState.RUNNING;

                    DataOutputStream dos = null;

                    try
                    {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = JobState.DONE;
                    }
                    catch (IOException e)
                    {
                        playlistFile.state = JobState.ERROR;
                        // Rethrown after recording ERROR, so the outer catch sets the status and
                        // broadcasts the error. The finally block still flushes and closes the
                        // stream first.
                        throw e;
                    }
                    finally
                    {
                        if (dos != null)
                        {
                            // Flushes the buffered stream so the last buffered bytes reach the
                            // file before it is closed; a failed flush still closes it.
                            try
                            {
                                dos.flush();
                            }
                            finally
                            {
                                dos.close();
                            }
                        }
                    }

                    // Reached only when the write, flush and close all succeeded, since any
                    // IOException jumps to the outer catch.
                    setStatus(PlaylistStatus.SAVED);

                    Intent receivingIntent = new Intent();
                    receivingIntent.setAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    receivingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(receivingIntent);
                }
            }
    	}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    /**
     * Keeps the status in the field and persists its enum name under STATUS. commit writes
     * synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

		String preferencesName = "com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager";
		SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

			if (preferencesEditor != null)
			{
				String PREFS_STATUS_KEY = "STATUS";

				preferencesEditor.putString(PREFS_STATUS_KEY, status.name());
				preferencesEditor.commit();
			}
		}
    }
    
    /**
     * Sends an ERROR broadcast with the current status name. The filename and playlist id extras
     * are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent receivingIntent = new Intent();
        receivingIntent.setAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.ERROR");
        receivingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
        	receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
        	receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(receivingIntent);    	
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as loading, and as saving in isSaving below, so a caller waiting on
     * either one also waits while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Unless a save is under way, a file job still PENDING or RUNNING is marked CANCELLED. A
		// save in progress is left alone so the write is not cut off.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any pending loading
			if (playlistFile != null)
			{
				if ((playlistFile.state == JobState.PENDING) || (playlistFile.state == JobState.RUNNING))
				{
					playlistFile.state = JobState.CANCELLED;
				}
			}
		}

		// Cancel any pending expanding
		if (expander != null)
		{
			// An expander is cancelled whatever the status is.
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
     * Handles load, expand and save requests on the worker thread.
     * 
     * @param intent The value passed to startService(Intent). 
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {   
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.LOAD".equals(action)) 
            {
            	// LOADING is recorded before the filename is checked, so status queries see the
            	// job as soon as the worker picks it up.
            	setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller gives no maximum age.
                long maxAgeMillis = intent.getLongExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename fails at once, without touching the file system.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                	// Checked after the read. A CANCEL request, a cancelled file job or a
                	// cancelled expander all turn even a successful read into CANCELLED_LOADING,
                	// and the loaded playlist is dropped.
                	if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	}
                	else
                	{
                		if (playlist != null)
                		{
    	                    Intent receivingIntent = new Intent();
    	                    receivingIntent.setAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	                    receivingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	                    // The static playlist is replaced only here and after a successful
    	                    // expand.
    	                    currentPlaylist = playlist;
    	                    receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", filename);
    	                    sendBroadcast(receivingIntent);                        			
                		}
                		else
                		{
                            Intent receivingIntent = new Intent();
                            receivingIntent.setAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            receivingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded. For example, STALE
                            // means the saved file was older than the maximum age, and NOT_FOUND
                            // means no such file existed.
                            receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.STATUS", status.name());
                            receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(receivingIntent);
                		}
                	}
                }
            } 
            else if ("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.EXPAND".equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	// Works on a snapshot of the static playlist, so a concurrent setCurrentPlaylist
            	// does not change the source partway through.
            	Playlist sourceList = currentPlaylist;

            	if (sourceList != null)
            	{
                    String id = sourceList.getId();
                    // Each id names a string-array resource. The four arrays supply the file,
                    // title, description and track-type values for the added tracks.
                    int filesResId = intent.getIntExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME");

                    // Saving after the expand is honoured only when the filename extra is not the
                    // empty string.
                    if (!"".equals(filename))
                    {
                    	saveAfterExpanding = intent.getBooleanExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceList.getId());
                    }
                    else if (sourceList != null)
                    {
                    	Resources resources = getResources();

                    	if (resources != null)
                    	{
                        	// The expander starts from the source's id and name. It is then given
                        	// the source's description, author, image URL and existing tracks
                        	// before the resource-based tracks are added and the playlist is
                        	// built.
                        	expander = new PlaylistExpander(sourceList.getId(), sourceList.getName()); 

                        	if (expander != null)
                        	{
	                            String[] filesArray = resources.getStringArray(filesResId);
	                            String[] titlesArray = resources.getStringArray(titlesResId);
	                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
	                            String[] trackTypeArray = resources.getStringArray(trackTypesResId);

	                            playlist = expander.
	        							withDescription(sourceList.getDescription()).
	        							with(sourceList.getAuthor()).
	        							with(sourceList.getImageUrl()).
	        							with(sourceList.getTracks()).
	                                    addTracks(filesArray, titlesArray, descriptionsArray, trackTypeArray).
	        							build();
                        	}
                    	}
                    }

                    // A cancel that reached the expander during the build takes priority over any
                    // playlist it produced.
                    if ((expander != null) && expander.isCancelled())
                    {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);                                                

                        if (playlist != null)
                        {
                            Intent receivingIntent = new Intent();
                            receivingIntent.setAction("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            receivingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            receivingIntent.putExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(receivingIntent);        
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the status turns to SAVING.
                        if (saveAfterExpanding)
	                	{
	                    	savePlaylist(playlist, filename);
	                	}
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);                    
                        broadcastError(null, id);
                    }
            	}
            	else
            	{
                    // There is no current playlist to expand from.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);                    
                    broadcastError(null, null);
            	}
            } 
            else if ("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.SAVE".equals(action)) 
            {
                // SAVING is recorded here and again inside savePlaylist. A null current playlist
                // or an empty filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.caltanex.muzammilhasballah.PlaylistManager.extra.FILENAME"));
            } 
            else if ("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.CANCEL".equals(action)) 
            {
            }
        } 
    }

    /**
     * Handles a cancel request at once, before the intent is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, whereas onHandleIntent takes intents one
        // at a time on the worker. This is what lets a CANCEL reach a job that is already running.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
    		    {
                    playlistFile.state = JobState.CANCELLED;
    		    }

                if (expander != null)
                {
                    expander.cancel();
                }

                // The CANCEL intent is still handed to super below, and its branch in
                // onHandleIntent has no work to do.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
