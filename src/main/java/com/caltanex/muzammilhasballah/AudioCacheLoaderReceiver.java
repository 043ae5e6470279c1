/*
 * Completes an asynchronous cache load started by AudioCacheService.loadCache. A result is
 * accepted only when its filename equals service.loadingFile, so results for any other name are
 * ignored. On success the parcelled map replaces the service's whole cache and becomes the current
 * cache file. Every accepted outcome is re-broadcast by the service and ends by clearing the
 * service's loading state.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheLoaderReceiver (AudioCacheService service) {

        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.LOADED".equals(action)) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");

            if (filename != null && filename.equals(service.loadingFile)) {

                service.cacheFileName = filename;

                // The whole map is replaced, so the listener that onCreate installed on the old
                // map no longer receives anything.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.caltanex.muzammilhasballah.extra.AUDIO_CACHE");

                // A pending request for the file that has just loaded is already satisfied, so it
                // is dropped here.
                if (filename.equals(service.pendingFile)) {

                    service.pendingFile = "";
                }

                // The parcelled map arrives without the service's listener, so a new one is
                // attached before anything else uses it.
                service.cache.setListener(new LoadedCacheListener(this));

                service.broadcastLoaded(filename);
                service.loading = false;
                // Resetting to empty lets loadCache accept this same filename again, since it
                // refuses a name equal to loadingFile.
                service.loadingFile = "";
            }

        } else if ("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");

            // A cancelled load leaves the previous cache and cacheFileName untouched.
            if (filename != null && filename.equals(service.loadingFile)) {

                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }

        } else if ("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.ERROR".equals(action)) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");

            if (filename != null && filename.equals(service.loadingFile)) {

                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
