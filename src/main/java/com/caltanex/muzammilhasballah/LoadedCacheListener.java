package com.caltanex.muzammilhasballah;

/**
 * Broadcasts the status changes of a cache map that AudioCacheLoader loaded.
 */
public class LoadedCacheListener implements CacheListener {

    private final AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {

        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {

        // The receiver's service field must be set before any status change arrives.
        receiver.service.broadcastStatusChange(url, status);
    }
}
