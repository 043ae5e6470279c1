/*
 * Drives the playback service through the intents the screens send, with every media source under
 * the shadow MediaPlayer lasting 5000 ms and preparing after 100 ms. setUp makes both services
 * bindable, reaches the playback service through its binder, records its broadcasts with a
 * receiver and gives it a test playlist. send() starts an intent and advances 150 ms; last() and
 * lastState() then read the newest recorded broadcast. The last test runs the soundboard service
 * and checks it plays clips while none of these broadcasts goes out.
 */
package com.caltanex.muzammilhasballah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.caltanex.muzammilhasballah.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * With 5000 ms tracks, advancing 5500 ms in the repeat test carries a playing track past its
	 * end.
	 */
	private final AndroidHost host = new AndroidHost().media(5000, 100);
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;
	private AudioCacheService cache;
	private Playlist playlist;

	@Before
	public void setUp() {
		host.bindable(AudioCacheService.class, AudioService.class);
		cache = host.service(AudioCacheService.class);
		// Reached through its binder's getService, as a bound screen reaches it.
		service = (AudioService)((AudioCacheBinder)host.service(AudioService.class).onBind(new Intent())).getService();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		// Adding the default category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Tests use its indexes 0 to 3; index 0 is the bundled Welcome track, the others stream
		// unless cached.
		playlist = new PlaylistBuilder(app).setPath("Podcast20719/podcast_playlist_test").loadTracks(app).build();
		service.setPlaylist(playlist);
		// Settled so the playlist is in place before the first intent arrives.
		host.settle();
	}

	/**
	 * An index below zero leaves TRACK_INDEX out, for actions that act on the current track.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		app.startService(intent);
		// 150 ms passes the 100 ms prepare delay, so after a PLAY the player has prepared and
		// started.
		host.advance(Duration.ofMillis(150));
	}

	private Intent last(String action) {
		// Walks backwards so the newest match wins; null when none was recorded.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if ((P + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	private String lastState() {
		// A STATE_CHANGED must already be recorded, or getStringExtra is called on null.
		return last("STATE_CHANGED").getStringExtra(P + "extra.STATE");
	}

	@Test
	public void playsBundledTrackAndActsOnPauseNextPreviousStop() {
		send("PLAY", 0);
		assertTrue(service.isPlaying() && service.isPlayingFromFile());
		assertEquals("Playing", lastState());
		assertEquals(2, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertEquals("Welcome", ((AudioItem)last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM")).getTitle());
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertNotNull(last("NOW_PLAYING_TEXT_CHANGED"));
		// The foreground notification's text starts with the playing title.
		assertTrue(shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.text").toString().startsWith("Welcome"));
		assertNotNull(shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

		host.advance(Duration.ofMillis(2000));
		Intent position = last("POSITION_CHANGED");
		assertEquals("welcome.wav", position.getStringExtra(P + "extra.FILE"));
		// Only 1000 of the 2000 ms advanced are required of the broadcast position.
		assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);

		send("PAUSE", -1);
		assertTrue(service.isPaused());
		assertEquals("Paused", lastState());
		// NEXT from track 0 lands on track 1, which nothing has cached, so it streams.
		send("NEXT", -1);
		assertEquals(1, service.getTrackIndex());
		assertTrue(service.isStreaming());
		send("PREVIOUS", -1);
		assertEquals(0, service.getTrackIndex());
		send("STOP", -1);
		assertEquals("Stopped", lastState());
		// Stopping also leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void remoteTrackPlaysCachedFileElseStreams() throws IOException {
		String cached = playlist.getUri(1);
		File file = new File(app.getFilesDir(), "episode-01.mp3");
		// An empty file is enough: the shadow player gives every source the same duration.
		new FileOutputStream(file).close();
		cache.setPath(cached, file.getPath());
		// With a path and the downloaded flag, track 1 counts as cached and is played from the
		// file.
		cache.setDownloaded(cached, true);

		send("PLAY", 1);
		assertTrue(service.isPlayingFromFile());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());

		send("PLAY", 2);
		assertTrue(service.isStreaming());
		// Track 2 has no cache entry, so its own uri becomes the data source.
		assertEquals(DataSource.toDataSource(playlist.getUri(2)), shadowOf(service.player).getDataSource());
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		service.setRepeatMode(RepeatMode.OFF);
		send("PLAY", 3);
		// OFF: track 3 ends at 5000 ms and playback stops on it; the wrap to 0 under ALL_TRACKS
		// shows 3 is the last index.
		host.advance(Duration.ofMillis(5500));
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals(3, service.getTrackIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send("PLAY", 3);
		host.advance(Duration.ofMillis(5500));
		assertEquals(0, service.getTrackIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK: track 1 starts over at its end and keeps its index.
		send("PLAY", 1);
		host.advance(Duration.ofMillis(5500));
		assertEquals(1, service.getTrackIndex());
		assertTrue(service.isPlaying());
		// A manual NEXT still moves on under ONE_TRACK.
		send("NEXT", -1);
		assertEquals(2, service.getTrackIndex());
	}

	@Test
	public void playerFailureIsBroadcastAsError() {
		// Preparing that source throws the IOException, whose message must reach the ERROR
		// broadcast unchanged.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("host unreachable"));
		send("PLAY", 2);
		assertEquals("host unreachable", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(PlayerState.Stopped, service.getPlayerState());

		// Cleared so the ERROR read below belongs to the second failure.
		broadcasts.clear();
		send("PLAY", 1);
		// Raises a player error while track 1 plays; the message must carry the extra code it was
		// given.
		shadowOf(service.player).invokeErrorListener(1, -1004);
		host.settle();
		assertEquals("Stopped", lastState());
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("-1004"));
	}

	@Test
	public void soundboardPlaysUrlClipsWithoutBroadcasting() {
		SoundboardService soundboard = host.service(SoundboardService.class);
		broadcasts.clear();
		// Called on the instance directly, not through delivered intents; after the 100 ms
		// prepare, 1200 ms puts the clip past 1000 ms.
		soundboard.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse("https://podcast.example.org/clip.mp3")), 0, 1);
		host.advance(Duration.ofMillis(1200));
		assertTrue(soundboard.isPlaying());
		assertTrue(soundboard.player.getCurrentPosition() >= 1000);

		soundboard.onStartCommand(new Intent(P + "soundboard.action.PLAY"), 0, 2);
		host.settle();
		// PLAY starts the clip over, so the position falls back under 100 ms.
		assertTrue(soundboard.isPlaying() && soundboard.player.getCurrentPosition() < 100);
		soundboard.onStartCommand(new Intent(P + "soundboard.action.PAUSE_IF_PLAYING"), 0, 3);
		// No settle between these actions: each pause and resume takes effect inside
		// onStartCommand.
		assertTrue(soundboard.isPaused());
		soundboard.onStartCommand(new Intent(P + "soundboard.action.PLAY_IF_PAUSED"), 0, 4);
		assertTrue(soundboard.isPlaying());
		soundboard.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 5);
		assertTrue(soundboard.isPaused());
		soundboard.onStartCommand(new Intent(P + "soundboard.action.STOP"), 0, 6);
		assertEquals(PlayerState.Stopped, soundboard.getPlayerState());
		host.settle();
		// Nothing the soundboard did reached the receiver.
		assertEquals(0, broadcasts.size());
	}
}
