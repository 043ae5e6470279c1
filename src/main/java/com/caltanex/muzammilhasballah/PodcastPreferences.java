/*
 * Preference screen for the podcast settings, inflated from an XML resource, that shows each list
 * preference's chosen entry as its summary. onResume sets the play-mode summary and registers for
 * changes. onSharedPreferenceChanged then refreshes the summary of whichever list preference
 * changed. onStop unregisters, so the listener is active only while the screen is in the
 * foreground. The static getDefaultPlayMode reads the same setting for other code.
 */
package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    public PodcastPreferences()
    {
        super();
    }
    
    /**
     * Reads the stored enum name under DEFAULT_PLAY_MODE and converts it with valueOf. It gives
     * STREAM when nothing has been stored yet.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
    	 PlayMode defaultPlayMode = PlayMode.STREAM;
    	 
    	 String key = "DEFAULT_PLAY_MODE";
    	 
	     SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	     if (sharedPreferences != null)
	     {
	    	 defaultPlayMode = PlayMode.valueOf(sharedPreferences.getString(key, PlayMode.STREAM.name()));
	     }

	     return defaultPlayMode;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_prefs);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setDisplayOptions(actionBar, true, false);
            ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
        }

        // The key matches the one read by getDefaultPlayMode, so the screen and the getter share
        // one setting.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }    
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume()
    {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	    if (sharedPreferences != null)
	    {
	    	sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	    }
    } 

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	    // Keys with no matching preference, and preferences that are not lists, are ignored.
	    Preference preference = findPreference(key);

	    if (preference instanceof ListPreference)
	    {
	    	ListPreference listPreference = (ListPreference) preference;
	    	preference.setSummary(listPreference.getEntry());
	    }
	}

	@Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // onResume registers the listener again.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        ActivityTracker.onStop(this);
    } 
}
