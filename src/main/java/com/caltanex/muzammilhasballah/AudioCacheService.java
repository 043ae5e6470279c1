/*
 * Android service that owns the in-memory audio cache and serves as its store, forwarding each
 * AudioCacheStore call to the cache field behind a null check. Downloads, saves and loads are
 * handed to FileDownloader, AudioCacheSaver and AudioCacheLoader through startService. Their
 * results come back as broadcasts to the three receivers registered in onCreate, which update the
 * package-visible fields cache, cacheFileName, loading/loadingFile, saving/savingFile and
 * pendingFile. The service then announces each outcome with its own AudioCache broadcasts.
 * Changing cache files goes through requestCache, which saves the current file and lets the saver
 * receiver load the next one.
 */
package com.caltanex.muzammilhasballah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Stored by setListener but not handed to the cache; the cache's own listener is installed in
     * onCreate and by the loader receiver.
     */
    CacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheFileDownloaderReceiver downloaderReceiver;

    /**
     * Empty until a load succeeds, when the loader receiver sets it; requestCache treats empty as
     * "no cache file loaded yet".
     */
    String cacheFileName = "";
    boolean loading, saving;
    /**
     * Names of the in-flight load and save; null until onCreate sets them to empty. Receivers
     * accept results only for a matching name, and loadCache/saveCache refuse to restart the same
     * name.
     */
    String loadingFile, savingFile;
    /**
     * File that requestCache wants loaded once the current save finishes; empty means none.
     */
    String pendingFile = "";

    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
     * store method checks it.
     */
    AudioCacheStore cache;

    private final Handler handler = new Handler();

    /**
     * A map exists from construction, so store calls work even before onCreate, which replaces it
     * only when it is null or the EMPTY instance.
     */
    public AudioCacheService() {

        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getCacheItem(String url) {

        // A null cache yields neutral defaults rather than an exception, as in the other getters
        // below.
        return cache != null ? cache.getCacheItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {

        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener l) {

        listener = l;
    }

    @Override
    public final void setProgress(String url, int progress) {

        if (cache != null) {

            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void updateItem(String url, int p, CacheStatus s) {

        if (cache != null) {

            cache.updateItem(url, p, s);
        }
    }

    @Override
    public final void setStatus(String url, CacheStatus s) {

        if (cache != null) {

            cache.setStatus(url, s);
        }
    }

    @Override
    public final void setPath(String url, String path) {

        if (cache != null) {

            cache.setPath(url, path);
        }
    }

    final void broadcastDownloaded(String from, String to, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", from);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.TO_PATH", to);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String url, boolean downloaded) {

        if (cache != null) {

            cache.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached or a download was started, and false for a null
     * cache, a null or empty URL, or no network. With overwrite false, a recorded file that still
     * exists on disk is reported as ALREADY_IN_CACHE. A recorded file missing from disk falls
     * through to a fresh download.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {

        boolean result = true;

        if (cache != null && url != null && url.length() > 0) {

            if (!overwrite && cache.hasFile(url)) {

                String path = cache.getPath(url);
                File f = new File(path);

                if (f.exists()) {

                    // The entry is marked READY here because no download will run for it.
                    cache.setStatus(url, CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", url);
                    intent.putExtra("com.caltanex.muzammilhasballah.extra.TO_PATH", path);
                    intent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", autoplay);

                    sendBroadcast(intent);
                    return result;
                }
            }

            // With no network, nothing is changed and the method falls through to return false.
            if (NetworkUtils.isAvailable()) {

                // QUEUED is set before the downloader starts; the downloader receiver later moves
                // the entry to DOWNLOADING and DOWNLOADED.
                cache.setStatus(url, CacheStatus.QUEUED);

                File f = new File(cache.getCacheDirectory());
                // Creates the cache directory so the target path's parent exists; the result is
                // ignored, and an existing directory is left as is.
                f.mkdirs();

                // A new target path is generated and recorded on the entry, then read back for the
                // request's TO_PATH extra.
                String path = cache.createPath(url);
                cache.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", url);
                intent.putExtra("com.caltanex.muzammilhasballah.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.caltanex.muzammilhasballah.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.caltanex.muzammilhasballah.extra.OVERWRITE", false);

                // MIME types passed to the downloader as unacceptable; the only entry is
                // text/html.
                ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.caltanex.muzammilhasballah.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                startService(intent);
                return result;
            }
        }

        return false;
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError; this one carries
     * an empty FILE and no message.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String url, CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string.
        intent.putExtra("com.caltanex.muzammilhasballah.extra.STATUS", status.name());
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILE", url);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String from, String to) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", from);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String url) {

        return cache != null ? cache.contains(url) : false;
    }

    final void broadcastDeleted(String from, String to) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", from);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasFile(String url) {

        return cache != null ? cache.hasFile(url) : false;
    }

    @Override
    public final int getProgress(String url) {

        return cache != null ? cache.getProgress(url) : -1;
    }

    final void broadcastErrorMessage(String file, String message) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final CacheStatus getStatus(String url) {

        return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String url) {

        return cache != null ? cache.getPath(url) : "";
    }

    @Override
    public final String getFileName(String url) {

        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String createPath(String url) {

        return cache != null ? cache.createPath(url) : "";
    }

    /**
     * A save needs a non-empty name and a live cache, and is skipped while a save of the same name
     * is in flight. The cache is cast to AudioCacheMap to parcel it, so any other AudioCacheStore
     * here would throw ClassCastException. Starting a save under a different name overwrites
     * savingFile, so the saver receiver then ignores the earlier save's result.
     */
    final void saveCache(String filename) {

        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.caltanex.muzammilhasballah.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * A load is skipped for an empty name, a null cache, or a name already loading. The current
     * cache stays in place until the loader receiver swaps in the result.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);

            // Starting the pending file's load fulfils that request, so it is cleared.
            if (filename.equals(pendingFile)) {

                pendingFile = "";
            }
        }
    }

    // Saves the current cache file first when switching to another one; the pending file is loaded afterwards.
    public final void requestCache(String filename) {

        // With no file loaded yet, the load starts at once. For a different name, e.g. current
        // "a.dat" and requested "b.dat", pendingFile becomes "b.dat" and "a.dat" is saved first.
        // Requesting the current name only cancels any pending switch.
        if (filename != null && filename.length() > 0) {

            if (cacheFileName == null || cacheFileName.length() == 0) {

                loadCache(filename);
            } else {

                if (!filename.equals(cacheFileName)) {

                    pendingFile = filename;
                    saveCache(cacheFileName);
                } else {

                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Only an entry whose status is DOWNLOADING gets a cancel request; QUEUED and every other
     * status are left alone.
     */
    public final void cancelDownload(String url) {

        if (cache != null && url != null && url.length() > 0) {

            CacheStatus status = cache.getStatus(url);

            if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {

                // Explicit intent carrying the CANCEL action, sent to FileDownloader with the URI
                // to stop.
                Intent intent = new Intent("com.caltanex.muzammilhasballah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.caltanex.muzammilhasballah.extra.FROM_URI", url);
                startService(intent);
            }

        }
    }

    /**
     * Returns false for a null cache, an empty URL, no network, or an entry with no recorded file,
     * and true otherwise, even when the path is empty and nothing is done.
     */
    public final boolean deleteAudio(String url) {

        boolean result = true;

        if (cache == null || url == null || url.length() == 0 || !NetworkUtils.isAvailable() || !cache.hasFile(url)) {

            result = false;
        } else {

            String path = cache.getPath(url);

            if (path != null && path.length() > 0) {

                File f = new File(path);

                // A file on disk is deleted asynchronously, and DeleteCallback handles the result.
                // When the file is already gone, the entry is reset at once to not downloaded and
                // READY.
                if (f.exists()) {

                    new FileDeleteTask(new DeleteCallback(this, url, path)).execute(path);
                } else {

                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                }

            }
        }

        return result;
    }

    final void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.caltanex.muzammilhasballah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltanex.muzammilhasballah.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new binder wrapping this service instance.
        return new AudioCacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it. Earlier versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {

            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {

        // Replaces a missing map or the shared EMPTY instance so that the listener is never
        // attached to either.
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only once, guarded by its null field, so
        // repeated creation does not register twice.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.caltanex.muzammilhasballah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caltanex.muzammilhasballah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheFileDownloaderReceiver(this);
            if (downloaderReceiver != null) {

                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {

                registerAppReceiver(saverReceiver, filter);
                // Registration starts with no save or load in flight, so an old name cannot block
                // a new request.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {

                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered and state cleared first, so the final save's result is never
     * handled here. saveCache must run before cache is nulled, because it needs a live cache to
     * parcel, and it does nothing when cacheFileName is empty. Afterwards every store method
     * returns its default.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {

            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        AudioCacheService.this.saveCache(cacheFileName);

        if (cache != null) {

            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action selects the work: START and SET_ITEM do nothing beyond keeping the service
        // started, and SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE delegate to the matching
        // methods.
        String action = intent.getAction();

        if (action.equals("com.caltanex.muzammilhasballah.AudioCache.action.START")) {
        } else if (action.equals("com.caltanex.muzammilhasballah.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");
            if (filename == null || filename.length() == 0) {

                // A missing or empty FILENAME extra falls back to this fixed default name, for
                // both save and load.
                filename = "com.example.reciter_cache.dat";
            }

            saveCache(filename);

        } else if (action.equals("com.caltanex.muzammilhasballah.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");
            if (filename == null || filename.length() == 0) {

                filename = "com.example.reciter_cache.dat";
            }

            loadCache(filename);

        } else if (action.equals("com.caltanex.muzammilhasballah.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.caltanex.muzammilhasballah.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.caltanex.muzammilhasballah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);

            download(url, overwrite, autoplay);

        } else if (action.equals("com.caltanex.muzammilhasballah.AudioCache.action.DELETE")) {

            String from = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");

            deleteAudio(from);
        }

        // START_NOT_STICKY: after being killed, the system restarts the service only if start
        // intents are still pending delivery.
        return START_NOT_STICKY;
    }

}
