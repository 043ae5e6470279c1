/*
 * Relays a downloader's progress broadcasts to the AudioCacheService that owns this receiver. For
 * each event it reads the source URI, drops the event unless the service's current cache holds
 * that entry, updates the entry, and re-broadcasts under the service's own actions. The receiver
 * keeps a reference to the service and reads its cache field on every call. It therefore always
 * acts on whichever map the service holds at that moment, including one swapped in by a later
 * load.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheFileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The owning service; its cache and broadcast helpers are used directly, not copies.
     */
    final AudioCacheService service;

    public AudioCacheFileDownloaderReceiver (AudioCacheService service) {

        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

            String from = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");

            if (from != null && from.length() > 0) {

                // Events for URIs absent from the current cache are dropped, which includes
                // entries lost when a load replaced the whole map.
                if (service.cache.contains(from)) {

                    String to = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.TO_PATH");
                    // Status is written before the service re-broadcasts, so a listener that
                    // queries the service on receipt already sees DOWNLOADING.
                    service.cache.setStatus(from, CacheStatus.DOWNLOADING);

                    service.broadcastDownloading(from, to);
                }
            }

        }

        if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

            String from = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");

            if (from != null && from.length() > 0) {

                if (service.cache.contains(from)) {

                    String to = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.TO_PATH");

                    // The downloaded flag and the status are separate fields of the entry, so both
                    // are set here.
                    service.cache.setDownloaded(from, true);
                    service.cache.setStatus(from, CacheStatus.DOWNLOADED);

                    // The autoplay choice from the original download request is passed through,
                    // defaulting to false when the extra is absent.
                    boolean autoplay = intent.getBooleanExtra("com.caltanex.muzammilhasballah.extra.AUTOPLAY", false);

                    service.broadcastDownloaded(from, to, autoplay);
                }
            }
        } else if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.CANCELLED".equals(action)) {

            String from = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");

            if (from != null && from.length() > 0) {

                if (service.cache.contains(from)) {

                    // Cancellation only marks the entry; no service broadcast is sent for it.
                    service.cache.setStatus(from, CacheStatus.CANCELLED);
                }
            }
        } else if ("com.caltanex.muzammilhasballah.FileDownloader.broadcast.ERROR".equals(action)) {

            String from = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FROM_URI");

            if (from != null && from.length() > 0) {

                if (service.cache.contains(from)) {

                    service.cache.setStatus(from, CacheStatus.ERROR);

                    String error_message = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.ERROR_MESSAGE");

                    // A non-empty message goes out through broadcastFileError, which carries it in
                    // the FILE extra; otherwise broadcastError sends an empty FILE.
                    if (error_message != null && error_message.length() > 0) {

                        service.broadcastFileError(error_message);
                    } else {

                        service.broadcastError();
                    }
                }
            }

        }
    }
}
