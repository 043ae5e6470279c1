/*
 * Holds one playlist as plain fields so it can be saved to and loaded from a JSON file. The
 * one-argument constructor copies a live playlist in, write() serializes it with a fresh
 * timestamp, and read() refills the fields from a file in the app's private storage. read() moves
 * state from PENDING to RUNNING and then to DONE or ERROR. It checks state between buffers and
 * between tracks, so a CANCELLED set on another thread stops it and stays.
 */
package com.caltanex.muzammilhasballah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's files, with the time it was saved. Podcast20719_PlaylistManager
 * reads and writes it on its worker thread and may set state to CANCELLED from another thread.
 */
public class PlaylistFile {
	/**
	 * volatile so that a cancel written on another thread is seen by read() without locking.
	 */
	volatile JobState state = JobState.PENDING;
	/**
	 * Milliseconds from System.currentTimeMillis(), set by write() and restored by read().
	 */
	long timestamp;
	String id;
	String name;
	String description;
	String author;
	String imageUrl;
	String episodeActivity;
	PlaylistMode playlistMode;
	RepeatMode repeatMode;
	ShuffleMode shuffleMode;
	int currentIndex;
	List<AudioItem> tracks = new ArrayList<AudioItem>();

	/** A file to be read. */
	public PlaylistFile() {
	}

	/** A file to save playlist in. */
	public PlaylistFile(Playlist playlist) {
		id = playlist.getId();
		name = playlist.getName();
		description = playlist.getDescription();
		author = playlist.getAuthor();
		imageUrl = playlist.getImageUrl();
		episodeActivity = playlist.getEpisodeActivity();
		playlistMode = playlist.getPlaylistMode();
		repeatMode = playlist.getRepeatMode();
		shuffleMode = playlist.getShuffleMode();
		currentIndex = playlist.getCurrentIndex();
		tracks = playlist.getTracks();
	}

	public boolean isCancelled() {
		return state == JobState.CANCELLED;
	}

	/**
	 * Reads the named file of the app; a missing file throws FileNotFoundException. Bad JSON ends
	 * in state ERROR, a cancel while reading leaves state CANCELLED.
	 */
	public void read(Context context, String filename) throws IOException {
		// A job cancelled before it starts never opens the file, and its state stays CANCELLED.
		if (isCancelled()) {
			return;
		}
		state = JobState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// Copying stops as soon as state turns CANCELLED, and the check below then drops the
			// partial bytes.
			while ((count = in.read(buffer)) != -1 && !isCancelled()) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		if (isCancelled()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			// Keys read with getLong, getString, getInt or getJSONArray are required; a missing
			// one throws JSONException and ends in ERROR.
			timestamp = json.getLong("timestamp");
			id = json.getString("id");
			// The optional strings go through getString below, so an absent key or a JSON null
			// becomes Java null rather than the text "null".
			name = getString(json, "name");
			description = getString(json, "description");
			author = getString(json, "author");
			imageUrl = getString(json, "imageUrl");
			episodeActivity = getString(json, "episodeActivity");
			// valueOf throws IllegalArgumentException for an unknown constant name, and the catch
			// below handles it with the JSON errors.
			playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			currentIndex = json.getInt("currentIndex");
			JSONArray array = json.getJSONArray("tracks");
			tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length() && !isCancelled(); i++) {
				JSONObject track = array.getJSONObject(i);
				tracks.add(new AudioItem(track.getString("uri"), getString(track, "title"), getString(track, "description"),
						getString(track, "author"), getString(track, "artist"), getString(track, "date"),
						track.getInt("duration"), AudioItem.TrackType.valueOf(track.getString("trackType"))));
			}
			if (!isCancelled()) {
				state = JobState.DONE;
			}
		} catch (JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			state = JobState.ERROR;
		}
	}

	/** Writes the playlist as JSON with the time of saving. */
	public void write(DataOutputStream out) throws IOException {
		try {
			// The time is kept on the object too, so timestamp matches what was written.
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", id);
			json.put("name", name);
			json.put("description", description);
			json.put("author", author);
			json.put("imageUrl", imageUrl);
			json.put("episodeActivity", episodeActivity);
			json.put("playlistMode", playlistMode.name());
			json.put("repeatMode", repeatMode.name());
			json.put("shuffleMode", shuffleMode.name());
			json.put("currentIndex", currentIndex);
			JSONArray array = new JSONArray();
			for (AudioItem item : tracks) {
				JSONObject track = new JSONObject();
				track.put("uri", item.getUri());
				track.put("title", item.getTitle());
				track.put("description", item.getDescription());
				track.put("author", item.getAuthor());
				track.put("artist", item.getArtist());
				track.put("date", item.getDate());
				track.put("duration", item.getDuration());
				track.put("trackType", item.getTrackType().name());
				array.put(track);
			}
			json.put("tracks", array);
			// Only the JSON text is written, as UTF-8 with no length prefix, and read() parses the
			// whole file as one object.
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String getString(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}
}
