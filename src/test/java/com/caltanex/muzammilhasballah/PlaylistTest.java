/*
 * Exercises the playlist manager through the same start-service intents and result broadcasts the
 * screens use, and the Playlist model directly for stepping, lookup and repeat modes. Requests are
 * built from the action and extra prefixes below. run starts one request, settles the host and
 * turns only the broadcasts sent since then into ACTION or ACTION:STATUS strings, so tests compare
 * plain lists. Expand, save and load all use FILE in the app's files directory, which the stale
 * and corrupt cases rewrite directly. Between calls, the tests rely on the manager's static
 * current playlist.
 */
package com.caltanex.muzammilhasballah;

import static com.caltanex.muzammilhasballah.AdvanceTrigger.COMPLETION;
import static com.caltanex.muzammilhasballah.AdvanceTrigger.MANUAL;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Actions and broadcasts share this prefix, while extras use the shorter EXTRA prefix, which
	 * has no Podcast20719 segment.
	 */
	private static final String MANAGER = "com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.";
	private static final String EXTRA = "com.caltanex.muzammilhasballah.PlaylistManager.extra.";
	private static final String PATH = "Podcast20719/podcast_playlist_588612_548182_20719";
	private static final String FILE = "Podcast20719_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();

	@Test
	public void expandGivesEveryTrackAndSavesThePlaylist() throws Exception {
		AudioItem intro = new AudioItem("intro.wav", "Intro", null, AudioItem.TrackType.ASSET);
		// The source holds one asset track and index -1, so the expansion appends after an
		// existing item.
		Playlist source = new Playlist(PATH, "Name", "About", "Author", "https://podcast.example.org/cover.png", null,
				PlaylistMode.MANUAL, RepeatMode.OFF, ShuffleMode.SEQUENTIAL, -1, asList(intro));
		Podcast20719_PlaylistManager.setCurrentPlaylist(source);
		Intent expand = request("EXPAND").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast20719_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast20719_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast20719_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast20719_track_types);
		long before = System.currentTimeMillis();
		// Expansion is reported before the save, in that order.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));

		Playlist expanded = Podcast20719_PlaylistManager.getCurrentPlaylist();
		assertEquals(asList(PATH, "Name", "About", "Author", "https://podcast.example.org/cover.png"), asList(expanded.getId(),
				expanded.getName(), expanded.getDescription(), expanded.getAuthor(), expanded.getImageUrl()));
		// The first item is the same instance as before, and the resource tracks follow it, so
		// resource row i is playlist item i + 1.
		assertSame(intro, expanded.getItem(0));
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Podcast20719_track_files);
		String[] titles = res.getStringArray(R.array.Podcast20719_track_titles);
		String[] descriptions = res.getStringArray(R.array.Podcast20719_track_descriptions);
		String[] types = res.getStringArray(R.array.Podcast20719_track_types);
		assertEquals(files.length + 1, expanded.getSize());
		for (int i = 0; i < files.length; i++) {
			AudioItem item = expanded.getItem(i + 1);
			assertEquals(String.join("|", files[i], titles[i], descriptions[i], types[i]),
					String.join("|", item.getUri(), item.getTitle(), item.getDescription(), item.getTrackType().name()));
		}
		assertTrue(expanded.getItem(1).isAsset());
		// Opening the asset at folder/uri and closing it throws if the first resource track is not
		// packaged under that folder.
		app.getAssets().open(expanded.getAssetFolder() + "/" + expanded.getUri(1)).close();

		long saved = savedJson().getLong("timestamp");
		// The saved timestamp must fall between the clock read before the request and the clock
		// now.
		assertTrue(saved >= before && saved <= System.currentTimeMillis());
		assertEquals(PlaylistStatus.SAVED, Podcast20719_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadGivesTheSavedPlaylistBackWithEveryField() {
		// Every field is set, with nulls in some places and both track kinds, so the round trip
		// covers nulls, enums, the index and durations.
		Playlist playlist = new Playlist(PATH, "Name", "About", "Author", "https://podcast.example.org/cover.png", "Episode",
				PlaylistMode.AUTOMATIC, RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE, 1, asList(
						new AudioItem("https://podcast.example.org/live", "Live", null, "A", "B", "2024-05-01", 0, AudioItem.TrackType.LIVE),
						new AudioItem("/sdcard/one.mp3", "One", "First", null, "C", null, 754, AudioItem.TrackType.LOCAL)));
		Podcast20719_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(asList("PLAYLIST_SAVED"), run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
		// Cleared so the playlist checked below can only come from the file.
		Podcast20719_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(asList("PLAYLIST_LOADED"), run(load(DAY)));
		assertEquals(PlaylistStatus.FRESH, Podcast20719_PlaylistManager.getStatus(app));
		Playlist loaded = Podcast20719_PlaylistManager.getCurrentPlaylist();
		assertEquals(describe(playlist), describe(loaded));
		for (AudioItem item : loaded.getTracks()) {
			// Each loaded track is also written to a Parcel and read back; setDataPosition(0)
			// rewinds before reading.
			Parcel parcel = Parcel.obtain();
			item.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			assertEquals(describe(item), describe(AudioItem.CREATOR.createFromParcel(parcel)));
		}
	}

	@Test
	public void missingStaleOrBadFileIsNotLoaded() throws Exception {
		// No file has been saved yet, so the load reports NOT_FOUND.
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(load(DAY)));
		Podcast20719_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setPath(PATH).loadTracks(app).build());
		run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		JSONObject json = savedJson();
		// Backdating by two days makes a one-day limit reject the file as STALE, while a three-day
		// limit still loads it.
		json.put("timestamp", json.getLong("timestamp") - 2 * DAY);
		Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(load(DAY)));
		assertEquals(asList("PLAYLIST_LOADED"), run(load(3 * DAY)));
		// A truncated JSON body makes the load report ERROR_LOADING.
		Files.write(savedFile().toPath(), "{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
		assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(load(DAY)));
	}

	@Test
	public void cancelStopsAQueuedLoad() {
		Podcast20719_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setPath(PATH).build());
		run(request("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		// The worker looper is read from the service's mServiceLooper field and paused. The queued
		// load therefore cannot run until CANCEL has been delivered; after unpausing, run(null)
		// only settles and collects the cancel error.
		Looper worker = ReflectionHelpers.getField(host.service(Podcast20719_PlaylistManager.class), "mServiceLooper");
		shadowOf(worker).pause();
		app.startService(load(DAY));
		app.startService(request("CANCEL"));
		host.deliver();
		shadowOf(worker).unPause();
		assertEquals(asList("ERROR:CANCELLED_LOADING"), run(null));
	}

	@Test
	public void playlistFindsItsTracksAndSteps() {
		// From index 0, next moves forward by one whether the trigger is manual or completion, and
		// previous steps back.
		Playlist playlist = new PlaylistBuilder(app).setPath(PATH).loadTracks(app).build();
		assertEquals("Podcast20719", playlist.getAssetFolder());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(1, playlist.next(MANUAL));
		assertEquals(2, playlist.next(COMPLETION));
		assertEquals(1, playlist.previous());
		assertEquals(0, playlist.previous());
		assertTrue(playlist.isCurrentIndex(0));

		AudioItem item = playlist.getItem(2);
		// indexOf finds track 2 with its URI and title and gives -1 when the title differs;
		// indexOfUri looks at the URI alone.
		assertEquals(2, playlist.indexOf(new AudioItem(item.getUri(), item.getTitle(), null, AudioItem.TrackType.REMOTE)));
		assertEquals(-1, playlist.indexOf(new AudioItem(item.getUri(), "Other", null, AudioItem.TrackType.REMOTE)));
		assertEquals(2, playlist.indexOfUri(item.getUri()));
		playlist.setNowPlayingIndex(2);
		assertSame(item, playlist.getNowPlayingItem());
		playlist.setNowPlayingIndex(-1);
		assertNull(playlist.getNowPlayingItem());

		Playlist empty = new PlaylistBuilder(app).setPath(PATH).build();
		// isSamePlaylist holds for a playlist with the same path and no tracks, and fails for a
		// different path, while matches also needs the same tracks.
		assertTrue(playlist.isSamePlaylist(empty));
		assertFalse(playlist.matches(empty));
		assertTrue(playlist.matches(new PlaylistBuilder(app).setPath(PATH).loadTracks(app).build()));
		assertFalse(playlist.isSamePlaylist(new PlaylistBuilder(app).setPath("Other/list").build()));
	}

	@Test
	public void repeatModesAtTheEnds() {
		Playlist playlist = new PlaylistBuilder(app).setPath(PATH).loadTracks(app).build();
		int last = playlist.getSize() - 1;
		playlist.setCurrentIndex(last);
		// With repeat off, completion at the last track gives -1 and leaves the current index
		// there.
		assertEquals(-1, playlist.next(COMPLETION));
		assertEquals(last, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// With one-track repeat, completion stays on the last track, but a manual next there and
		// previous at index 0 both give -1.
		assertEquals(last, playlist.next(COMPLETION));
		assertEquals(-1, playlist.next(MANUAL));
		playlist.setCurrentIndex(0);
		assertEquals(-1, playlist.previous());
		assertEquals(1, playlist.next(MANUAL));

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(last);
		// With all-tracks repeat, completion wraps from the last track to 0 and previous wraps
		// back.
		assertEquals(0, playlist.next(COMPLETION));
		assertEquals(last, playlist.previous());
	}

	private Intent request(String action) {
		// An explicit intent names the service class, so startService reaches it without any
		// filter matching.
		return new Intent(MANAGER + "action." + action, null, app, Podcast20719_PlaylistManager.class);
	}

	private Intent load(long maxAgeMillis) {
		return request("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	/** Starts the request as the screens do and returns the broadcasts it sent, with their status. */
	private List<String> run(Intent intent) {
		// The count taken before the request starts lets only the new broadcasts be reported. A
		// null intent just settles the host, which lets already queued work finish.
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		int sent = broadcasts.size();
		if (intent != null) {
			app.startService(intent);
		}
		host.settle();
		List<String> result = new ArrayList<>();
		for (Intent broadcast : broadcasts.subList(sent, broadcasts.size())) {
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// The broadcast prefix is cut off and any status appended, so a stale load comes out
			// as PLAYLIST_NOT_LOADED:STALE.
			result.add(broadcast.getAction().substring((MANAGER + "broadcast.").length()) + (status == null ? "" : ":" + status));
		}
		return result;
	}

	private File savedFile() {
		// getFileStreamPath resolves the name in the same files directory that the manager's file
		// name refers to.
		return app.getFileStreamPath(FILE);
	}

	private JSONObject savedJson() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
	}

	private static String describe(Playlist p) {
		// Fields are joined with |, and String.join writes a null field as null, so two
		// descriptions are equal only when every field, nulls included, matches.
		StringBuilder text = new StringBuilder(String.join("|", p.getId(), p.getName(), p.getDescription(), p.getAuthor(),
				p.getImageUrl(), p.getEpisodeActivity(), "" + p.getPlaylistMode(), "" + p.getRepeatMode(),
				"" + p.getShuffleMode(), "" + p.getCurrentIndex()));
		for (AudioItem item : p.getTracks()) {
			text.append('\n').append(describe(item));
		}
		return text.toString();
	}

	private static String describe(AudioItem i) {
		return String.join("|", i.getUri(), i.getTitle(), i.getDescription(), i.getAuthor(), i.getArtist(), i.getDate(),
				"" + i.getDuration(), i.getTrackType().name());
	}
}
