/*
 * Chained setters fill in the path, modes and episode activity; loadTracks appends tracks from
 * resources; build() passes them all to one Playlist with current index 0.
 */
package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist whose id is its path and whose name is the app's name, with no tracks or with
 * the tracks of the four Podcast20719_track_ arrays.
 */
public class PlaylistBuilder {
	private final Context context;
	private String path;
	/**
	 * These defaults go to build() when the matching setter is never called: manual mode,
	 * sequential order, no repeat.
	 */
	private PlaylistMode playlistMode = PlaylistMode.MANUAL;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Stays null unless setEpisodeActivity is called, and build() passes it on as it is.
	 */
	private String episodeActivity;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setEpisodeActivity(String episodeActivity) {
		this.episodeActivity = episodeActivity;
		return this;
	}

	public PlaylistBuilder loadTracks(Context context) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(R.array.Podcast20719_track_files);
		String[] titles = resources.getStringArray(R.array.Podcast20719_track_titles);
		String[] descriptions = resources.getStringArray(R.array.Podcast20719_track_descriptions);
		String[] types = resources.getStringArray(R.array.Podcast20719_track_types);
		// The four arrays are parallel, so entry i of each describes track i. titles, descriptions
		// and types need at least as many entries as files, or the loop throws
		// ArrayIndexOutOfBoundsException. A type that is not an AudioItem.TrackType constant name
		// throws IllegalArgumentException. Calling loadTracks twice appends the tracks twice.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
		}
		return this;
	}

	public Playlist build() {
		return new Playlist(path, context.getString(R.string.app_name), null, null, null, episodeActivity,
				playlistMode, repeatMode, shuffleMode, 0, tracks);
	}
}
