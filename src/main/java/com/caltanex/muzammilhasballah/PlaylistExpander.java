package com.caltanex.muzammilhasballah;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the full playlist from a source playlist's details and tracks plus the tracks of the
 * resource arrays. The first String given to with() is the author, the second the image url.
 * build() runs on Podcast20719_PlaylistManager's worker thread; cancel() may come from another.
 */
public class PlaylistExpander {
	private final String id;
	private final String name;
	private String description;
	private String author;
	private String imageUrl;
	/**
	 * Tells with(String) whether the next call sets author or imageUrl.
	 */
	private boolean authorSet;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/**
	 * Empty until addTracks is called, so without it build() adds no array tracks.
	 */
	private String[] files = new String[0];
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	/**
	 * volatile so that the worker's checks see a cancel made on another thread.
	 */
	private volatile JobState state = JobState.PENDING;

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	/** The author on the first call, the image url on the second. */
	public PlaylistExpander with(String text) {
		// with("A").with("B") sets author A and image url B; any later call replaces the image
		// url.
		if (authorSet) {
			imageUrl = text;
		} else {
			author = text;
			authorSet = true;
		}
		return this;
	}

	public PlaylistExpander with(List<AudioItem> tracks) {
		this.tracks.addAll(tracks);
		return this;
	}

	/** One track per entry of files; types holds AudioItem.TrackType names. */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// The arrays are kept, not copied. titles, descriptions and types must be at least as long
		// as files.
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/** The expanded playlist, or null when cancelled. */
	public Playlist build() {
		// A cancel before the start returns null and never moves to RUNNING.
		if (isCancelled()) {
			return null;
		}
		state = JobState.RUNNING;
		// The source tracks come first, then one track per array entry.
		List<AudioItem> expanded = new ArrayList<AudioItem>(tracks);
		for (int i = 0; i < files.length; i++) {
			// Checked before each track, so a long array stops soon after a cancel.
			if (isCancelled()) {
				return null;
			}
			expanded.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
		}
		Playlist playlist = new Playlist(id, name, description, author, imageUrl, null,
				PlaylistMode.MANUAL, RepeatMode.OFF, ShuffleMode.SEQUENTIAL, 0, expanded);
		// A cancel that came while the playlist was built still gives null.
		if (isCancelled()) {
			return null;
		}
		state = JobState.DONE;
		return playlist;
	}

	public void cancel() {
		state = JobState.CANCELLED;
	}

	public boolean isPending() {
		return state == JobState.PENDING;
	}

	public boolean isRunning() {
		return state == JobState.RUNNING;
	}

	public boolean isCancelled() {
		return state == JobState.CANCELLED;
	}
}
