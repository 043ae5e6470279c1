/*
 * Each test starts from a service that setUp has started, bound and settled, beside a loopback
 * server whose handler singles out three file names for a wrong content type, an HTTP error and a
 * mid-body stall; any other name is served as plain audio. Tests call the service's methods
 * directly, then settle the host so the helper services run and their broadcasts land, and they
 * read outcomes back through statuses() and last(). The stall is held by the release latch, which
 * tearDown counts down so a blocked handler thread can end.
 */
package com.caltanex.muzammilhasballah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache as the screens drive it: AudioCacheService started and bound, its helper
 * services run by the host, files served over loopback HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name below is built by appending to this prefix.
     */
    private static final String P = "com.caltanex.muzammilhasballah.";
    /**
     * Shared by all tests; setUp refills it with the same values each time, and the handler sends
     * it as two halves of 50000 bytes.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * One latch per test instance: counting it down lets the second half of slow.mp3 go out, and
     * the 10 s await bounds the wait if it never is.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * Set by the ServiceConnection callback while setUp settles the host.
     */
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The value is i * 31 cut to a byte, so i = 9 gives 279 and stores 23; the content is not
        // all zeros and a missing or misplaced chunk shows in the byte-for-byte compare.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // a.mp3 is audio, page.mp3 is typed html, gone.mp3 is a 404, slow.mp3 stalls halfway.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so the path /a.mp3 gives the name a.mp3.
            String name = exchange.getRequestURI().getPath().substring(1);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type",
                    name.equals("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared and the same body is sent even for gone.mp3, so that
            // case differs from a.mp3 only in its status code.
            exchange.sendResponseHeaders(name.equals("gone.mp3") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The flush pushes the first 50000 bytes out before any stall, so a slow download
                // has data and reaches DOWNLOADING.
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                if (name.equals("slow.mp3")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The base url points at the port the server actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The same intent is both started and bound; its START action is one the host registers
        // binders for.
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // The started intent is only queued here; settle hands it to the service later.
        app.startService(start);
        // bindable creates the single service instance, so the bound one and host.service return
        // the same object, which the first test checks.
        host.bindable(AudioCacheService.class);
        app.bindService(start, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioCacheService) ((AudioCacheBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued start and the connection callback on the main looper, so service is set
        // before any test runs.
        host.settle();
    }

    @After
    public void tearDown() {
        // Released before stopping so a handler blocked on slow.mp3 returns at once instead of
        // waiting out its 10 s.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void bindingHandsOverTheStartedService() {
        assertSame(host.service(AudioCacheService.class), service);
    }

    @Test
    public void downloadFetchesIntoTheStoreThenAnswersAlreadyInCache() throws Exception {
        String url = base + "a.mp3";
        // The third argument is true here, and the DOWNLOADED broadcast below is checked to carry
        // AUTOPLAY true.
        assertTrue(service.download(url, false, true));
        // QUEUED is visible straight after the call, before settle has run any helper service.
        assertEquals(CacheStatus.QUEUED, service.getStatus(url));
        host.settle();

        assertEquals("audio/*", accept);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.hasFile(url));
        assertTrue(service.getPath(url).startsWith(service.getCacheDirectory()));
        // Comparing the whole file with AUDIO proves both halves arrived, in order.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast reports all 100000 bytes of 100000.
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(last("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Cleared so that last() below sees only what the second request broadcast.
        shadowOf(app).clearBroadcastIntents();
        service.download(url, false, false);
        host.settle();
        assertEquals(service.getPath(url),
                last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No downloader DOWNLOADING broadcast means the cached url was not fetched again.
        assertNull(last("FileDownloader.broadcast.DOWNLOADING"));
    }

    @Test
    public void htmlAndHttpErrorsEndInErrorWithNoTrack() {
        // Each pair is a file name and text the error message must contain: the served content
        // type, or the status code.
        for (String[] served : new String[][] {{"page.mp3", "text/html"}, {"gone.mp3", "404"}}) {
            String url = base + served[0];
            service.download(url, false, false);
            host.settle();
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            assertFalse(service.hasFile(url));
            // The store still answers a path for a failed url; neither that file nor its .part
            // file may exist.
            assertNoFile(service.getPath(url));
            String message = last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(served[1]));
        }
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() {
        String url = base + "slow.mp3";
        service.download(url, false, false);
        // slow.mp3 stalls after half its body, so once settle goes quiet the download is still
        // running.
        host.settle();
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(url));

        service.cancelDownload(url);
        // The cancel intent is delivered before the release lets the rest of the body flow, so the
        // download cannot finish ahead of the cancel.
        host.deliver();
        release.countDown();
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertFalse(service.hasFile(url));
        assertNoFile(service.getPath(url));
    }

    @Test
    public void deleteAudioRemovesTheFileAndBroadcastsDeleted() {
        String url = base + "a.mp3";
        service.download(url, false, false);
        host.settle();
        // Taken before deleting, since the DELETED broadcast is checked to carry this path.
        String path = service.getPath(url);

        assertTrue(service.deleteAudio(url));
        host.settle();
        assertNoFile(path);
        assertFalse(service.hasFile(url));
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void everyStatusChangeGoesOutAsStatusChange() {
        // The key need not be a url or a cached entry for a status change to be broadcast.
        service.setStatus("u", CacheStatus.PLAYING);
        // updateItem sets progress 5 and PAUSED at once, and that counts as one more status
        // change.
        service.updateItem("u", 5, CacheStatus.PAUSED);
        host.settle();
        assertEquals(Arrays.asList("PLAYING", "PAUSED"), statuses());
        assertEquals("u", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void savedCacheLoadsBackWithItsEntries() {
        String url = base + "a.mp3";
        service.download(url, false, false);
        host.settle();
        service.setProgress(url, 4200);
        // Adds an entry, v, that exists only in the store and has no download behind it.
        service.updateItem("v", 7, CacheStatus.PAUSED);
        // Snapshot of both entries before saving, against which the loaded and the parceled map
        // are compared.
        String saved = dump(service, url);
        service.saveCache("c.dat");
        host.settle();
        assertNotNull(last("AudioCache.broadcast.SAVED"));

        // Moved away from 4200 so the compare after loading can pass only if the saved value comes
        // back.
        service.setProgress(url, 1);
        service.requestCache("c.dat");
        host.settle();
        assertNotNull(last("AudioCache.broadcast.LOADED"));
        assertEquals(saved, dump(service, url));

        // The map travels in intents: it comes out of a parcel whole.
        Parcel parcel = Parcel.obtain();
        // The service's cache field is written as an AudioCacheMap parcelable and read back with
        // that class's loader.
        parcel.writeParcelable((AudioCacheMap) service.cache, 0);
        parcel.setDataPosition(0);
        assertEquals(saved, dump(parcel.readParcelable(AudioCacheMap.class.getClassLoader()), url));

        // The loaded map's status changes go out too.
        shadowOf(app).clearBroadcastIntents();
        // A status change on the loaded map must still be broadcast.
        service.setStatus(url, CacheStatus.PLAYING);
        host.settle();
        assertEquals(Arrays.asList("PLAYING"), statuses());
    }

    /**
     * One line per key, url then v, of status, path, progress and whether the file is there; it
     * takes any AudioCacheStore, so the service and a parceled map compare alike.
     */
    private static String dump(AudioCacheStore store, String url) {
        String text = "";
        for (String key : new String[] {url, "v"}) {
            text += store.getStatus(key) + " " + store.getPath(key) + " " + store.getProgress(key) + " "
                    + store.hasFile(key) + "\n";
        }
        return text;
    }

    private static void assertNoFile(String path) {
        assertFalse(new File(path).exists());
        // A .part file beside the path would be a download left behind.
        assertFalse(new File(path + ".part").exists());
    }

    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in the order sent since the last clear.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /**
     * The latest broadcast with the action, or null if none was sent since the last clear.
     */
    private Intent last(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
