/*
 * Drives the list activity through Robolectric and checks what a user sees and triggers: row
 * titles and status texts, the context-menu groups offered per row, option-menu actions, button
 * clicks, and the broadcasts and files the playlist manager leaves behind. Every test calls start
 * first, and the helpers that read rows, build menus or select items act on the controller and
 * activity it sets. After each selection or click the host is advanced by a fixed interval so the
 * services and the list can react before assertions run. The download test also runs a loopback
 * HTTP server whose slow path blocks on a latch that the test or tearDown releases.
 */
package com.caltanex.muzammilhasballah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The list screen as its user runs it: started as the launcher does, its services bound and its
 * intents delivered by the host, rows read off the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built per test instance, so each test gets its own host configured before any activity
	 * starts; one test reconfigures media before calling start.
	 */
	private final AndroidHost host = new AndroidHost().media(60000, 200).bindable(AudioCacheService.class, AudioService.class);
	/**
	 * Holds the /slow.mp3 response after its first 1000 bytes; a single countDown from either the
	 * test or tearDown releases it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Set by start; every helper below reads the activity through these, so none may run before
	 * start.
	 */
	private ActivityController<Podcast20719> controller;
	private Podcast20719 activity;
	/**
	 * Only the download test assigns this, which is why tearDown checks for null.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		// Releasing the latch first lets a handler still blocked on /slow.mp3 finish instead of
		// waiting out its ten-second timeout.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * setup runs the activity through create, start and resume. The loop then settles the host at
	 * most 50 times until the adapter reports rows, and one more settle lets work started by the
	 * first rows finish. If the list never fills, the loop gives up and the tests fail on their
	 * row assertions instead of hanging.
	 */
	private void start() {
		controller = Robolectric.buildActivity(Podcast20719.class).setup();
		activity = controller.get();
		for (int i = 0; i < 50 && activity.getListView().getCount() == 0; i++) {
			host.settle();
		}
		host.settle();
	}

	/** The given text view of each row shown. */
	private List<String> rows(int viewId) {
		List<String> texts = new ArrayList<>();
		// Only laid-out children are read (getChildCount, not getCount), so positions here are
		// child positions and rows off screen are not included.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView)list.getChildAt(i).findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	private String status(int position) {
		return rows(R.id.item_status).get(position);
	}

	private List<Integer> menu(int position) {
		List<Integer> groups = new ArrayList<>();
		// A dynamic proxy stands in for ContextMenu and records the group id, the first argument,
		// of every add call. Methods returning ContextMenu get the proxy back so chained calls
		// keep working; add returns a MenuItem, so it and all other calls get null.
		ContextMenu menu = (ContextMenu)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
			if (method.getName().equals("add")) {
				groups.add((Integer)args[0]);
			}
			return method.getReturnType() == ContextMenu.class ? proxy : null;
		});
		// The menu info carries the position as both position and id, with no target view.
		activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		return groups;
	}

	private void choose(int group, int position) {
		// The item carries the row position as its id and the action as its group id, so a single
		// selection names both the row and the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.advance(Duration.ofMillis(500));
	}

	private RoboMenu option(int id) {
		RoboMenu menu = new RoboMenu(activity);
		// The options panel is inflated into a RoboMenu before the item is looked up, so
		// menu.findItem finds items only after onCreatePanelMenu has filled it.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		return menu;
	}

	/** Lets the download threads and the player go on until done holds. */
	private void until(BooleanSupplier done) {
		// At most 30 steps of 100 ms, three seconds of host time. It returns quietly when done
		// never holds, so callers assert the condition again afterwards.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			host.advance(Duration.ofMillis(100));
		}
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.advance(Duration.ofMillis(500));
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The greedy pattern strips everything up to the last dot, so a full action such as
			// com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_EXPANDED
			// becomes PLAYLIST_EXPANDED.
			actions.add(intent.getAction().replaceAll(".*\\.", ""));
		}
		return actions;
	}

	@Test
	public void firstStartExpandsAndSavesTheNextLoadsAndRefreshExpandsAgain() {
		List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Podcast20719_track_titles));
		start();
		assertEquals(titles, rows(R.id.item_title));
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		assertTrue(new File(app.getFilesDir(), "Podcast20719_playlist.json").exists());

		// Cleared so the checks below see only what the refresh broadcast.
		shadowOf(app).clearBroadcastIntents();
		RoboMenu menu = option(R.id.refresh);
		// While the refresh runs, its item shows an action view; settling lets the refresh finish,
		// after which the view is gone.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		assertEquals(titles, rows(R.id.item_title));

		// Destroying and restarting sends the second start down the saved-file path, which
		// broadcasts PLAYLIST_LOADED and does not expand again.
		controller.pause().stop().destroy();
		host.settle();
		shadowOf(app).clearBroadcastIntents();
		start();
		assertEquals(titles, rows(R.id.item_title));
		assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
		assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void tappingARowOpensTheEpisodeScreenOnItsTrack() {
		start();
		shadowOf(activity.getListView()).performItemClick(2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast20719_Episode.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
		// The episode screen finds the list's playlist through the manager's static current
		// playlist, so the same instance must be stored there.
		assertSame(activity.playlist, Podcast20719_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void contextMenuPlaysPausesRewindsStopsStreamsAndShares() {
		start();
		AudioService service = activity.audioService;
		// Before anything plays, rows 0 and 1 offer different groups, and group 4 appears on both.
		assertEquals(Arrays.asList(15, 4), menu(0));
		assertEquals(Arrays.asList(11, 12, 14, 4), menu(1));

		// The asserted sequence on row 0: group 15 makes it read Playing, 16 makes it read Paused,
		// 18 brings the service position to 0, and 17 stops the player and empties the status.
		// Group 15 and 16 trade places in the menu as the state flips.
		choose(15, 0);
		assertEquals("Playing", status(0));
		assertEquals(Arrays.asList(16, 17, 18, 4), menu(0));
		choose(16, 0);
		assertEquals("Paused", status(0));
		assertEquals(Arrays.asList(15, 17, 18, 4), menu(0));
		choose(18, 0);
		assertEquals(0, service.getPosition());
		choose(17, 0);
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		assertEquals("", status(0));

		// Group 14 on row 3 makes the service stream track 3 while that row reads Playing.
		choose(14, 3);
		assertTrue(service.isStreaming());
		assertEquals(3, service.getTrackIndex());
		assertEquals("Playing", status(3));

		// Group 4 starts an ACTION_SEND chooser-free intent whose text carries the title of track
		// 1.
		choose(4, 1);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1: Beginnings"));
	}

	@Test
	public void contextMenuDownloadsAndPlaysCancelsAndDeletes() throws Exception {
		start();
		// The payload is 50000 zero bytes; only its length matters to the client.
		byte[] audio = new byte[50000];
		// Port 0 lets the system pick a free port on the loopback address, which is read back for
		// the base URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length is the full 50000 bytes, so the client keeps reading after the
			// first 1000 and a /slow.mp3 download stays in progress while the handler waits.
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio, 0, 1000);
				out.flush();
				if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(audio, 1000, audio.length - 1000);
			} catch (Exception e) {
				// the download was cancelled
			}
		});
		server.start();
		// The list gets a playlist whose remote tracks 1 and 2 are served here, as a load hands it over.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Copying the tracks and replacing only positions 1 and 2 keeps every other track as the
		// list already had it.
		List<AudioItem> tracks = new ArrayList<>(activity.playlist.getTracks());
		tracks.set(1, new AudioItem(base + "one.mp3", "One", null, AudioItem.TrackType.REMOTE));
		tracks.set(2, new AudioItem(base + "slow.mp3", "Slow", null, AudioItem.TrackType.REMOTE));
		Podcast20719_PlaylistManager.setCurrentPlaylist(new Playlist(activity.playlist.getId(), "", null, null, null, null,
				PlaylistMode.MANUAL, RepeatMode.OFF, ShuffleMode.SEQUENTIAL, 0, tracks));
		app.sendBroadcast(new Intent("com.caltanex.muzammilhasballah.Podcast20719.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();
		AudioService service = activity.audioService;

		// Group 11 on the fast track downloads it and then plays from the file, which the until
		// loop waits for.
		choose(11, 1);
		until(service::isPlaying);
		assertTrue(service.isPlayingFromFile());
		assertEquals(1, service.getTrackIndex());
		assertEquals("Playing", status(1));
		// Once track 1 plays from a downloaded file, group 19 joins its menu, and group 19 is
		// later used to delete that file.
		assertEquals(Arrays.asList(16, 17, 18, 19, 4), menu(1));

		// Group 12 on the slow track starts a download that stays in progress, because the server
		// holds the response; group 13 is then the only action offered besides 4.
		choose(12, 2);
		until(() -> status(2).equals("Downloading…"));
		assertEquals("Downloading…", status(2));
		assertEquals(Arrays.asList(13, 4), menu(2));
		// Cancelling before the latch is released makes the status read Download cancelled;
		// releasing afterwards lets the server thread finish or fail its write.
		choose(13, 2);
		release.countDown();
		until(() -> status(2).equals("Download cancelled"));
		assertEquals("Download cancelled", status(2));

		// Stopping playback leaves track 1 shown as Downloaded.
		click(R.id.stop);
		assertEquals("Downloaded", status(1));
		// The file path is read before deletion so that its absence can be checked afterwards.
		String path = activity.audioCacheService.getPath(base + "one.mp3");
		choose(19, 1);
		until(() -> status(1).isEmpty());
		assertFalse(new File(path).exists());
		assertEquals("", status(1));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuFollowsTheCacheStatusOfARemoteTrack() {
		start();
		AudioCacheService cache = activity.audioCacheService;
		String uri = activity.playlist.getUri(1);
		// Each case sets a cache status for remote track 1 and lists the groups its row must then
		// offer; the status name is the assertion message.
		Object[][] cases = {{CacheStatus.STREAMING, Arrays.asList(12, 4)}, {CacheStatus.QUEUED, Arrays.asList(14, 4)},
				{CacheStatus.DOWNLOADING, Arrays.asList(13, 4)}, {CacheStatus.CANCELLED, Arrays.asList(11, 12, 14, 4)}};
		for (Object[] c : cases) {
			cache.setStatus(uri, (CacheStatus)c[0]);
			assertEquals(c[0].toString(), c[1], menu(1));
		}
		// A track that is not playing is rewound by dropping its resume position.
		cache.setProgress(uri, 5000);
		// A stored progress of 5000 adds group 18 to the groups offered for a cancelled track.
		assertEquals(Arrays.asList(11, 12, 14, 18, 4), menu(1));
		choose(18, 1);
		assertEquals(0, cache.getProgress(uri));
	}

	@Test
	public void buttonsDriveTheServiceOrElseStepThePlaylist() {
		start();
		AudioService service = activity.audioService;
		// The asserted order: play, then next to track 1, previous back to 0, then pause, play and
		// stop, each checked on the service state.
		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		click(R.id.next);
		assertEquals(1, service.getTrackIndex());
		click(R.id.prev);
		assertEquals(0, service.getTrackIndex());
		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		click(R.id.play);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		click(R.id.stop);
		assertEquals(PlayerState.Stopped, service.getPlayerState());

		// While the service holds another playlist, next and previous only move this list's track.
		service.setPlaylist(new PlaylistBuilder(app).setPath("other/list").loadTracks(app).build());
		// Starting from index 0, two nexts and one previous leave this list at index 1 while the
		// service stays Stopped.
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertEquals(1, activity.playlist.getCurrentIndex());
		assertEquals(PlayerState.Stopped, service.getPlayerState());

		// The repeat box steps from off through one track and all tracks back to off.
		for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
			click(R.id.indicator_repeat_box);
			assertEquals(mode, activity.playlist.getRepeatMode());
		}
	}

	@Test
	public void optionsMenuSetsRepeatStopsAndOpensScreensAndInfo() {
		host.media(1000, 100);
		start();
		AudioService service = activity.audioService;
		choose(14, 3);
		// Each mode is kept and decides what the service plays when a track ends.
		int[][] cases = {{R.id.repeat_mode_all, 0}, {R.id.repeat_mode_single, 0}, {R.id.repeat_mode_off, 1}};
		for (int[] c : cases) {
			option(c[0]);
			String mode = activity.playlist.getRepeatMode().name();
			assertEquals(mode, app.getSharedPreferences("com.caltanex.muzammilhasballah.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
			host.advance(Duration.ofMillis(1000));
			assertEquals(mode, c[1], service.getTrackIndex());
		}

		option(R.id.goto_current_track);
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast20719_Episode.class.getName(), episode.getComponent().getClassName());
		// The episode screen opens on track 1, where the repeat cases left the service.
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		option(R.id.stop);
		host.settle();
		assertEquals(PlayerState.Stopped, service.getPlayerState());
		option(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		option(R.id.info);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cacheLoadStopsShowingEntriesWhoseFileIsGone() throws Exception {
		// The cache file is written before start, so the list starts with two downloaded entries.
		// Track 1's entry points to a file that was never created, and track 2's entry points to
		// one that exists.
		String[] files = app.getResources().getStringArray(R.array.Podcast20719_track_files);
		File kept = new File(app.getFilesDir(), "kept.mp3");
		kept.createNewFile();
		AudioCacheMap map = new AudioCacheMap();
		map.setPath(files[1], new File(app.getFilesDir(), "gone.mp3").getPath());
		map.setDownloaded(files[1], true);
		map.setStatus(files[1], CacheStatus.DOWNLOADED);
		map.setPath(files[2], kept.getPath());
		map.setDownloaded(files[2], true);
		// Mode 0 is MODE_PRIVATE; the file name is the one the cache loads on start.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast20719_cache.dat", 0))) {
			map.write(out);
		}
		start();
		until(() -> status(1).isEmpty());
		// Only track 2, whose file exists, still reads Downloaded, and track 1 offers the same
		// groups as a track never downloaded.
		assertEquals(Arrays.asList("", "", "Downloaded", ""), rows(R.id.item_status));
		assertEquals(Arrays.asList(11, 12, 14, 4), menu(1));
	}
}
