/*
 * Completes an asynchronous cache save started by AudioCacheService.saveCache, accepting a result
 * only when its filename equals service.savingFile. Saved, cancelled and error outcomes each
 * re-broadcast through the service, clear the saving state, and then start loading any pendingFile
 * left by requestCache. Switching cache files runs through this sequence: first save the current
 * file, then load the requested one. For example, if "a.dat" is saved while pendingFile is
 * "b.dat", the load of "b.dat" starts here.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheSaverReceiver (AudioCacheService service) {

        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast.SAVED".equals(action)) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");

            if (filename != null && filename.equals(service.savingFile)) {

                service.broadcastSaved(filename);

                service.saving = false;
                // savingFile is cleared before the pending load starts, so the service is in a
                // clean state when the next request begins.
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0) {

                    // loadCache clears pendingFile itself when it starts; the assignment below
                    // also drops the request when loadCache declines to start, for example while
                    // that same name is already loading.
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }

        } else if ("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");

            if (filename != null && filename.equals(service.savingFile)) {

                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";

                // A cancelled save still moves on to the pending load, so the switch goes ahead
                // even though the current cache was not written.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {

                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast.ERROR".equals(action)) {

            String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");

            if (filename != null && filename.equals(service.savingFile)) {

                service.broadcastError();
                service.saving = false;
                service.savingFile = "";

                // An error likewise does not block the pending load.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {

                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
