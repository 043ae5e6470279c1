/*
 * Each test builds its own host and opens the screen through open(), which makes the chosen
 * playlist current and passes the track index the way the list does; media last 60 s and prepare
 * after 100 ms. Helpers act as the user would, clicking views, dragging the seek bar, choosing
 * option and context items, and each advances or settles the host afterwards so service intents,
 * broadcasts and timers have run before views are read. Most tests use the bundled podcast or a
 * playlist of its Welcome track plus one remote item, whose url may point at a server that stalls
 * halfway until the release latch is counted down.
 */
package com.caltanex.muzammilhasballah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.AbsSavedState;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The episode screen as its user runs it: started as the list starts it, its services and their
 * intents run by the host, downloads served over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the served body at 100000 of its 200000 bytes; tearDown counts it down so a blocked
     * handler ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Made anew in open, so a second open in one test gets new service instances and whatever
     * survives must come from files.
     */
    private AndroidHost host;
    private HttpServer server;
    private Playlist playlist;
    private ActivityController<Podcast20719_Episode> controller;
    private Podcast20719_Episode screen;

    @After
    public void tearDown() {
        release.countDown();
        // Null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    private void open(Playlist list, int track) {
        // The services are made bindable before the activity is built, so its bindService calls
        // connect during setup.
        host = new AndroidHost().media(60000, 100).bindable(AudioCacheService.class, AudioService.class);
        playlist = list;
        // Set before building, since the screen takes its playlist from the manager; later tests
        // change it there and call show to switch lists.
        Podcast20719_PlaylistManager.setCurrentPlaylist(list);
        controller = Robolectric.buildActivity(Podcast20719_Episode.class,
                new Intent(app, Podcast20719_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        // Settled so the bindings and the first broadcasts have reached the screen.
        host.settle();
    }

    private Playlist podcast() {
        return new PlaylistBuilder(app).setPath("Podcast20719/podcast_playlist_588612_548182_20719").loadTracks(app)
                .setEpisodeActivity("com.caltanex.muzammilhasballah.Podcast20719_Episode").build();
    }

    /** The bundled track, then a remote one of 90 s with a date and no description. */
    private Playlist withRemote(String url) {
        // Item 0 comes from podcast(), so index 0 is the bundled Welcome track and index 1 the
        // remote Served one.
        return new Playlist("Podcast20719/served", "n", null, null, null, null, PlaylistMode.MANUAL, RepeatMode.OFF,
                ShuffleMode.SEQUENTIAL, 0, Arrays.asList(podcast().getItem(0),
                new AudioItem(url, "Served", null, null, null, "2024-01-02", 90, AudioItem.TrackType.REMOTE)));
    }

    /** A loopback url whose 200000 bytes stall halfway until released. */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 200000 bytes are declared while only the first half comes before the stall.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The handler ignores the path; e.mp3 only gives the url a file name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/e.mp3";
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void show(int track) {
        // A new intent switches the shown track without rebuilding the activity.
        screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", track));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // 300 ms passes the 100 ms prepare, so a started track is already playing.
        host.advance(Duration.ofMillis(300));
    }

    private void seek(int position) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        bar.setProgress(position);
        // setProgress from code alone is not a user drag, so the listener's end-of-drag call is
        // made by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host.settle();
    }

    private RoboMenu options() {
        // Built afresh on each call and prepared, so item visibility reflects the current state.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void option(int id) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options().findItem(id));
        host.advance(Duration.ofMillis(300));
    }

    private String offered() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Created for the play view; the item ids come back joined by spaces, for example 11 12
        // 14.
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        String ids = "";
        for (int i = 0; i < menu.size(); i++) {
            ids += " " + menu.getItem(i).getItemId();
        }
        return ids.trim();
    }

    private void choose(int id) {
        screen.onContextItemSelected(new RoboMenuItem(id));
        host.advance(Duration.ofMillis(300));
    }

    @Test
    public void showsTheTrackAndTheStatusOfEachCacheState() {
        open(podcast(), 1);
        assertEquals("Episode 1: Beginnings", text(R.id.title_text));
        assertEquals("2 of 4", text(R.id.track_text));
        assertFalse(shown(R.id.date_text));
        assertEquals("How the series starts.", text(R.id.description_text));
        // Each cache status shows its label, except STOPPED, READY and NONE, which leave the
        // status text empty.
        for (CacheStatus status : CacheStatus.values()) {
            cache().setStatus(playlist.getUri(1), status);
            host.settle();
            boolean blank = status == CacheStatus.STOPPED || status == CacheStatus.READY || status == CacheStatus.NONE;
            assertEquals(blank ? "" : status.getLabel(app), text(R.id.status_text));
        }

        Podcast20719_PlaylistManager.setCurrentPlaylist(withRemote("https://podcast.example.org/x.mp3"));
        show(1);
        // The new list has two items, so the count reads 2 of 2; its remote item shows its date
        // and, lacking a description, a fallback text.
        assertEquals("2 of 2", text(R.id.track_text));
        assertTrue(shown(R.id.date_text) && text(R.id.date_text).contains("2024"));
        assertEquals("No description.", text(R.id.description_text));
    }

    @Test
    public void playsTheBundledTrackSeeksPausesBlinksAndResumes() {
        open(podcast(), 0);
        click(R.id.play);
        assertTrue(player().isPlaying() && player().isPlayingFromFile());
        assertEquals("Playing", text(R.id.status_text));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        seek(30000);
        assertTrue(player().getPosition() >= 30000);
        // The bundled track's progress is stored under its file name, welcome.wav.
        assertEquals(30000, cache().getProgress("welcome.wav"));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        // While paused the time text blinks every 500 ms: one tick flips it, a second flips it
        // back.
        boolean visible = shown(R.id.time_current);
        host.advance(Duration.ofMillis(500));
        assertNotEquals(visible, shown(R.id.time_current));
        host.advance(Duration.ofMillis(500));
        assertEquals(visible, shown(R.id.time_current));

        // Leaving the screen stops the blink; coming back starts it again.
        controller.pause().stop();
        // Stopped, the screen keeps the time shown across two ticks.
        for (int i = 0; i < 2; i++) {
            host.advance(Duration.ofMillis(500));
            assertTrue(shown(R.id.time_current));
        }
        controller.restart().resume();
        host.settle();
        host.advance(Duration.ofMillis(500));
        // Resumed, one tick hides the time again, so the blink started over.
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void remoteTrackStreamsInStreamModeAndPlaysTheCachedFile() throws IOException {
        open(podcast(), 1);
        click(R.id.play);
        assertTrue(player().isStreaming());
        assertEquals("Streaming", text(R.id.status_text));

        File file = new File(app.getFilesDir(), "episode-02.mp3");
        file.createNewFile();
        cache().setPath(playlist.getUri(2), file.getPath());
        cache().setDownloaded(playlist.getUri(2), true);
        show(2);
        click(R.id.play);
        assertEquals(2, player().getTrackIndex());
        assertTrue(player().isPlayingFromFile());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void downloadModeShowsProgressThenPlaysWhenDownloaded() throws IOException {
        // Download-then-play needs mounted external storage and the DOWNLOAD value in the
        // preference the screen reads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(withRemote(serve()), 1);
        // The cache's DOWNLOADING status and the first progress race to the status text: keep all.
        List<String> statuses = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                statuses.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        click(R.id.play);
        // In download mode the click starts the download, not the player.
        assertFalse(player().isActive());
        assertTrue(shown(R.id.download_progress));
        // The bar counts whole kilobytes: 200000 / 1024 gives 195.
        assertEquals(200000 / 1024, ((ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.matches("Downloading .+ of .+")));

        release.countDown();
        // The rest of the body goes out, and 300 ms lets the download finish and the file start
        // playing.
        host.advance(Duration.ofMillis(300));
        assertTrue(player().isPlaying() && player().isPlayingFromFile());
        assertFalse(shown(R.id.download_progress));
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void optionsMenuItemsDoTheirWork() throws IOException {
        open(withRemote(serve()), 0);
        click(R.id.play);
        // Two seconds of play give the rewind below a drop to measure.
        host.advance(Duration.ofMillis(2000));
        show(1);
        // Showing track 1 while track 0 plays makes the go-to-current item visible.
        assertTrue(options().findItem(R.id.goto_current_track).isVisible());
        option(R.id.goto_current_track);
        assertEquals("Welcome", text(R.id.title_text));
        option(R.id.rewind);
        assertTrue(player().getPosition() < 1000);
        option(R.id.stop);
        assertEquals(PlayerState.Stopped, player().getPlayerState());

        show(1);
        String url = playlist.getUri(1);
        // The served download stalls at half, so it stays DOWNLOADING.
        option(R.id.download);
        assertEquals(CacheStatus.DOWNLOADING, cache().getStatus(url));
        assertTrue(options().findItem(R.id.cancel_download).isVisible());
        option(R.id.cancel_download);
        // Released after the cancel so the blocked handler returns and the cancel can end the
        // download.
        release.countDown();
        host.settle();
        assertEquals("Download cancelled", text(R.id.status_text));

        // The latch is already down, so this time the full body arrives within the option's 300
        // ms.
        option(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(options().findItem(R.id.delete).isVisible());
        option(R.id.delete);
        assertFalse(cache().hasFile(url));
        assertEquals("Deleted", text(R.id.status_text));

        option(R.id.preferences);
        // The preferences item starts PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        option(R.id.info);
        // The info item shows a dialog whose message is the about text.
        assertEquals(app.getString(R.string.about_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void contextMenuOffersItemsByStateAndEachDoesItsWork() throws IOException {
        open(withRemote(serve()), 1);
        // Ids are compared as one string, so their count and order both matter; the set offered
        // changes with the player and cache state.
        assertEquals("11 12 14", offered());
        choose(14);
        host.advance(Duration.ofMillis(1500));
        assertTrue(player().isStreaming());
        assertEquals("11 12 16 17 18", offered());
        choose(16);
        assertTrue(player().isPaused());
        assertEquals("11 12 17 18", offered());
        choose(18);
        assertTrue(player().getPosition() < 1000);
        assertEquals("11 12 17", offered());
        choose(17);
        assertEquals(PlayerState.Stopped, player().getPlayerState());

        // While the served download stalls, 13 is the only item offered.
        choose(12);
        assertEquals("13", offered());
        choose(13);
        // The latch is released after 13, so the download it cancels is still stalled when chosen.
        release.countDown();
        host.settle();
        assertEquals(CacheStatus.CANCELLED, cache().getStatus(playlist.getUri(1)));
        // With the server no longer stalling, choosing 11 ends with the track playing from a file.
        choose(11);
        assertTrue(player().isPlaying() && player().isPlayingFromFile());
        assertEquals("16 17 19", offered());
        choose(17);
        assertEquals("15 19", offered());
        choose(15);
        assertTrue(player().isPlayingFromFile());
        choose(19);
        // Choosing 19 removes the cached file.
        assertFalse(cache().hasFile(playlist.getUri(1)));
    }

    @Test
    public void leavingSavesTheCacheAndBindingAgainBringsTheStoredPositionBack() {
        open(withRemote("https://podcast.example.org/x.mp3"), 1);
        seek(30000);
        // Destroying the screen is what writes the cache file checked next.
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(new File(app.getFilesDir(), "Podcast20719_cache.dat").exists());

        // A fresh host and screen on the same list get the 30000 position back from that file,
        // shown as 0:30.
        open(playlist, 1);
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void withNoTrackOrNoCacheTheScreenStillWorks() {
        // Opened on no track, the menus offer only what needs none.
        open(podcast(), 9);
        assertFalse(options().findItem(R.id.delete).isVisible());
        assertEquals("15", offered());

        // With the cache connection dropped, the bundled track still plays.
        show(0);
        ((ServiceConnection) ReflectionHelpers.getField(screen, "audioCacheConnection")).onServiceDisconnected(null);
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void homeButtonLeadsBackToTheList() {
        open(podcast(), 0);
        // The action bar shows the home-as-up affordance.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting home starts the list screen and finishes this one.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertEquals(Podcast20719.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void playModePreferenceShowsItsEntriesAndItsChoice() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference mode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
        assertArrayEquals(new CharSequence[] {"Stream", "Download, then play"}, mode.getEntries());
        // The summary follows the chosen entry: Stream until the value changes.
        assertEquals("Stream", mode.getSummary());
        mode.setValue("DOWNLOAD");
        assertEquals("Download, then play", mode.getSummary());
        // The stored DOWNLOAD value reads back as PlayMode.DOWNLOAD.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }

    @Test
    public void slidingPanelTakesItsDurationAndItsStateRoundTrips() {
        SlidingPanel panel = new SlidingPanel(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "450").build());
        assertEquals(450, (int) ReflectionHelpers.getField(panel, "animationDuration"));

        Parcel in = Parcel.obtain();
        // Lays out a parcel as a saved state would: the super state, then the int 7.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(7);
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        // Read with the CREATOR, then written and read again as a parcelable, the value 7 survives
        // the round trip.
        out.writeParcelable((SlidingPanel.SavedState) SlidingPanel.SavedState.CREATOR.createFromParcel(in), 0);
        out.setDataPosition(0);
        assertEquals(7, ((SlidingPanel.SavedState) out.readParcelable(SlidingPanel.class.getClassLoader())).value);
    }
}
