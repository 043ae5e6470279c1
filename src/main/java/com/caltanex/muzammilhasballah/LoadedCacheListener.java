package com.caltanex.muzammilhasballah;

/**
 * Broadcasts the status changes of a cache map that AudioCacheLoader loaded.
 */
public class LoadedCacheListener implements CacheListener {

    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {

        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {

        receiver.service.broadcastStatusChange(url, status);
    }
}
